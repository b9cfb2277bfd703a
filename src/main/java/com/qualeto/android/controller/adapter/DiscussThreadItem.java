/*
 * Holds the views of one discussion-thread row and fills them from a thread summary: owner avatar
 * and name, title, unread badge, cropped thumbnail, content, and a line with the comment count, a
 * comment icon and the time of the last comment. The thumbnail's layout size is fixed once in the
 * constructor. The icon is built as an HTML image span whose source is a drawable resource id, and
 * it is cached after first use. The summary is tagged on the container for a click handler.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileDiscussThread;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;
import com.qualeto.model.domain.mobile.MobileImage;
import com.qualeto.model.domain.mobile.MobileUser;

import org.apache.commons.lang.StringUtils;

public class DiscussThreadItem {
    private TextView threadTitle;
    private TextView unreadNotificationCount;
    private TextView screenName;
    private TextView description;
    private TextView threadContent;
    private ImageView threadImage;
    private ImageView avatar;
    private RelativeLayout container;
    private Spanned iconSpanned;

    public DiscussThreadItem(View convertView, int imageLayoutWidth, int imageLayoutHeight) {
        threadTitle = (TextView) convertView.findViewById(R.id.thread_title);
        unreadNotificationCount = (TextView) convertView.findViewById(R.id.unread_notification_count);
        screenName = (TextView) convertView.findViewById(R.id.screen_name);
        description = (TextView) convertView.findViewById(R.id.description);
        threadContent = (TextView) convertView.findViewById(R.id.thread_content);
        threadImage = (ImageView) convertView.findViewById(R.id.thread_image);
        avatar = (ImageView) convertView.findViewById(R.id.avatar);
        container = (RelativeLayout) convertView.findViewById(R.id.container);
        // Every row shares the same thumbnail size, so it is set once per inflated view rather
        // than on each display.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)threadImage.getLayoutParams();
        lp.width = imageLayoutWidth;
        lp.height = imageLayoutHeight;
    }

    /**
     * The first result is cached in iconSpanned, so later calls return it whatever resId they
     * pass; each item supports one icon.
     */
    private Spanned getIconSpanned(final int resId) {
        if (iconSpanned == null) {
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String s) {
                    // The img src is the resource id written in decimal (see the fromHtml call
                    // below), so parseInt turns it back into an id. Bounds are set to the
                    // intrinsic size because a drawable with no bounds is not drawn inside text.
                    int id = Integer.parseInt(s);
                    Drawable drawable = avatar.getResources().getDrawable(id);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                }
            };
            iconSpanned = Html.fromHtml("<img src=\"" + resId + "\">", imageGetter, null);
        }
        return iconSpanned;
    }

    public void display(ImageLoader imageLoader, MobileDiscussThreadInfo discussThreadInfo, ImageDisplayPolicy displayPolicy, int screenWidth) {
        MobileUser owner = discussThreadInfo.getThread().getUser();
        imageLoader.displayRoundAvatar(owner.getImageName(), avatar);
        screenName.setText(owner.getScreenName());
        MobileDiscussThread thread = discussThreadInfo.getThread();
        threadTitle.setText(thread.getTitle());
        // The unread count is narrowed from long to int for the badge.
        Utils.setViewNum(unreadNotificationCount, (int) discussThreadInfo.getNumUnreadComments());
        MobileImage mobileImage = thread.getImage();
        int imageWidth = Utils.getBigThumbnailWidth(screenWidth);
        displayPolicy.updateImage(imageLoader, threadImage,
                mobileImage == null ? null : Utils.getItemImageUrl(mobileImage.getId(), ImageOperator.THUMBNAIL_CROP, null, imageWidth, (int) (imageWidth / 1.75f)));
        String content = thread.getContent();
        threadContent.setText(content);
        threadContent.setVisibility(StringUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        long numComments = discussThreadInfo.getThread().getNumComments();
        // With comments the line reads count, a space, the icon, two spaces, then the time; with
        // zero comments only the time is shown.
        if (numComments != 0) {
            // setText comes before the appends so the text left from a reused row is replaced
            // rather than extended.
            description.setText(String.valueOf(numComments));
            description.append(" ");
            description.append(getIconSpanned(R.drawable.discuss_ic_comment));
            description.append("  ");
            description.append(Utils.calcDisplayTime(thread.getLastCommentTime()));
        } else {
            description.setText(Utils.calcDisplayTime(thread.getLastCommentTime()));
        }
        // The summary is tagged on the container so a click on the row can reach the thread.
        container.setTag(discussThreadInfo);
    }
}
