/*
 * Shows users in a sectioned list whose current section title stays pinned at the top.
 * classifiedPositions holds the list position where each section starts, in section order, and
 * sectionHeaders holds the matching titles. getSectionForPosition binary-searches the start
 * positions, and getPositionForSection indexes them directly. getView shows an inline header only
 * on a section's first row. onScroll passes the first visible row to PinnedHeaderListView, which
 * can then ask getPinnedHeaderState and configurePinnedHeader how to draw the floating header.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PinnedHeaderListView;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Arrays;
import java.util.List;

public class UserSelectionListAdapter extends BaseAdapter implements SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

    private LayoutInflater factory;

    private List<MobileUser> users;
    private List<String> sectionHeaders;
    /**
     * Section start positions, one per entry of sectionHeaders. They must be sorted ascending for
     * the binary search, and the first entry must be 0 so that every row falls into some section.
     */
    private List<Integer> classifiedPositions;

    private ImageLoader imageLoader;

    /**
     * Starts at -1, and every non-negative query in getPinnedHeaderState sets it back to -1. While
     * it is -1, any position >= 0 yields state 1 or 2.
     */
    private int locationPosition = -1;

    public UserSelectionListAdapter(Context context, List<MobileUser> users, List<String> sectionHeaders,
            List<Integer> classifiedPositions, ImageLoader imageLoader) {
        factory = LayoutInflater.from(context);
        this.users = users;
        this.sectionHeaders = sectionHeaders;
        this.classifiedPositions = classifiedPositions;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public List<MobileUser> getReceivers() {
        return users;
    }

    @Override
    public MobileUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        UserSelectionListItem vHolder;
        if (convertView == null) {
            convertView = factory.inflate(R.layout.user_selection_list_item, parent, false);
            vHolder = new UserSelectionListItem(convertView);
            convertView.setTag(vHolder);
        } else {
            vHolder = (UserSelectionListItem) convertView.getTag();
        }

        MobileUser user = users.get(position);
        vHolder.displayItem(user, imageLoader);

        // Only the first row of a section shows the inline header. For example, with starts
        // [0,3,7], row 3 is section 1 and getPositionForSection(1) is 3, so the header shows; row
        // 4 hides it. GONE is used so a recycled row keeps no space for a header it no longer
        // shows.
        if (getPositionForSection(section) == position) {
            vHolder.headerText.setVisibility(View.VISIBLE);
            vHolder.headerText.setText(sectionHeaders.get(section));
        } else {
            vHolder.headerText.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Other AbsListView types get no pinned header, so the adapter can be attached to a plain
        // list.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    // 0: header gone, 1: header visible, 2: header pushed up by the next section
    @Override
    public int getPinnedHeaderState(int position) {
        // A non-negative position yields 2 on the last row of a section, so the header can be
        // pushed out as the next section arrives. With starts [0,3,7], position 2 is in section 0,
        // the next start is 3, and 2 == 3 - 1 gives 2. In the last section getPositionForSection
        // returns -1, so the state stays 1. A negative position yields 0.
        if (position >= 0 && (locationPosition == -1 || locationPosition != position)) {
            locationPosition = -1;
            int section = getSectionForPosition(position);
            int nextSectionPosition = getPositionForSection(section + 1);
            if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                return 2;
            }
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        int section = getSectionForPosition(position);
        // A position outside 0..getCount()-1 maps to section -1 and the array access throws, so
        // callers must pass a real row.
        String title = (String) (getSections()[section]);
        ((TextView) header.findViewById(R.id.item_header_text)).setText(title);
    }

    @Override
    public Object[] getSections() {
        return sectionHeaders.toArray();
    }

    // 获取所对应分组的子项在列表中的位置
    @Override
    public int getPositionForSection(int section) {
        // The -1 for an out-of-range section is how getPinnedHeaderState recognises that no next
        // section exists.
        return section >= 0 && section < sectionHeaders.size() ? classifiedPositions.get(section) : -1;
    }

    // 获取项目在所在的分组
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= getCount()) {
            return -1;
        }

        // binarySearch returns the index when position is itself a section start, otherwise
        // -(insertionPoint) - 1. In that case -index - 2 equals insertionPoint - 1, the last
        // section starting before position. With starts [0,3,7] and position 5, the insertion
        // point is 2, so the search returns -3, and 3 - 2 gives section 1.
        int index = Arrays.binarySearch(classifiedPositions.toArray(), position);

        return index >= 0 ? index : -index - 2;
    }

    /**
     * Stored in each row's tag so a recycled row reuses its looked-up views. The container view
     * and updateSkins come from SkinViewHolder.
     */
    private static final class UserSelectionListItem extends SkinViewHolder {
        private TextView headerText;

        private ImageView avatar;

        private TextView screenName;

        UserSelectionListItem(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.item_header_text);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            screenName = (TextView) view.findViewById(R.id.screen_name);
        }

        public void displayItem(MobileUser user, ImageLoader imageLoader) {
            imageLoader.displayRoundAvatar(user.getImageName(), avatar);
            screenName.setText(user.getScreenName());

            // The skin is applied on every bind, so a recycled row also picks up the current skin
            // mode.
            updateSkins(imageLoader.skinMode());
        }

        @Override
        public void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(container, R.color.color_13, R.color.receiver_list_item_bg, skinMode);
            Utils.updateTextColor(screenName, R.color.color_14, R.color.color_9, skinMode);
        }
    }
}
