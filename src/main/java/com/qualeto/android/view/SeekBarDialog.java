/*
 * Abstract dialog for choosing an article text size with a seek bar, previewing the size live in
 * the message view. Progress holds tenths of an sp above Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP, so
 * with max 100 the range is that minimum up to 10 sp above it. A user drag updates textSize and
 * the preview. OK passes textSize to onConfirmed, and any click handled here dismisses the dialog.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class SeekBarDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TextView messageView;
    private float textSize;
    /**
     * Null when the two-argument constructor is used, in which case onCreate applies no night
     * restyling.
     */
    private SkinMode skinMode;

    public SeekBarDialog(Context context, float textSize) {
        super(context, R.style.CustomDialog);
        this.textSize = textSize;
        setCanceledOnTouchOutside(true);
    }

    public SeekBarDialog(Context context, float textSize, SkinMode skinMode) {
        // Only DAY gets the day style; NIGHT and null both get the night style.
        super(context, skinMode == SkinMode.DAY?R.style.CustomDialog:R.style.CustomDialogNightMode);
        this.textSize = textSize;
        setCanceledOnTouchOutside(true);
        this.skinMode = skinMode;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seek_bar_dialog);
        Button okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);
        okBtn.setText(R.string.confirm);
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(this);
        cancelBtn.setText(R.string.cancel);
        messageView = (TextView) findViewById(R.id.message);
        SeekBar seekbar = (SeekBar) findViewById(R.id.seek_bar);
        seekbar.setOnSeekBarChangeListener(this);
        // 100 steps of 0.1 sp each.
        seekbar.setMax(100);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is the screen width in pixels times the ratio, truncated to an int.
        params.width = (int)(getContext().getResources().getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
        if(skinMode == SkinMode.NIGHT){
            Resources res =getContext().getResources();
            messageView.setTextColor(res.getColor(R.color.color_12));
            okBtn.setBackgroundResource(R.drawable.ok_btn_night);
            cancelBtn.setBackgroundResource(R.drawable.cancel_btn_night);
            okBtn.setTextColor(res.getColor(R.color.color_12));
            cancelBtn.setTextColor(res.getColor(R.color.color_12));
            findViewById(R.id.horizontal_line).setBackgroundResource(R.color.dialog_line_night);
            findViewById(R.id.vertical_line).setBackgroundResource(R.color.dialog_line_night);
        }
          // Example: if the minimum were 12 and textSize 17.5, progress = round(5.5 * 10) = 55.
          seekbar.setProgress(Math.round((textSize - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * 10));
        // Called directly because the setProgress above has fromUser false, so onProgressChanged
        // skips its update.
        updateTextSize();
    }

    public void onProgressChanged(SeekBar seekBar,
                                  int progress, boolean fromUser) {
        // Ignoring programmatic changes keeps the initial, unrounded textSize from being replaced
        // by the value of its rounded progress step.
        if (fromUser) {
            // Example: progress 35 gives minimum + 3.5 sp.
            textSize = Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP + progress / 10F;
            updateTextSize();
        }
    }

    private void updateTextSize() {
        // The label shows the size rounded to one decimal, while setTextSize gets the unrounded
        // value.
        messageView.setText(getContext().getString(R.string.setting_article_text_size, Utils.round(textSize, 1)));
        messageView.setTextSize(textSize);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onClick(View v) {
        // Cancel only dismisses; onConfirmed runs before dismiss() only for OK.
        if (v.getId() == R.id.ok) {
            onConfirmed(textSize);
        }
        dismiss();
    }

    protected abstract void onConfirmed(float textSize);
}
