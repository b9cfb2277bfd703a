/*
 * Email frequency choices: AT_ONCE, DAILY or NEVER.
 */
package com.qualeto.model.domain.mobile;

public enum MobileEmailFrequency {
	AT_ONCE, DAILY, NEVER
}
