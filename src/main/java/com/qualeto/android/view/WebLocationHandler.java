/*
 * Carries out actions from an article page: gallery images, internal, external and source links,
 * the users-who-liked list, collection folders, subscription previews, related articles and image
 * downloads. It uses the activity and article set through setActivity and setArticleInfo, and
 * reset clears both. The activity must be set before any click method runs. The article must also
 * be set before showImageInGallery, clickOnUsersLikeIt and loadImage. ImageDownloadService is
 * injected by RoboGuice in the constructor.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserListActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.controller.task.LoadArticleImagesTask;
import com.qualeto.android.controller.task.ShowLinkContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.util.regex.Pattern;

import roboguice.RoboGuice;

public class WebLocationHandler {

    /**
     * Captures the word characters after a slash and before the character and "mb" that follow,
     * e.g. "/abc12.mb" gives abc12.
     */
    private static final Pattern QUALETO_IMAGE_ID = Pattern.compile("/(\\w+).mb");

    @Inject
    private ImageDownloadService imageDownloadService;

    private BaseArticleActivity activity;
    private ArticleInfo articleInfo;
    private LoadArticleImagesTask loadArticleImagesTask;
    private ShowLinkContentTask showLinkContentTask;
    private ArticlePage page;

    public WebLocationHandler(final Context context, final ArticlePage page) {
        this.page = page;

        // Fills the @Inject fields from the context's injector; imageDownloadService stays null
        // without this call.
        RoboGuice.injectMembers(context, this);
    }

    public void showImageInGallery(String src) {
        // Created once with the activity set at that moment; later calls reuse this instance even
        // after setActivity changes the activity.
        if (loadArticleImagesTask == null) {
            loadArticleImagesTask = new LoadArticleImagesTask(activity);
        }
        loadArticleImagesTask.execute(articleInfo, src);
    }

    public void clickOnInternalLink(final String link) {
        // Also created lazily, once, with the activity current at that moment.
        if (showLinkContentTask == null) {
            showLinkContentTask = new ShowLinkContentTask(activity);
        }
        showLinkContentTask.execute(link);
    }

    public void clickOnExternalLink(final String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that some activity can handle the ACTION_VIEW intent and shows a toast otherwise.
        if (Utils.isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
        } else {
            ToastUtil.show(activity, R.string.no_browser_installed, Toast.LENGTH_SHORT);
        }
    }

    public void clickOnSourceLink(final String url) {
        // The web view's title comes from the source_link string resource.
        BaseWebViewActivity.startFrom(activity, url, activity.getString(R.string.source_link));
    }

    public void clickOnUsersLikeIt() {
        BaseUserListActivity.startFrom(activity, articleInfo.getItemId(), UserListIdType.ITEM_ID);
    }

    public void clickOnCollectionFolder(final String folderName, final String sn) {
        Bundle bundle = new Bundle();
        // Folder name and sn go in under the literal keys folderName and sn.
        bundle.putString("folderName", folderName);
        bundle.putString("sn", sn);
        Utils.startActivity(activity, R.string.uri_collection_component, bundle);
    }

    public void clickOnSubscriptionPreview(final String sn, final String name) {
        Bundle bundle = new Bundle();
        // Built from sn and name only, with the other two subscription fields null and the flag
        // false.
        MobileSubscriptionInfo info = new MobileSubscriptionInfo(
                new MobileSubscription(sn, name, null, null), false);
        bundle.putSerializable(Constants.EXTRA_SUBSCRIPTION_INFO, info);
        Utils.startActivity(activity, R.string.uri_subscription_preview_component, bundle);
    }

    public void clickOnRelatedItem(final String itemId) {
        // The related article is built from its id alone, separate from this handler's
        // articleInfo.
        ArticleInfo articleInfo = new ArticleInfo(itemId, null);
        Intent intent = BaseArticleActivity.createDefaultIntent(activity, articleInfo);
        activity.startActivity(intent);
    }

    public void loadImage(final String src) {
        // The current article's item id, the image source and the page are all handed to the
        // download service.
        imageDownloadService.submit(articleInfo.getItemId(), src, page);
    }

    public void setActivity(BaseArticleActivity activity) {
        this.activity = activity;
    }

    public void setArticleInfo(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
    }

    /**
     * Tasks and page are kept; only activity and article are cleared.
     */
    public void reset() {
        activity = null;
        articleInfo = null;
    }
}
