/*
 * Callback fired when an already selected tab is chosen again.
 */
package com.qualeto.android.view;

/**
 * 重复选择tab时触发的事件listener
 */
public interface OnTabReselectedListener {
    public void onTabReselected(int position);
}
