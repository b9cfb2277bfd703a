/*
 * Builds the tabs of a comment pager indicator, each showing its label and a comment count read
 * from a shared list by tab position. Counts are updated by CommentListType ordinal, so tab order
 * must match the enum's declaration order.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.CommentTabView;
import com.qualeto.android.view.TabView;

import java.util.List;

public class CommentTabAdapter extends TabPageIndicator.TabAdapter {
    private ImageLoader imageLoader;
    private List<Long> commentCounts;

    public CommentTabAdapter(Context context, LinearLayout.LayoutParams layoutParams, List<Long> commentCounts, ImageLoader imageLoader) {
        super(context, layoutParams);
        this.commentCounts = commentCounts;
        this.imageLoader = imageLoader;
    }

    @Override
    protected TabView getView(int position, CharSequence text, int maxTabWidth) {
        CommentTabView tabView = new CommentTabView(context, position, maxTabWidth, text, imageLoader);
        // The list needs an entry for every tab position; the count is read only when the tab view
        // is built here.
        tabView.setCommentCount(String.valueOf(commentCounts.get(position)));
        return tabView;
    }

    public void setCommentCount(CommentListType listType, long count) {
        // Tab views already built are not touched; the new count appears when getView next builds
        // the tab at that ordinal.
        commentCounts.set(listType.ordinal(), count);
    }
}
