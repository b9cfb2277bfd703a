/*
 * Bundles a MobileUser with a like count and whether the login user follows them. There are no
 * setters, so the values are fixed after construction. Jackson fills the fields through the
 * package-private no-argument constructor.
 */
package com.qualeto.model.domain.mobile;

public class MobileTopUserInfo {

    private MobileUser user;

    private long likedCount;

    private boolean followedByLoginUser;

    @SuppressWarnings("unused")
    MobileTopUserInfo() {
        // for Jackson deserialize
    }

    public MobileTopUserInfo(MobileUser user, long likedCount,
            boolean followedByLoginUser) {
        this.user = user;
        this.likedCount = likedCount;
        this.followedByLoginUser = followedByLoginUser;
    }

    public MobileUser getUser() {
        return user;
    }

    public long getLikedCount() {
        return likedCount;
    }

    public boolean isFollowedByLoginUser() {
        return followedByLoginUser;
    }

    @Override
    public String toString() {
        return "MobileTopUserInfo [user=" + user + ", likedCount="
                + likedCount +  ", followedByLoginUser="
                + followedByLoginUser + "]";
    }
}
