/*
 * Generic base for comment lists that keeps a list of T, inflates one comment row layout and
 * leaves the filling of each row to displayComment in a subclass. After each fill the row's skin
 * is applied from the ImageLoader's skin mode. setCommentList either appends to the list or
 * replaces it, and then refreshes the list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public abstract class CommentListAdapter <T> extends BaseAdapter {
    protected ImageLoader imageLoader;
    /**
     * setCommentList with append false stores the caller's list itself, so a later append adds to
     * that list, which must therefore be mutable.
     */
    protected List<T> commentDetails;
    protected Context context;
    private LayoutInflater inflater;

    public CommentListAdapter(Context context) {
        this.context = context;
        this.imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
        this.commentDetails = new ArrayList<T>();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return commentDetails.size();
    }

    @Override
    public T getItem(int position) {
        return commentDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentItemHolder vHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            vHolder = new CommentItemHolder(convertView);
            convertView.setTag(vHolder);
        } else {
            vHolder = (CommentItemHolder) convertView.getTag();
        }
        // displayComment must set every field it uses, because the holder may still show an
        // earlier comment.
        displayComment(getItem(position), vHolder);
        // The skin is applied after the content so its colours and backgrounds win over anything
        // displayComment set.
        vHolder.updateSkins(imageLoader.skinMode());
        return convertView;
    }

    protected abstract void displayComment(T item, CommentItemHolder vHolder);

    public void setCommentList(List<T> commentDetails, boolean append) {
        // Example: with 10 comments held, appending 5 gives 15, while replacing with 5 gives 5.
        if (append) {
            this.commentDetails.addAll(commentDetails);
        } else {
            this.commentDetails = commentDetails;
        }
        notifyDataSetChanged();
    }

    protected static final class CommentItemHolder extends SkinViewHolder {
        protected ImageView avatar;
        protected TextView screenName;
        protected TextView creationTime;
        protected SectionClickableTextView comment;
        protected TextView numLikes;
        protected RelativeLayout container;

        /**
         * The constructor is private, so only this adapter builds holders; subclasses only read
         * their fields.
         */
        private CommentItemHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            screenName = (TextView) view.findViewById(R.id.screen_name);
            creationTime = (TextView) view.findViewById(R.id.creation_time);
            comment = (SectionClickableTextView) view.findViewById(R.id.comment_content);
            numLikes = (TextView) view.findViewById(R.id.num_comment_likes);
            container = (RelativeLayout) view.findViewById(R.id.container);
        }

        @Override
        public void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(container, R.drawable.round_corner_item_single_bg_normal,
                    R.drawable.round_corner_item_single_bg_normal_night, skinMode);
            Utils.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_9, skinMode);
            Utils.updateTextColor(creationTime, R.color.light_black, R.color.color_9, skinMode);
            Utils.updateTextColor(comment, R.color.text_content, R.color.color_4, skinMode);
            Utils.updateViewBackgroundResource(comment, R.drawable.comment_text_bg, R.drawable.comment_text_bg_night, skinMode);
        }
    }
}
