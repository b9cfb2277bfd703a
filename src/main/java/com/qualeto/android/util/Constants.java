/*
 * Static constants shared across the app: a request path, JSON property names, extra and
 * notification keys, size and timing values, and a Jackson type token. The class holds no state or
 * behaviour, and AppConstants extends it to add more values.
 */
package com.qualeto.android.util;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class Constants {
    public static final String URL_BATCH_LOAD_ARTICLE_CONTENT = "batch/item/contents/v4";
    
    public static final String JSON_NAME_ARTICLE_IMAGE_IDS = "imageIds";
    public static final String JSON_NAME_ARTICLE_IMAGE_URLS = "imageUrls";
    
    public static final String ARTICLE_CONTENT_ELEMENT_ID = "article";
    
    public static final String EXTRA_SCREEN_NAME = "screenName";
    public static final String EXTRA_NOTIFICATION_TYPE = "notificationType";
    public static final String EXTRA_SUBSCRIPTION_INFO = "mobileSubscriptionInfo";
    
    public static final String NOTIFICATION_NOTIFICATION = "";
    public static final String NOTIFICATION_FOLLOWED = "FOLLOWED";

    public static final String CURRENT_SKIN = "current_skin";
    
    public static final int CONTENT_MAX_LENGTH = 300;
    public static final double DIALOG_WIDTH_RATIO = 0.97;
    
    /**
     * 获取ReaderFragment中的至少可显示的文章正文的字号的约定值
     */
    public static final float ARTICLE_MIN_TEXT_SIZE_IN_SP = 15;
    
    /**
     * 文章item中配图的宽高比(高/宽)
     */
    public static final float READER_ITEM_IMAGE_HEIGHT_RATIO = 1.5f;

    public static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";
    public static final String META_QUALETO_CODE_VERSION = "QUALETO_CODE_VERSION";
    
    /**
     * The service's fully qualified class name is kept here as plain text, so it must be edited by
     * hand if that class is moved or renamed; the compiler won't catch a mismatch.
     */
    public static final String OFFLINE_DOWNLOAD_SERVICE_CLASS_NAME = "com.qualeto.android.service.OfflineDownloadService";
    /**
     * 双击的时间间隔(ms为单位)，在这个时间内两次点击，我们认为是双击
     */
    public static final int DOUBLE_CLICK_INTERVAL = 2000;

    /**
     * The anonymous subclass keeps the generic argument List<String> at runtime, which Jackson
     * reads to know the target is a list of strings; erasure would otherwise leave only List. The
     * token holds no state, so one shared instance is enough.
     */
    public static final TypeReference<List<String>> TYPE_REF_LIST_STRING = new TypeReference<List<String>>() {
    };
    
    public static final String DISCUSS_GROUP_CACHE_FOLDER = "discuss_group";
    
    public static final String ONE_SPACES = " ";
    public static final String TWO_SPACES = "  ";

    public static final int XLISTVIEW_ROTATE_ANIM_DURATION = 180;

    public static final String WEIXIN_APP_ID = "WEIXIN_APP_ID";

    public static final int POPUP_WINDOW_DELAY_DISMISS_IN_MS = 50;
}
