/*
 * The two visibility values something can have.
 */
package com.qualeto.model.domain.mobile;

public enum MobilePrivacy {
    PUBLIC, PRIVATE
}
