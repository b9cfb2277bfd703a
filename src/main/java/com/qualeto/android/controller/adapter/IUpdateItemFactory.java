/*
 * Declares a factory that builds an UpdateItem for a given row type from the supplied convert
 * view.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

public interface IUpdateItemFactory {
    UpdateItem create(int type, View convertView);
}
