/*
 * Provides a reading-settings dialog with an optional night-mode checkbox and a text-size slider.
 * show() loads the saved text size into the slider. Slider drags report new sizes to the subclass
 * through updateTextSize, and checkbox changes reskin the dialog and the activity right away.
 * dismiss() writes the current skin and text size back through the preferences helper, so changes
 * are persisted when the dialog closes. Subclasses supply updateTextSize and updateView.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class ArticleMoreDialog extends FadeDialog {
	private CheckBox nightMode;
	private SeekBar textSizeBar;
	private boolean supportNightMode;
	
	private float textSize;
	/**
	 * Cast to Activity when the night-mode checkbox changes, so with that checkbox in the layout
	 * the dialog must be built with an Activity context.
	 */
	private Context context;
	private int screenWidth;
	private PreferencesHelper prefHelper;
	
	public ArticleMoreDialog(Context context, int positionOnScreenX, int positionOnScreenY, int screenWidth, PreferencesHelper prefHelper) {
		super(context, positionOnScreenX, positionOnScreenY);
		this.context = context;
		this.screenWidth = screenWidth;
		this.prefHelper = prefHelper;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	private void initViews() {
		// The checkbox is optional in the layout; when findViewById returns null, the night-mode
		// steps in listener setup, show and dismiss are skipped through supportNightMode.
		nightMode = (CheckBox)findViewById(R.id.night_mode);
		supportNightMode = nightMode != null;
		if (supportNightMode) {
			nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SkinMode skinMode = isChecked ? SkinMode.NIGHT : SkinMode.DAY;
					updateSkins(skinMode);
					updateView(skinMode);
					Utils.coverTranslucentEffect((Activity)context, skinMode);
				}
			});
		}
		
		textSizeBar = (SeekBar)findViewById(R.id.seek_text_size);
		RelativeLayout.LayoutParams textSizeBarParams = (RelativeLayout.LayoutParams) textSizeBar.getLayoutParams();
		// The slider takes 55% of the screen width, e.g. 594 px on a 1080 px wide screen.
		textSizeBarParams.width = (int) (screenWidth*0.55);
		textSizeBar.setLayoutParams(textSizeBarParams);
		// 100 steps of 0.1 sp each give a range of ten sp above the minimum size.
		textSizeBar.setMax(100);
		textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change the size; the setProgress call in show() does not reach
				// updateTextSize.
				if (fromUser) {
					// Example: progress 35 gives the minimum size plus 3.5 sp.
					textSize = Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP + progress/10.0f;
					updateTextSize(textSize);
				}
			}
		});
	}
	
	public void show(SkinMode skinMode) {
		super.show(skinMode);
		if (supportNightMode)
			nightMode.setChecked(skinMode == SkinMode.NIGHT);
	}
	
	@Override
	public void show() {
		super.show();
		// Falls back to the default_text_size integer resource when nothing has been saved yet.
		textSize = prefHelper.get(Float.class, R.id.article_text_size, (float)getContext().getResources().getInteger(R.integer.default_text_size));
		// Inverse of the slider formula, rounded to the nearest step: a size 2.34 sp above the
		// minimum becomes progress 23.
		textSizeBar.setProgress(Math.round((textSize-Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP)*10));
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if (supportNightMode) {
			SkinMode skinMode = nightMode.isChecked() ? SkinMode.NIGHT : SkinMode.DAY;
			// Taken from the checkbox state, so a skin picked while the dialog was open is the one
			// persisted.
			prefHelper.save(skinMode, Constants.CURRENT_SKIN);
		}
		// Saved even if unchanged; it is the value loaded in show() unless the user moved the
		// slider.
		prefHelper.save(textSize, R.id.article_text_size);
	}
	
	abstract protected void updateTextSize(float textSize);
	
	abstract public void updateView(SkinMode skinMode);
	
	@Override
	protected View getView() {
		return getLayoutInflater().inflate(R.layout.article_more_dialog, null);
	}
	
	@Override
	protected void updateResources(SkinMode skinMode) {
		super.updateResources(skinMode);
		Utils.updateViewBackgroundColor(findViewById(R.id.horizontal_line), R.color.dialog_line_day, R.color.dialog_line_night, skinMode);
		Utils.updateSeekBarSkin(textSizeBar, skinMode);
		if (skinMode == SkinMode.DAY)
			nightMode.setButtonDrawable(R.drawable.setting_checkbox);
		else
			nightMode.setButtonDrawable(R.drawable.setting_checkbox_night);
	}
}
