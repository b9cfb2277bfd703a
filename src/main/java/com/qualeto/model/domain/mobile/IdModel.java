/*
 * Declares one accessor so model classes can expose an identifier in one way.
 */
package com.qualeto.model.domain.mobile;

public interface IdModel {
    String getId();
}
