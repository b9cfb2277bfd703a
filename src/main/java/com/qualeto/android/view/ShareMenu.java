/*
 * A popup list menu of share targets taken from the share_to_app array, always in the day skin.
 * show(ArticleInfo) stores the article and then shows the menu. A click routes by position: the
 * first two entries open BaseShareActivity for SINA or QQ with the article's item id. The third
 * reads the article's saved file and sends it through Utils.startActionSend.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseShareActivity;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.io.IOException;

public class ShareMenu extends ListPopupMenu<String> {
    /**
     * Cast to Activity for positions 0 and 1, so it must be an Activity there.
     */
    private Context context;
    private FileHelper fileHelper;
    /**
     * Set only by show(ArticleInfo); every click branch dereferences it.
     */
    private ArticleInfo articleInfo;

    public ShareMenu(Context context, FileHelper fileHelper) {
        super(context, SkinMode.DAY);
        this.context = context;
        this.fileHelper = fileHelper;
    }

    @Override
    protected PopupMenuAdapter<String> createAdapter(Context context) {
        return new ListPopupMenuAdapter(context, R.array.share_to_app);
    }


    @Override
    protected void onMenuItemClicked(View view, int position) {
        // Positions follow the order of entries in share_to_app; any position other than 0 to 2
        // does nothing.
        switch (position) {
            case 0:
                BaseShareActivity.startFrom((Activity) context, MobileSocialConnectApp.SINA,
                        articleInfo.getItemId());
                break;
            case 1:
                BaseShareActivity.startFrom((Activity) context, MobileSocialConnectApp.QQ,
                        articleInfo.getItemId());
                break;
            case 2:
                String sharedContent;
                try {
                    // The file path is built from the filename string resource and the article's
                    // item id.
                    sharedContent = fileHelper.readAsString(FileHelper.filePath(context.getString(R.string.path_article_filename),
                            articleInfo.getItemId()), false);
                } catch (IOException e) {
                    // On a read failure a toast is shown and nothing is sent.
                    ToastUtil.show(getContext(), R.string.toast_load_error, Toast.LENGTH_SHORT);
                    break;
                }
                // 280, the file text and the article are passed to createShareContent to build the
                // shared body.
                Utils.startActionSend(getContext(), articleInfo.getItemId(), articleInfo.getTitle(),
                        Utils.createShareContent(280, sharedContent, articleInfo));
                break;
        }
    }

    public void show(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        show();
    }
}
