/*
 * Article screen that refreshes comment counts after the comment screen returns, hides WeChat
 * share targets when no app id is configured, and opens the main screen on back when none exists.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;

import org.apache.commons.lang.StringUtils;

public class ArticleActivity extends BaseArticleActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode , data);
        if(resultCode == RESULT_OK && requestCode == R.id.request_code_comment_fragment_activity) {
        	
            // Both counts default to 0 when the result does not carry them.
            long numUsersCommentIt = data.getLongExtra("numUsersCommentIt", 0L);
            long numWeiboCommentIt = data.getLongExtra("numWeiboCommentIt", 0L);
            
            // Keeps the current like state and like count and replaces only the two comment
            // counts.
            updateArticleInfoAndDisplay(articleInfo.isLikedByLoginUser(), articleInfo.getNumUsersLikeIt(), 
                    numUsersCommentIt,
                    numWeiboCommentIt);
            articlePage.updateCommentsCount(articleInfo.getItemId(), String.valueOf(articleInfo.getNumComments()));
        }
    }

    @Override
    protected boolean shouldOmitShareItem(int resourceId) {
        // Both WeChat share entries need weixinAppId, so they are left out while it is empty.
        return (resourceId == R.drawable.share_weixin  || resourceId == R.drawable.share_pengyouquan) && StringUtils.isEmpty(weixinAppId);
    }

    @Override
    public void back(View view){
        // With no main activity registered, it is started first so that leaving this screen does
        // not leave the app with nothing to return to.
        if(activityService.getMainActivity() == null){
        	MainActivity.startFrom(this);
        }
        super.back(view);
    }
}
