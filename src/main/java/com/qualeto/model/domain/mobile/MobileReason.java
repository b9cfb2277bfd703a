/*
 * Marker type whose JSON carries a minimal class id, so Jackson can restore the implementing
 * class.
 */
package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public interface MobileReason {

}
