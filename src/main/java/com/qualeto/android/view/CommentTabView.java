/*
 * A single tab in a tab strip that shows a comment category title, a count badge and an underline
 * indicator. The constructor inflates the layout once and caches its child views. setSelected then
 * restyles the title color, the badge background and the indicator. The unselected look asks the
 * ImageLoader for day or night mode on each call, so calling setSelected again after a mode switch
 * refreshes the colors.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;

/**
 * 讨论详情评论切换的标签页
 *
 */
public class CommentTabView extends TabView {
    private TextView commentTitle;
    private TextView commentCount;
    private View indicatorLine;
    /**
     * Used only to ask isDayMode() when drawing the unselected state.
     */
    private ImageLoader imageLoader;
    
    public CommentTabView(Context context, int position, int maxTabWidth, CharSequence commentTitle, ImageLoader imageLoader) {
        super(context, position, maxTabWidth);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The layout is inflated with a null parent, so its root layout params are dropped and lp
        // (wrap width, match height) is applied instead.
        addView(LayoutInflater.from(context).inflate(R.layout.comment_tab_view, null), lp);
        this.commentTitle = (TextView) findViewById(R.id.commnet_type);
        this.commentTitle.setText(commentTitle);
        this.commentCount = (TextView) findViewById(R.id.comment_count);
        this.indicatorLine = findViewById(R.id.indicator_line);
        this.imageLoader = imageLoader;
    }
    
    /**
     * The text is shown exactly as given; there is no formatting or special case for zero here.
     */
    public void setCommentCount(String count) {
        this.commentCount.setText(count);
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Resources res = this.commentTitle.getResources();
        // The selected look is the same in day and night mode. Unselected hides the indicator with
        // INVISIBLE rather than GONE, so it keeps its space and the tab height does not change.
        if(selected ) {
            this.commentTitle.setTextColor(res.getColor(R.color.comment_tab_title_selected_color));
            this.commentCount.setBackgroundResource(R.drawable.comment_num_bg_selected);
            this.indicatorLine.setVisibility(View.VISIBLE);
        } else {
            this.commentTitle.setTextColor(res.getColor(imageLoader.isDayMode() ? R.color.comment_tab_title_normal_color : R.color.comment_tab_title_normal_color_night));
            this.commentCount.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.comment_num_bg_normal : R.drawable.comment_num_bg_normal_night);
            this.indicatorLine.setVisibility(View.INVISIBLE);
        }
    }
    
}
