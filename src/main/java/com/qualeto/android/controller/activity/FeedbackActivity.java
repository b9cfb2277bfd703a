/*
 * Feedback screen whose top bar shows a title and a send button that calls the base class's send;
 * the button is enabled or disabled through updateBtnState, and one SendFeedbackTask is created on
 * first request and reused.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.controller.task.SendFeedbackTask;
import com.qualeto.android.view.TopBar;

public class FeedbackActivity extends BaseFeedbackActivity {

    @Inject
    private TopBar topBar;

    private SendFeedbackTask sendFeedbackTask;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.feedback));
        topBar.addRightButton(getString(R.string.send), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    @Override
    protected void updateBtnState(boolean enabled) {
        topBar.getRightTextButton().setEnabled(enabled);
    }

    /**
     * Created on the first call and returned again for later sends.
     */
    @Override
    protected BaseSendFeedbackTask getSendFeedbackTask() {
        if (sendFeedbackTask == null) {
            sendFeedbackTask = new SendFeedbackTask(this);
        }
        return sendFeedbackTask;
    }

}
