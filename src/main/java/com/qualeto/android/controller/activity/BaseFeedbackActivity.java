/*
 * Base feedback screen: it inflates the shared feedback layout, keeps the subclass's send button
 * enabled only while the edit box has text, and on send passes that text to the task the subclass
 * supplies. Subclasses also build the top bar and decide how the button state is shown.
 */
package com.qualeto.android.controller.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class BaseFeedbackActivity extends TrackedRoboActivity {
	private EditText editBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		editBox = (EditText) findViewById(R.id.edit_box);
		editBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any character, even a space, enables sending; clearing the box disables it.
				updateBtnState(editBox.getText().length() > 0);
			}
		});

		// Starts disabled because the box is empty at creation.
		updateBtnState(false);

		initTopBar();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		Resources res = getResources();

		Utils.updateViewBackgroundResource(editBox, R.drawable.round_corner_item_single_bg_normal_night);

		findViewById(R.id.container).setBackgroundResource(R.color.color_6);

		editBox.setTextColor(res.getColor(R.color.color_12));
		editBox.setHintTextColor(res.getColor(R.color.color_9));
	}

	protected abstract void initTopBar();

	protected abstract void updateBtnState(boolean enabled);

	protected abstract BaseSendFeedbackTask getSendFeedbackTask();

	protected void send() {
		getSendFeedbackTask().execute(editBox.getText().toString());
	}
}
