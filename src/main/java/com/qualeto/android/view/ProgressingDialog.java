/*
 * A progress dialog with a custom layout that a tap outside does not close. It can optionally show
 * a text given as a string resource.
 */
package com.qualeto.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;

/**
 * 进度条对话框
 */
public class ProgressingDialog extends ProgressDialog {
    /**
     * 0 means no text, and the text view then stays in its layout-defined state.
     */
    private int progressingTextRes;

    public ProgressingDialog(Context context) {
        super(context, R.style.CommonDialogStyle);
        setCanceledOnTouchOutside(false);
    }

    public ProgressingDialog(Context context, int progressingTextRes) {
        this(context);
        this.progressingTextRes = progressingTextRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces ProgressDialog's own content after its onCreate has run.
        setContentView(R.layout.progressing_dialog);
        if (progressingTextRes != 0) {
            TextView progressingText = (TextView) findViewById(R.id.progressing_text);
            progressingText.setVisibility(View.VISIBLE);
            progressingText.setText(progressingTextRes);
        }
    }
}
