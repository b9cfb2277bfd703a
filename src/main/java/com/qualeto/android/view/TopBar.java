/*
 * A RoboGuice per-context singleton wrapping the views of an activity's top bar. On each activity
 * start the back view gets a listener: the one from setBackListener, or a default that finishes
 * the activity. Setters set the title, the right text button and the right image button. The
 * activity reference is released on destroy.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;

import org.apache.commons.lang.StringUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

@ContextSingleton
public class TopBar {
	@InjectView(R.id.top_bar)
	private RelativeLayout topBarLayout;
	@InjectView(R.id.top_bar_back)
	private ImageView backView;
	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	@InjectView(R.id.right_text_btn)
	private Button rightTextButton;
	@InjectView(R.id.top_bar_right_btn)
	private ImageView rightBtn;

	@Inject
	private Activity activity;
	private View.OnClickListener backListener;

	/**
	 * Runs on OnStartEvent, so setBackListener only takes effect at the next start. The default
	 * listener is created once and reused.
	 */
	void init(@Observes OnStartEvent event) {
		if (backListener == null) {
			backListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TopBar.this.activity.finish();
				}
			};
		}
		backView.setOnClickListener(backListener);
	}

	public void setBackListener(View.OnClickListener listener) {
		this.backListener = listener;
	}

	public void setTitle(final String text) {
		titleView.setText(text);
	}

	public void setTitle(final int resId) {
		titleView.setText(resId);
	}

	public void addRightButton(String text, View.OnClickListener listener) {
        // Null or empty text hides the button with INVISIBLE, which keeps its layout space, while
        // the text and listener are still set.
        rightTextButton.setVisibility(StringUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        rightTextButton.setText(text);
        rightTextButton.setOnClickListener(listener);
    }

	public void addRightButton(int resId, View.OnClickListener listener) {
		setRightBtnImageResource(resId);
		// Adding an image button always makes it visible; nothing here hides it again.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(listener);
	}

	public void setRightBtnImageResource(int resId) {
		rightBtn.setImageResource(resId);
	}

	public void setRightButtonState(boolean enable, int resId) {
		setRightBtnImageResource(resId);
		// Sets the image and the enabled state together.
		rightBtn.setEnabled(enable);
	}

	public Button getRightTextButton() {
		return rightTextButton;
	}
	
	void destroy(@Observes OnDestroyEvent event) {
		// Clears the reference so this per-context object does not keep the destroyed activity.
		activity = null;
	}
}
