/*
 * Pairs an item with the name of the folder it is collected in; both values are fixed at
 * construction and only read afterward.
 */
package com.qualeto.model.domain.mobile;

public class MobileCollection {
    private String folderName;
    private MobileItem mobileItem;

    /**
     * The package-private no-argument constructor leaves both fields null.
     */
    MobileCollection() {
    }

    public MobileCollection(String folderName, MobileItem mobileItem) {
        this.folderName = folderName;
        this.mobileItem = mobileItem;
    }

    public String getFolderName() {
        return folderName;
    }

    public MobileItem getMobileItem() {
        return mobileItem;
    }

    @Override
    public String toString() {
        return "MobileCollection ["
                + "folderName=" + folderName + ", "
                + "mobileItem=" + mobileItem + "]";
    }
}
