/*
 * Feeds a list of update entries (item likes, comments, comment likes) to a list view, inflating
 * one of three row layouts per entry class and leaving the binding to an UpdateItem that
 * subclasses build in createUpdateItem. Each row's UpdateItem is kept as the row's tag and reused
 * when the row is recycled. On every getView the display settings from the setters are passed to
 * it, then the skin mode from the ImageLoader. UpdatesData holds the entries and a nullable time
 * bound, trims the list when entries are prepended, and copies at most 20 entries for storage.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseUpdateEntriesAdapter extends BaseAdapter {
    private Context context;
    /**
     * The type values must lie in 0 to getViewTypeCount() - 1 for the list view to recycle rows,
     * so these 0, 1 and 2 match the 3 returned below.
     */
    static final int TYPE_LIKE_UPDATE          = 0;
    static final int TYPE_COMMMENT_UPDATE      = 1;
    static final int TYPE_COMMENT_LIKE_UPDATE  = 2;
    private ImageLoader imageLoader;
    private UpdatesData updatesData;
    private ImageDisplayPolicy imageDisplayPolicy;
    private boolean hideSourceSite;
    private boolean hideDisplayTime;

    public BaseUpdateEntriesAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        updatesData = new UpdatesData();
    }

    @Override
    public int getCount() {
        return updatesData.getUpdateEntries().size();
    }

    @Override
    public MobileUpdateEntry getItem(int position) {
        return updatesData.getUpdateEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever addAllFirst puts entries at the
        // front.
        return position;
    }

    public UpdatesData getUpdatesData() {
        return updatesData;
    }

    public void setUpdatesData(UpdatesData updatesData) {
        this.updatesData = updatesData;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the entry's runtime class; any other MobileUpdateEntry class throws,
        // so a new kind needs a constant, a layout case in getView and a count bump.
        MobileUpdateEntry updateEntry = getItem(position);
        int viewType;
        if (updateEntry instanceof MobileItemLikeUpdateEntry) {
            viewType = TYPE_LIKE_UPDATE;
        } else if (updateEntry instanceof MobileCommentUpdateEntry) {
            viewType = TYPE_COMMMENT_UPDATE;
        } else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
            viewType = TYPE_COMMENT_LIKE_UPDATE;
        } else {
            throw new IllegalArgumentException("Unsupport update type: " + updateEntry.getClass());
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UpdateItem updateItem;
        // Only a new row picks its layout; a recycled convertView already has the right layout
        // because the list view recycles rows only within the same view type.
        if (convertView == null) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_LIKE_UPDATE:
                    convertView = View.inflate(context, R.layout.like_update_item, null);
                    break;
                case TYPE_COMMMENT_UPDATE:
                    convertView = View.inflate(context, R.layout.comment_update_item, null);
                    break;
                case TYPE_COMMENT_LIKE_UPDATE:
                    convertView = View.inflate(context, R.layout.comment_like_update_item, null);
                    break;
            }
            // The holder built here looks up the row's views once; keeping it as the tag lets
            // recycled rows skip inflation and lookups.
            updateItem = createUpdateItem(viewType, convertView);
            convertView.setOnClickListener(null);
            convertView.setTag(updateItem);
        } else {
            updateItem = (UpdateItem) convertView.getTag();
        }
        // Binding runs on every call because a recycled row still shows its previous entry; the
        // skin is applied after binding.
        updateItem.display(position, getItem(position), imageLoader, imageDisplayPolicy, hideSourceSite, hideDisplayTime);
        updateItem.updateSkins(imageLoader.skinMode());
        return convertView;
    }

    protected abstract UpdateItem createUpdateItem(int type, View view);

    public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
        this.imageDisplayPolicy = imageDisplayPolicy;
    }

    public void setHideSourceSite(boolean hideSourceSite) {
        this.hideSourceSite = hideSourceSite;
    }

    public void setHideDisplayTime(boolean hideDisplayTime) {
        this.hideDisplayTime = hideDisplayTime;
    }

    static public final class UpdatesData {
        private LinkedList<MobileUpdateEntry> updateEntries;
        /**
         * Stays null until it is set or until addAllFirst trims the list.
         */
        private Long maxActionTimeInMs;

        public UpdatesData() {
            this.updateEntries = new LinkedList<MobileUpdateEntry>();
        }

        private UpdatesData(LinkedList<MobileUpdateEntry> updateEntries, Long maxActionTimeInMs) {
            this.updateEntries = updateEntries;
            this.maxActionTimeInMs = maxActionTimeInMs;
        }

        /**
         * Example: with 15 entries held, adding 10 and retainNumFirst 20 gives 25, keeps the first
         * 20 (the oldest 5 at the tail are dropped) and stores the action time of the 20th entry.
         * With 25 or fewer the time is unchanged. When trimming, retainNumFirst must be at least
         * 1, or get(-1) throws.
         */
        public void addAllFirst(List<MobileUpdateEntry> list, int retainNumFirst) {
            updateEntries.addAll(0, list);
            if(updateEntries.size() > retainNumFirst) {
                // The subList view is copied into a new list so the kept entries no longer depend
                // on the old list.
                updateEntries = new LinkedList<MobileUpdateEntry>(updateEntries.subList(0, retainNumFirst));
                setMaxActionTimeInMs(updateEntries.get(updateEntries.size() - 1).getActionTime().getTime());
            }
        }

        /**
         * Returns the live list, so changes made by a caller show up in the adapter.
         */
        public List<MobileUpdateEntry> getUpdateEntries() {
            return updateEntries;
        }
        public void setUpdateEntries(LinkedList<MobileUpdateEntry> updateEntries) {
            this.updateEntries = updateEntries;
        }

        public Long getMaxActionTimeInMs() {
            return maxActionTimeInMs;
        }

        public void setMaxActionTimeInMs(Long maxActionTimeInMs) {
            this.maxActionTimeInMs = maxActionTimeInMs;
        }

        /**
         * Example: 35 entries give a copy of the first 20; 12 give all 12. The list is new but
         * holds the same entry objects, and the time bound is kept even when entries are cut off.
         */
        public UpdatesData toStoreData() {
            LinkedList<MobileUpdateEntry> storeUpdateEntries =
                    updateEntries.size() > 20 ? new LinkedList<MobileUpdateEntry>(updateEntries.subList(0, 20)) :
                        new LinkedList<MobileUpdateEntry>(updateEntries);
            return new UpdatesData(storeUpdateEntries, maxActionTimeInMs);
        }
    }
}
