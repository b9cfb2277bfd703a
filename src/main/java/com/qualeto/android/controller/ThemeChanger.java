/*
 * Contract for components that restyle themselves when the skin mode changes.
 */
package com.qualeto.android.controller;

import com.qualeto.android.model.domain.SkinMode;

public interface ThemeChanger {

    void updateSkins(SkinMode skinMode);
}
