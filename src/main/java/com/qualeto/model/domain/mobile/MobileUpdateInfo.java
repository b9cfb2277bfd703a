/*
 * Deprecated pair of one MobileUpdate and one MobileArticle, set only by the constructor or by
 * Jackson. Because MobileUpdate carries type info, the update field deserializes to its concrete
 * subclass.
 */
package com.qualeto.model.domain.mobile;

@Deprecated
public class MobileUpdateInfo {

    private MobileUpdate update;

    private MobileArticle article;

    @SuppressWarnings("unused")
    MobileUpdateInfo() {
        // for Jackson deserialize
    }

    public MobileUpdateInfo(MobileUpdate update, MobileArticle article) {
        this.update = update;
        this.article = article;
    }

    public MobileUpdate getUpdate() {
        return update;
    }

    public MobileArticle getArticle() {
        return article;
    }

    @Override
    public String toString() {
        return "MobileUpdateInfo [update=" + update + ", article=" + article
                + "]";
    }
}
