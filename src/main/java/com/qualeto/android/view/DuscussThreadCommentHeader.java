/*
 * The header above a discussion thread's comments, showing the thread's title, owner name and
 * avatar, relative creation time, text content and optional image. The constructor inflates the
 * layout and caches its child views. display fills them from a MobileDiscussThread.
 * updateHeaderView later collapses or restores the header and toggles the empty-comments notice.
 * The screen width passed to the constructor is used to pick the image URL and to size the image
 * view.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileDiscussThread;
import com.qualeto.model.domain.mobile.MobileImage;

import org.apache.commons.lang.StringUtils;

/**
 * 讨论详情页面评论部分的header
 * 
 * 
 */
public class DuscussThreadCommentHeader extends RelativeLayout {
    private RelativeLayout threadDetailHeader;
    private TextView threadTitle;
    private TextView ownerScreenName;
    private TextView displayTime;
    private TextView content;
    private ImageView avatar;
    private ImageView discussImage;
    private TextView discussCommentEmpty;
    
    /**
     * Holds the URL built by the last display call that had an image; it stays null if none did.
     */
    private String imageUrl;
    private int screenWidth;
    /**
     * Kept so updateHeaderView can change the height of the inflated child in place.
     */
    private LayoutParams lp;
    
    public DuscussThreadCommentHeader(Context context, int screenWidth) {
        super(context);
        this.screenWidth = screenWidth;
        this.threadDetailHeader = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.discuss_thread_comment_header, null);
        this.lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(threadDetailHeader, lp);
        
        this.threadTitle = (TextView) threadDetailHeader.findViewById(R.id.thread_title);
        this.ownerScreenName = (TextView) threadDetailHeader.findViewById(R.id.owner_screen_name);
        this.displayTime = (TextView) threadDetailHeader.findViewById(R.id.display_time);
        this.content = (TextView) threadDetailHeader.findViewById(R.id.content);
        this.avatar = (ImageView) threadDetailHeader.findViewById(R.id.owner_avatar);
        this.discussImage = (ImageView) threadDetailHeader.findViewById(R.id.image);
        this.discussCommentEmpty = (TextView) threadDetailHeader.findViewById(R.id.discuss_comment_empty);
    }
    
    public void display(MobileDiscussThread discussThread, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy) {
        this.threadTitle.setText(discussThread.getTitle());
        String owerScreenNameStr = discussThread.getUser().getScreenName();
        this.ownerScreenName.setText(owerScreenNameStr);
        // The owner's screen name is also stored as the tag of both the name view and the avatar,
        // so code reading either tag gets the same user.
        this.ownerScreenName.setTag(owerScreenNameStr);
        this.avatar.setTag(owerScreenNameStr);
        this.displayTime.setText(Utils.calcDisplayTime(discussThread.getCreationTime()));
        String contentStr = discussThread.getContent();

        // StringUtils.isEmpty is true for both null and "", so the content view is GONE in either
        // case.
        Utils.setViewText(this.content, contentStr, StringUtils.isEmpty(contentStr) ? View.GONE : View.VISIBLE);
        imageLoader.displayRoundAvatar(discussThread.getUser().getImageName(), avatar);
        
        MobileImage image = discussThread.getImage();
        
        // When the thread has no image, the image view and its tag are not touched here.
        if(image != null) {
            String imageId = image.getId();
            imageUrl =  Utils.getMaxWidthImageUrl(imageId, screenWidth);
            // The height keeps the image's aspect ratio at the available width, which is the
            // screen width minus the margin on both sides. For example, an 800x600 image,
            // screenWidth 1080 and a margin of 20 give 600 * 1040 / 800 = 780. Multiplying before
            // dividing keeps integer precision. An image width of 0 throws ArithmeticException.
            discussImage.getLayoutParams().height =  image.getHeight().intValue() * (screenWidth - (discussImage.getResources().getDimensionPixelSize(R.dimen.discuss_thread_comment_header_margin) * 2)) / image.getWidth().intValue();  
            imageDisplayPolicy.updateImage(imageLoader, discussImage, imageUrl);
            // The tag is the image id, not the built URL.
            this.discussImage.setTag(imageId);
        }
    }
    
    public void updateHeaderView(boolean visible, boolean showCommentEmpty) {
        this.discussCommentEmpty.setVisibility(showCommentEmpty ? View.VISIBLE : View.GONE);
        // Hiding sets the height to 0 instead of using GONE, so the view stays attached but takes
        // no space. requestLayout makes the new height take effect.
        this.lp.height = visible ? LayoutParams.WRAP_CONTENT : 0;
        this.requestLayout();
    }
}
