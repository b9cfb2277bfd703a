/*
 * Enumerates the supported social connect apps. Each constant carries a fixed link and display
 * name, set once by the private constructor. The fields are private and have only getters, so the
 * values do not change at runtime.
 */
package com.qualeto.model.domain.mobile;

public enum MobileSocialConnectApp {
    SINA("http://weibo.com/", "新浪微博"), QQ("http://t.qq.com/", "腾讯微博"), NETEASE(
            "http://t.163.com/", "网易微博"), SOHU("http://t.sohu.com/", "搜狐微博"), DOUBAN(
            "http://www.douban.com/", "豆瓣"), QQCONN("http://connect.qq.com/", "QQ互联");

    private String link;

    private String displayName;

    private MobileSocialConnectApp(String link, String displayName) {
        this.link = link;
        this.displayName = displayName;
    }

    public String getLink() {
        return link;
    }

    public String getDisplayName() {
        return displayName;
    }
}
