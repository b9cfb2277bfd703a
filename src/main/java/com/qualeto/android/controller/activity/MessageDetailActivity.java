/*
 * Shows a message thread titled with the sender's screen name in the injected top bar. It gives
 * its base class a SendFeedbackTask that is created on first request and reused after that.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.controller.task.SendFeedbackTask;
import com.qualeto.android.view.TopBar;

public class MessageDetailActivity extends BaseMessageDetailActivity {

	@Inject
	private TopBar topBar;

	private SendFeedbackTask sendFeedbackTask;

	@Override
	protected void initTopBar() {
		topBar.setTitle(screenName);
	}

	@Override
	protected BaseSendFeedbackTask getSendFeedbackTask() {
		if (sendFeedbackTask == null) {
			sendFeedbackTask = new SendFeedbackTask(this);
		}
		return sendFeedbackTask;
	}

}
