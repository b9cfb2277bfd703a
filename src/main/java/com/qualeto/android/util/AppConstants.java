/*
 * String keys and numeric sizes used by the app, declared as static final fields with no state or
 * methods. Because the class extends Constants, every constant declared there can also be read
 * through AppConstants.
 */
package com.qualeto.android.util;

public class AppConstants extends Constants {
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EXTAR_THREAD_ID = "threadId";
    public static final String EXTRA_SKIP_COVER = "skipCover";
    
    public static final String META_QUALETO_ID = "QUALETO_ID";
    public static final String META_QUALETO_AUTO_APP_ID = "QUALETO_AUTO_APP_ID";
    
    public static final String META_QUALETO_HIDE_SOURCE_SITE = "QUALETO_HIDE_SOURCE_SITE";
    public static final String META_QUALETO_HIDE_DISPLAY_TIME = "QUALETO_HIDE_DISPLAY_TIME";

    public static final String FILED_THREAD_INFOS = "threadInfos";
    public static final String FILED_PAGE_COUNT = "pageCount";
    public static final String FILED_PAGE_NUM = "pageNum";
    
    public static final float DISCUSS_THREAD_IMAGE_ASPECT_RATIO = 1.75f;
    public static final int ARTICLE_ITEM_IMAGE_WIDTH = 466;
    public static final int IMAGE_TEMPPLATE_HEIGHT = 315;
}
