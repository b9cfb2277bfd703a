/*
 * Adds the app id, id and code version from the application meta-data to the base feedback text,
 * each on its own labelled line after a blank line. A missing key is appended as "null".
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.os.Bundle;

import com.qualeto.android.util.AppConstants;

public class SendFeedbackTask extends BaseSendFeedbackTask {

    public SendFeedbackTask(Activity context) {
        super(context);
    }

    @Override
    protected StringBuilder getParamBuilder() {
        StringBuilder paramsBuilder = super.getParamBuilder();

        paramsBuilder.append("\n");
        Bundle bundle = applicationInfoService.getMetaData();
        paramsBuilder.append("【app_id】").append(bundle.get(AppConstants.META_QUALETO_AUTO_APP_ID)).append("\n");
        paramsBuilder.append("【qualeto_id】").append(bundle.get(AppConstants.META_QUALETO_ID)).append("\n");
        paramsBuilder.append("【code_version】").append(bundle.get("QUALETO_CODE_VERSION"));
        return paramsBuilder;
    }
}
