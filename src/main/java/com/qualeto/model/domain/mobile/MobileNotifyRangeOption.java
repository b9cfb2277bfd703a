/*
 * The three choices a range notification setting can take.
 */
package com.qualeto.model.domain.mobile;

public enum MobileNotifyRangeOption {
    ALL, FOLLOWEE, NONE
}
