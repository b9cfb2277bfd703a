/*
 * Asks the server to convert a link into a mobile item and opens the result. A returned item opens
 * in the article screen. A null result shows the raw URL in a web view titled with the source-link
 * string.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileItem;

import java.util.HashMap;
import java.util.Map;

public class ShowLinkContentTask extends ProgressAsyncTask<MobileItem> {

    @Inject
    private HttpHelper httpHelper;

    private String url;

    public ShowLinkContentTask(Context context) {
        super(context);
    }

    @Override
    public MobileItem call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("url", url);
        return httpHelper.get("url/convert", httpParams, MobileItem.class, "item");
    }

    @Override
    protected void onSuccess(MobileItem item) throws Exception {
        // A null result means the server could not convert the link, so the page itself is opened
        // instead.
        if (item == null) {
            BaseWebViewActivity.startFrom(context, url, context.getString(R.string.source_link));
        } else {
            ArticleInfo articleInfo = new ArticleInfo(item);
            Intent intent = BaseArticleActivity.createDefaultIntent(context, articleInfo);
            context.startActivity(intent);
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // Only a generic load-error message reaches the user; the exception's details are not
        // shown.
        contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    /**
     * Stores the URL that call and onSuccess both read, then starts the task.
     */
    public void execute(String url) {
        this.url = url;
        execute();
    }

}
