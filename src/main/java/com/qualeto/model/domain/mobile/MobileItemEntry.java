/*
 * Wraps an item with the figures shown alongside it: like counts, comment counts, the website name
 * and whether the logged-in user liked it. likedByLoginUser and numUsersLikeIt both have setters,
 * but nothing here keeps them in step. A caller recording a like must set the flag and adjust the
 * count itself, for example raising 5 to 6 when the flag becomes true.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileItemEntry {
	private MobileItem item;
	private int numUsersLikeIt;
	/**
	 * Stored independently of numUsersLikeIt; no arithmetic in this class ties the two counts
	 * together.
	 */
	private int numUsersWithoutNameLikeIt;
	private int numUsersCommentIt;
	private int numWeiboCommentIt;
	private String websiteName;
	private boolean likedByLoginUser;
	
	/**
	 * Still filled by the constructor and printed by toString, but readable only through the
	 * protected getter.
	 */
	@Deprecated
	private List<String> thumbnailUrls;
	
	private List<String> obBigImageIds;
	
	MobileItemEntry() {
		// empty
	}
	
	public MobileItemEntry(MobileItem item, int numUsersLikeIt,
			int numUsersWithoutNameLikeIt, int numUsersCommentIt, int numWeiboCommentIt, 
			String websiteName, boolean likedByLoginUser, List<String> thumbnailUrls, List<String> obBigImageIds) {
		this.item = item;
		this.numUsersLikeIt = numUsersLikeIt;
		this.numUsersWithoutNameLikeIt = numUsersWithoutNameLikeIt;
		this.numUsersCommentIt = numUsersCommentIt;
		this.numWeiboCommentIt = numWeiboCommentIt;
		this.websiteName = websiteName;
		this.likedByLoginUser = likedByLoginUser;
		this.thumbnailUrls = thumbnailUrls;
		this.obBigImageIds = obBigImageIds;
	}
	
	public MobileItem getItem() {
		return item;
	}

	public int getNumUsersLikeIt() {
		return numUsersLikeIt;
	}
	
	public int getNumUsersWithoutNameLikeIt() {
		return numUsersWithoutNameLikeIt;
	}

	public int getNumUsersCommentIt() {
		return numUsersCommentIt;
	}
	
	public int getNumWeiboCommentIt() {
	    return numWeiboCommentIt;
	}

	public String getWebsiteName() {
		return websiteName;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}

	/**
	 * Changes only the flag; numUsersLikeIt is left as it was, so a matching count change needs
	 * setNumUsersLikeIt.
	 */
	public void setLikedByLoginUser(boolean likedByLoginUser) {
		this.likedByLoginUser = likedByLoginUser;
	}

	public void setNumUsersLikeIt(int numUsersLikeIt) {
		this.numUsersLikeIt = numUsersLikeIt;
	}
	
	/**
	 * Unlike the other getters this one is protected, so only this package and subclasses can read
	 * the deprecated URL list.
	 */
	protected List<String> getThumbnailUrls() {
		return thumbnailUrls;
	}
	
	public List<String> getObBigImageIds() {
		return obBigImageIds;
	}

	@Override
	public String toString() {
		return "MobileItemEntry [item=" + item + ", numUsersLikeIt="
				+ numUsersLikeIt + ", numUsersWithoutNameLikeIt="
				+ numUsersWithoutNameLikeIt + ", numUsersCommentIt="
				+ numUsersCommentIt + ", numWeiboCommentIt=" + numWeiboCommentIt
				+ ", websiteName=" + websiteName + ", likedByLoginUser="
				+ likedByLoginUser + ", thumbnailUrls=" + thumbnailUrls
				+ ", obBigImageIds=" + obBigImageIds + "]";
	}
}
