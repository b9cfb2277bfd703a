/*
 * Abstract message dialog with three vertically laid-out buttons: acknowledge, Weibo sync setting
 * and cancel. The second button opens the component named by the Weibo binding URI string
 * resource.
 */
package com.qualeto.android.view;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public abstract class UserPromptDialogBuilder extends MessageDialog.VerticalButtonLayoutDialog {

    public UserPromptDialogBuilder(final Context context, final int msg) {
        super(context, msg,
                R.string.first_action_know,
                R.string.weibo_sync_setting,
                R.string.cancel);
    }

    @Override
    protected void onClickButton2() {
        Utils.startActivity(context, R.string.uri_weibo_binding_component, null);
    }
}
