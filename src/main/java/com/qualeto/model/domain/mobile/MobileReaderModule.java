/*
 * Holds a list of reader entries plus a paging mark, and works out which list positions use the
 * multi-image layout. append and update merge or replace the content from another module, then
 * call updateModule, which rebuilds viewPositionToType from scratch. The constructors do not call
 * it, so the map stays empty until one of those runs. The class annotation keeps the map out of
 * JSON, so after deserialization it stays empty until updateModule runs.
 */
package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties("viewPositionToType")
public class MobileReaderModule {

    public static final int TYPE_ARTICLE_ITEM = 0;
    
    public static final int TYPE_ARTICLE_IMGAES_ITEM = 1;
    
    public static final int NUM_IMAGES_THRESHOLD = 3;
    
    private List<MobileReaderItemEntry> itemInfos;
    
    private Map<Integer,Integer> viewPositionToType;

    /**
     * A value of -1 means there is no further page, which is what hasNext tests.
     */
    private long nextPageMark;

    public MobileReaderModule() {
        itemInfos = new ArrayList<MobileReaderItemEntry>();
        viewPositionToType = new HashMap<Integer, Integer>();
    }

    public MobileReaderModule(List<MobileReaderItemEntry> itemEntries,
            long nextPageMark) {
        this.itemInfos = itemEntries;
        this.nextPageMark = nextPageMark;
        viewPositionToType = new HashMap<Integer, Integer>();
    }

    public List<MobileReaderItemEntry> getItemEntries() {
        return itemInfos;
    }

    /**
     * Appends the other module's entries to this list in place, takes its nextPageMark, then
     * recomputes the layout over the whole combined list.
     */
    public void append(MobileReaderModule module) {
        this.itemInfos.addAll(module.getItemEntries());
        this.nextPageMark = module.getNextPageMark();
        updateModule();
    }

    public long getNextPageMark() {
        return nextPageMark;
    }

    public boolean hasNext() {
        return nextPageMark != -1;
    }
    
    /**
     * Takes the other module's list reference instead of copying it, so both modules then share
     * one list.
     */
    public void update(MobileReaderModule module) {
        this.itemInfos = module.itemInfos;
        this.nextPageMark = module.nextPageMark;
        updateModule();
    }

    public Map<Integer, Integer> getViewPositionToType() {
        return viewPositionToType;
    }
    
    // 每隔 6 个位置尝试展示一个多图 item，不满足时顺延到下一个多图 item
    public void updateModule() {
        viewPositionToType.clear();
        // Counting starts at position 0, so index 0 is never marked as an image item and the first
        // six-step check falls on index 6. Every entry's obBigImageIds must be non-null.
        int lastImagesItemPos = 0;
        boolean imageMode = false;
        for(int i = 0; i < itemInfos.size(); i++) {
            if( imageMode && itemInfos.get(i).getObBigImageIds().size() >= NUM_IMAGES_THRESHOLD) {
                viewPositionToType.put(i, TYPE_ARTICLE_IMGAES_ITEM);
                lastImagesItemPos = i;
                imageMode = false;
            } else if(i - lastImagesItemPos == 6) {
                if(itemInfos.get(i).getObBigImageIds().size() >= NUM_IMAGES_THRESHOLD) {
                    viewPositionToType.put(i, TYPE_ARTICLE_IMGAES_ITEM);
                    lastImagesItemPos = i;
                    imageMode = false;
                } else {
                    viewPositionToType.put(i, TYPE_ARTICLE_ITEM);
                    imageMode = true;
                }
            } else {
                viewPositionToType.put(i, TYPE_ARTICLE_ITEM);
            }
        }
    }
}
