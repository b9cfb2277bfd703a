package com.qualeto.model.domain.mobile;

/**
 * Has no fields. The class itself is the whole content.
 */
public class MobileHotItemReason implements MobileReason {
	// empty for jackson
}
