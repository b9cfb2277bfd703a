/*
 * Holds the views of one discussion-thread comment row and fills them from a comment entry: author
 * avatar and name, text, an optional image whose height follows its aspect ratio, the quoted
 * comment it replies to, and the time. The adapter builds one instance per inflated row and calls
 * display again each time the row is reused. Screen names and the entry itself are stored as view
 * tags for click handlers to read. The operation button switches between delete and reply
 * depending on whether the logged-in user wrote the comment.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileDiscussComment;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileImage;
import com.qualeto.model.domain.mobile.MobileUser;

import org.apache.commons.lang.StringUtils;

public class DiscussThreadCommentItem {
    private TextView comment;
    private SectionClickableTextView repliedContent;
    private TextView screenName;
    private TextView displayTime;
    private ImageView threadImage;
    private ImageView repliedImage;
    private ImageView avatar;
    private ImageView commentOperation;
    private TextView commentOperationText;
    private LinearLayout repliedLayout;
    /**
     * Compared with each comment's author to choose between the delete and reply actions.
     */
    private String loginUserScreenName;
    private int imageLayoutWidth;
    /**
     * Pixel width for the quoted comment's image, narrower than imageLayoutWidth; the adapter
     * computes both.
     */
    private int repledImageLayoutWidth;

    public DiscussThreadCommentItem(View convertView, String loginUserScreenName, int imageLayoutWidth, int repledImageLayoutWidth) {
        this.loginUserScreenName = loginUserScreenName;
        this.imageLayoutWidth = imageLayoutWidth;
        this.repledImageLayoutWidth = repledImageLayoutWidth;
        comment = (TextView) convertView.findViewById(R.id.comment_content);
        repliedContent = (SectionClickableTextView) convertView.findViewById(R.id.replied_content);
        repliedLayout = (LinearLayout) convertView.findViewById(R.id.replied_layout);
        screenName = (TextView) convertView.findViewById(R.id.screen_name);
        displayTime = (TextView) convertView.findViewById(R.id.display_time);
        threadImage = (ImageView) convertView.findViewById(R.id.image);
        repliedImage = (ImageView) convertView.findViewById(R.id.replied_image);
        avatar = (ImageView) convertView.findViewById(R.id.avatar);
        commentOperation = (ImageView) convertView.findViewById(R.id.comment_operation);
        // The layout reuses the framework id text1 for the label next to the operation icon.
        commentOperationText = (TextView) convertView.findViewById(android.R.id.text1);
    }

    public void display(ImageLoader imageLoader, MobileDiscussCommentEntry discussCommentEntry, ImageDisplayPolicy displayPolicy, int screenWidth) {
        MobileUser user = discussCommentEntry.getComment().getUser();
        imageLoader.displayRoundAvatar(user.getImageName(), avatar);
        String commentUserScreenName = user.getScreenName();
        screenName.setText(commentUserScreenName);
        // The screen name goes into the tags so a click on the name or avatar can identify the
        // user without holding the entry.
        screenName.setTag(commentUserScreenName);
        avatar.setTag(commentUserScreenName);
        String commentContent = discussCommentEntry.getComment().getContent();
        comment.setText(commentContent);
        // StringUtils.isEmpty treats null and "" alike, so the text view is hidden for both.
        comment.setVisibility(StringUtils.isEmpty(commentContent) ? View.GONE : View.VISIBLE);
        MobileImage commentImage = discussCommentEntry.getComment().getImage();
        // A null URL is passed when the comment has no image. Otherwise the URL asks for the width
        // from getBigThumbnailWidth(screenWidth), which is separate from the layout width used for
        // the height below.
        displayPolicy.updateImage(imageLoader, threadImage, commentImage == null ? null : Utils.getMaxWidthImageUrl(commentImage.getId(), Utils.getBigThumbnailWidth(screenWidth)));
        if (commentImage != null) {
            threadImage.setTag(commentImage.getId());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) threadImage.getLayoutParams();
            // Keeps the image's aspect ratio at the fixed layout width with integer math: a width
            // of 600 for an 800x400 image gives 600*400/800 = 300. The image width must be
            // nonzero.
            lp.height = imageLayoutWidth * commentImage.getHeight() / commentImage.getWidth();
        }
        // StringUtils.equals counts two null names as equal, so that case also selects the delete
        // action.
        boolean isMyComment = StringUtils.equals(loginUserScreenName, commentUserScreenName);
        commentOperation.setImageResource(isMyComment ? R.drawable.ic_delete_discuss_comment : R.drawable.ic_discuss_thread_comment);
        commentOperationText.setText(isMyComment ? R.string.menu_item_name_delete_comment : R.string.reply_thread);
        // The whole entry is tagged so the operation click handler can delete it or reply to it.
        commentOperation.setTag(discussCommentEntry);
        MobileDiscussComment replyComment = discussCommentEntry.getRepliedComment();
        if (replyComment != null) {
            repliedLayout.setVisibility(View.VISIBLE);
            if (replyComment.isDeleted()) {
                // A deleted quoted comment shows a fixed placeholder text, and its image is
                // hidden.
                repliedContent.setText(R.string.discuss_comment_deleted);
                repliedImage.setVisibility(View.GONE);
            } else {
                // The text is cleared first because append adds to what is there, and a reused row
                // still holds the previous comment's quote.
                repliedContent.setText(StringUtils.EMPTY);
                // The quoted author's name becomes a clickable span whose intent opens the user
                // component for that screen name. The quoted content is then appended as plain
                // text.
                repliedContent.append(replyComment.getUser().getScreenName() + " : ",
                        new SectionClickableTextView.SectionClickableSpan(repliedContent.getContext(), R.color.highlight_clickable,
                                Utils.createIntent(repliedContent.getContext(), R.string.uri_user_component,
                                        UserActivity.createBundle(replyComment.getUser().getScreenName()))));
                repliedContent.append(replyComment.getContent());
                MobileImage image = replyComment.getImage();
                displayPolicy.updateImage(imageLoader, repliedImage,
                        image == null ? null : Utils.getMaxWidthImageUrl(image.getId(), Utils.getBigThumbnailWidth(screenWidth)));
                if (image != null) {
                    repliedImage.setTag(image.getId());
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) repliedImage.getLayoutParams();
                    // Same aspect-ratio formula as the main image, using the narrower width for
                    // quoted images.
                    lp.height = repledImageLayoutWidth * image.getHeight() / image.getWidth();
                }
            }
        } else {
            // With no replied comment, the whole quoted block is hidden.
            repliedLayout.setVisibility(View.GONE);
        }
        displayTime.setText(Utils.calcDisplayTime(discussCommentEntry.getComment().getCreationTime()));
    }
}
