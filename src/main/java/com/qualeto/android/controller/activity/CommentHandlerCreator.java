/*
 * Callback for handling a click on a comment view.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

public interface CommentHandlerCreator {

	void clickOnComment(View view);
}
