/*
 * Backs a list of notification groups, each drawn in one of two layouts inside the same row view.
 * A group about an updated item shows a title from the item's metadata, then a child line naming
 * who liked the item, then one child line per comment group. Each comment line has clickable
 * @mentions, the comment time, a like count and the users who liked the comment. Any other group
 * is shown as one clickable line of text, which this adapter fills only for follow notifications.
 * Child lines are freshly inflated NotificationUpdateItem objects added to the row's updates
 * container, and getView empties that container before reusing a row.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class BaseNotificationAggregateAdapter extends BaseAdapter {
    private static final Logger logger = new Logger(BaseNotificationAggregateAdapter.class);

    protected Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    /**
     * Replaced wholesale by setNotificationAggregates; the list starts empty.
     */
    private List<MobileNotificationAggregate> notificationAggregates;

    /**
     * One child line inside an update group; a new one is built for each line rather than
     * recycled, and it is skinned as soon as it is inflated.
     */
    protected class NotificationUpdateItem {
        protected View itemView;
        protected SectionClickableTextView content;
        protected TextView creationTime;
        private TextView commentLikes;
        private SectionClickableTextView commentLikeUsers;

        NotificationUpdateItem(LayoutInflater inflater, SkinMode skinMode) {
            // Inflated without a parent; it is attached later, when a display method adds itemView
            // to the updates container.
            itemView = inflater.inflate(R.layout.notification_update_item, null);
            content = (SectionClickableTextView) itemView.findViewById(R.id.comment_content);
            creationTime = (TextView) itemView.findViewById(R.id.creation_time);
            commentLikes = (TextView) itemView.findViewById(R.id.comment_likes);
            commentLikeUsers = (SectionClickableTextView) itemView.findViewById(R.id.comment_like_users);
            updateResources(skinMode);
        }

        protected void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(itemView, R.drawable.notification_update_bg, R.drawable.notification_update_bg_night, skinMode);
            Utils.updateViewBackgroundResource(commentLikeUsers, R.drawable.notification_update_comment_like_users_bg, R.drawable.notification_update_comment_like_users_bg_night, skinMode);
            Utils.updateTextColor(content, R.color.color_7, R.color.color_4, skinMode);
            Utils.updateTextColor(creationTime, R.color.color_8, R.color.color_9, skinMode);
            Utils.updateTextColor(commentLikeUsers, R.color.color_8, R.color.color_9, skinMode);
            Utils.updateTextColor(commentLikes, R.color.color_8, R.color.color_9, skinMode);
        }
    }

    /**
     * Row holder for both layouts: updateNotificationAggregateContainer holds update groups and
     * notificationAggregateContainer holds the plain text of other groups. getView shows one and
     * hides the other.
     */
    protected class NotificationAggregateView extends SkinViewHolder {
        private LinearLayout updateNotificationAggregateContainer;
        private TextView title;
        private ImageView footer;
        private LinearLayout updates;
        private SectionClickableTextView notificationAggregateContainer;

        NotificationAggregateView(View view) {
            super(view);
            updateNotificationAggregateContainer = (LinearLayout) view.findViewById(R.id.update_notification_aggregate_container);
            title = (TextView) view.findViewById(R.id.title);
            footer = (ImageView) view.findViewById(R.id.footer);
            updates = (LinearLayout) view.findViewById(R.id.updates);
            notificationAggregateContainer = (SectionClickableTextView) view.findViewById(R.id.notifiaction_aggregate_container);
        }

        /**
         * Used by displayLikeItem, whose line shows no time and no like count.
         */
        protected void omitViews(NotificationUpdateItem item) {
            // 通知的时间和喜欢数不展示
            item.creationTime.setVisibility(View.GONE);
            item.commentLikes.setVisibility(View.GONE);
        }

        /**
         * The content reads as the likers' names joined by '、', followed by a space and the 'liked
         * this article' string.
         */
        public void displayLikeItem(NotificationUpdateItem item, MobileUpdateNotificationAggregate notificationAggregate) {
            appendScreenNames(item.content, notificationAggregate.getItemLikeNotifications());
            item.content.append(" " + context.getString(R.string.users_liked_this_article));
            omitViews(item);
            // 喜欢文章的没有赞的人
            item.commentLikeUsers.setVisibility(View.GONE);
            updates.addView(item.itemView);
        }

        public void displayUpdateItem(NotificationUpdateItem item, MobileCommentNotificationGroup notificationGroup) {
            MobileCommentDetail commentDetail = notificationGroup.getDetail();
            MobileComment comment = commentDetail.getComment();
            String commentContent = comment.getContent().trim();

            // Copies the comment into the content view and swaps every match of the mention
            // pattern for a highlighted clickable span of '@' plus group 1. cursor marks the end
            // of the last match, so with two matches the view gets the text before the first, a
            // span, the text between, a span, and then the rest after the loop.
            Matcher m = TextUtil.AT_SCREEN_NAME_PATTERN.matcher(commentContent);
            int cursor = 0;
            while (m.find()) {
                item.content.append(commentContent.substring(cursor, m.start()));
                appendUserSpan(item.content, m.group(1), R.color.highlight_at_user, true);
                cursor = m.end();
            }
            item.content.append(commentContent.substring(cursor));
            // The comment's own time, passed through Utils.calcDisplayTime.
            item.creationTime.setText(Utils.calcDisplayTime(comment.getCommentTime()));

            // The like count and whether the login user liked the comment go through
            // displayLikedNum, which is protected and can be overridden.
            displayLikedNum(item.commentLikes, commentDetail.getLikeCount(), commentDetail.isLikedByLogin(), imageLoader.skinMode());

            List<MobileUser> likeUsers = notificationGroup.getLikedUsers();
            // With no likers the likers line is hidden; otherwise it shows the count string and
            // then their names.
            if (likeUsers.isEmpty())
                item.commentLikeUsers.setVisibility(View.GONE);
            else
                displayCommentLikeUsers(likeUsers, item.commentLikeUsers);
            // The same comment detail is stored on the content, the whole line and the like count,
            // so any of these views can be read back to find the comment.
            item.content.setTag(commentDetail);
            item.itemView.setTag(commentDetail);
            item.commentLikes.setTag(commentDetail);
            updates.addView(item.itemView);
        }

        /**
         * Needs a non-empty list, because the time shown is that of the last notification in it.
         * The text is cleared first because append adds to whatever the reused view already holds.
         */
        public void displayFollow(List<MobileNotification> follows) {
            notificationAggregateContainer.setText("");
            appendScreenNames(notificationAggregateContainer, follows);
            notificationAggregateContainer.append(" " + context.getString(R.string.users_follow_me, Utils.calcDisplayTime(follows.get(follows.size() - 1).getTime())));
        }

        protected void displayLikedNum(TextView view, long num, Boolean liked, SkinMode skinMode) {
            TextUtil.setNum(view, num, liked, skinMode);
        }

        /**
         * For two users, the view gets the count string formatted with 2, then 'A、B' as clickable
         * spans.
         */
        protected void displayCommentLikeUsers(List<MobileUser> users, SectionClickableTextView view) {
            view.append(context.getString(R.string.users_liked_this_comment, users.size()));
            appendScreenNames(users, view);
        }

        /**
         * Only the title and footer are skinned here; child lines skin themselves when created,
         * and the title's text colour is set in getView.
         */
        @Override
        protected void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(title, R.drawable.notification_title_bg, R.drawable.notification_title_bg_night, skinMode);
            Utils.updateViewBackgroundResource(footer, R.drawable.notification_update_footer, R.drawable.notification_update_footer_night, skinMode);
        }

        /**
         * Maps each notification to the user who triggered it, keeping the order, then reuses the
         * list-of-users overload.
         */
        private void appendScreenNames(SectionClickableTextView view,
                List<? extends MobileNotification> likes) {
            List<MobileUser> users = new ArrayList<MobileUser>(likes.size());
            for (MobileNotification like : likes) {
                users.add(like.getEventUser());
            }
            appendScreenNames(users, view);
        }

        /**
         * The separator '、' goes only between names, so three users give 'A、B、C' and one user
         * gives just 'A'.
         */
        protected void appendScreenNames(List<MobileUser> users, SectionClickableTextView view) {
            for (int i = 0, n = users.size(); i < n; i++) {
                appendUserSpan(view, users.get(i).getScreenName(), R.color.highlight_clickable, false);

                if (i < users.size() - 1)
                    view.append("、");
            }
        }

        /**
         * Each span gets the given colour and an intent for the user component built from the bare
         * name; addAtSign only changes the text that is shown.
         */
        protected void appendUserSpan(SectionClickableTextView view, String user, int colorResourceId, boolean addAtSign) {
            view.append((addAtSign ? "@" : "") + user,
                    new SectionClickableTextView.SectionClickableSpan(context, colorResourceId, Utils.createIntent(context, R.string.uri_user_component,
                            BaseUserActivity.createBundle(user))));
        }
    }

    public BaseNotificationAggregateAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        notificationAggregates = new ArrayList<MobileNotificationAggregate>();
    }

    @Override
    public int getCount() {
        return notificationAggregates.size();
    }

    @Override
    public MobileNotificationAggregate getItem(int position) {
        return notificationAggregates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores the given list itself, not a copy, and refreshes the list view.
     */
    public void setNotificationAggregates(List<MobileNotificationAggregate> notificationAggregates) {
        this.notificationAggregates = notificationAggregates;
        notifyDataSetChanged();
    }

    public List<MobileNotificationAggregate> getNotificationAggregates() {
        return notificationAggregates;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NotificationAggregateView notificationAggregateView;
        // A new row is inflated once, and its holder is kept as the view's tag for later reuse.
        if (view == null) {
            view = View.inflate(context, R.layout.notification_aggregate, null);
            view.setOnClickListener(null);
            notificationAggregateView = createNotificationAggregateView(view);
            view.setTag(notificationAggregateView);
        } else {
            // A reused row may have been hidden for an unknown type last time, so it is made
            // visible again.
            view.setVisibility(View.VISIBLE);
            notificationAggregateView = (NotificationAggregateView) view.getTag();
            // updates是用LinearLayout实现的列表，复用view时需要清空之前添加的子项
            notificationAggregateView.updates.removeAllViews();
        }

        MobileNotificationAggregate notificationAggregate = getItem(position);

        // The update check comes first, because any element that passes it is also of the list's
        // element type and would otherwise fall into the general branch.
        if (notificationAggregate instanceof MobileUpdateNotificationAggregate) {
            MobileUpdateNotificationAggregate updateNotificationAggregate = (MobileUpdateNotificationAggregate) notificationAggregate;
            notificationAggregateView.updateNotificationAggregateContainer.setVisibility(View.VISIBLE);
            notificationAggregateView.notificationAggregateContainer.setVisibility(View.GONE);
            // The title colour is picked on each call from day or night mode, not in
            // updateResources.
            notificationAggregateView.title.setTextColor(context.getResources().getColor(imageLoader.isDayMode() ? R.color.color_1 : R.color.color_4));
            notificationAggregateView.title.setText(updateNotificationAggregate.getItem().getMetadata());
            notificationAggregateView.title.setTag(updateNotificationAggregate.getItem());

            // The like line comes first, then one line per comment group in list order; each line
            // is a new NotificationUpdateItem.
            if (updateNotificationAggregate.getItemLikeNotifications().size() > 0)
                notificationAggregateView.displayLikeItem(createNotificationItem(inflater, imageLoader.skinMode()), updateNotificationAggregate);

            if (updateNotificationAggregate.getCommentNotificationGroups().size() > 0) {
                 for (MobileCommentNotificationGroup group : updateNotificationAggregate.getCommentNotificationGroups()) {
                      notificationAggregateView.displayUpdateItem(createNotificationItem(inflater, imageLoader.skinMode()), group);
                 }
            }
        } else if (notificationAggregate instanceof MobileNotificationAggregate) {
            notificationAggregateView.updateNotificationAggregateContainer.setVisibility(View.GONE);
            notificationAggregateView.notificationAggregateContainer.setVisibility(View.VISIBLE);
            // The type of the first notification decides how the group is drawn, so the list must
            // not be empty; only FOLLOW fills the text.
            MobileNotification.MobileNotificationType type = notificationAggregate.getNotifications().get(0).getType();
            if (type == MobileNotification.MobileNotificationType.FOLLOW) {
                notificationAggregateView.displayFollow(notificationAggregate.getNotifications());
            }
        } else {
            logger.w("Skip an unknown type of MobileNotificationAggregate: " + notificationAggregate.getClass());
            // The row is hidden here; the next reuse of this view makes it visible again.
            view.setVisibility(View.GONE);
        }

        // Skins the row holder after its contents are set.
        notificationAggregateView.updateSkins(imageLoader.skinMode());
        return view;
    }

    /**
     * Factory hook: a subclass can return its own holder type for the row.
     */
    protected NotificationAggregateView createNotificationAggregateView(View view) {
        return new NotificationAggregateView(view);
    }

    /**
     * Factory hook for child lines, called once per like line and once per comment group.
     */
    protected NotificationUpdateItem createNotificationItem(LayoutInflater inflater, SkinMode skinMod) {
        return new NotificationUpdateItem(inflater, skinMod);
    }
}
