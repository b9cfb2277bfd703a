/*
 * Holds an article's id, title, like and comment counters and three display flags, and passes them
 * between Android components as a Parcelable. Instances are built from a MobileItem or a
 * MobileItemEntry, and setters let callers update the counters and flags afterwards. writeToParcel
 * and CREATOR must keep the same field order, with booleans carried as ints. equals and hashCode
 * cover all eight fields.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;

import org.apache.commons.lang.BooleanUtils;

public class ArticleInfo implements Parcelable {
	
	/**
	 * Reads fields in the order writeToParcel writes them: two strings, three longs, then three
	 * ints turned back into booleans by BooleanUtils, where 0 gives false and any other value
	 * gives true.
	 */
	public static final Parcelable.Creator<ArticleInfo> CREATOR = new Creator<ArticleInfo>() {

		@Override
		public ArticleInfo[] newArray(int size) {
			return new ArticleInfo[size];
		}
		
		@Override
		public ArticleInfo createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads line up with the private
			// constructor's parameters; swapping any two reads here would shift every later field.
			return new ArticleInfo(in.readString(),
					in.readString(),
					in.readLong(),
					in.readLong(),
					in.readLong(),
					BooleanUtils.toBoolean(in.readInt()),
					BooleanUtils.toBoolean(in.readInt()),
					BooleanUtils.toBoolean(in.readInt())
					);
		}
	};
	
	private String itemId;
    private String title;
    private long numUsersLikeIt;
    private long numUsersCommentIt;
    private long numWeiboCommentIt;
    private boolean likedByLoginUser;
    private boolean hideSourceSite;
    private boolean hideDisplayTime;
    
    /**
     * Leaves both strings null, all counts at zero and all flags false.
     */
    ArticleInfo() {
    }
    
    public ArticleInfo(String itemId, String title) {
		this.itemId = itemId;
		this.title = title;
	}
    
	/**
	 * Private, so within this class only CREATOR uses it, to rebuild every field from a parcel.
	 */
	private ArticleInfo(String itemId, String title,
			long numUsersLikeIt, long numUsersCommentIt, long numWeiboCommentIt, boolean likedByLoginUser,
			boolean hideSourceSite, boolean hideDisplayTime) {
		this(itemId, title);
		this.numUsersLikeIt = numUsersLikeIt;
		this.numUsersCommentIt = numUsersCommentIt;
		this.numWeiboCommentIt = numWeiboCommentIt;
		this.likedByLoginUser = likedByLoginUser;
		this.hideSourceSite = hideSourceSite;
		this.hideDisplayTime = hideDisplayTime;
	}

	/**
	 * The item's metadata becomes the title; counters and flags keep their defaults.
	 */
	public ArticleInfo(MobileItem item) {
		this(item.getId(), item.getMetadata());
	}
    
    /**
     * Copies the three counters and the liked flag from the entry; hideSourceSite and
     * hideDisplayTime stay false.
     */
    public ArticleInfo(MobileItemEntry updateEntry) {
    	this(updateEntry.getItem());
    	this.numUsersLikeIt = updateEntry.getNumUsersLikeIt();
    	this.numUsersCommentIt = updateEntry.getNumUsersCommentIt();
    	this.numWeiboCommentIt = updateEntry.getNumWeiboCommentIt();
    	this.likedByLoginUser = updateEntry.isLikedByLoginUser();
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}
	
	public long getNumUsersLikeIt() {
		return numUsersLikeIt;
	}

	public void setNumUsersLikeIt(long numUsersLikeIt) {
		this.numUsersLikeIt = numUsersLikeIt;
	}

	public long getNumUsersCommentIt() {
		return numUsersCommentIt;
	}
	
	public void setNumUsersCommentIt(long numUsersCommentIt) {
		this.numUsersCommentIt = numUsersCommentIt;
	}

	public long getNumWeiboCommentIt() {
		return numWeiboCommentIt;
	}
	
	public void setNumWeiboCommentIt(long numWeiboCommentIt) {
		this.numWeiboCommentIt = numWeiboCommentIt;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}
	
	public void setLikedByLoginUser(boolean likedByLoginUser) {
		this.likedByLoginUser = likedByLoginUser;
	}
	
	/**
	 * Adds user comments and Weibo comments, so 4 and 6 give 10.
	 */
	public long getNumComments() {
		return numUsersCommentIt + numWeiboCommentIt;
	}
	
	public boolean isHideSourceSite() {
		return hideSourceSite;
	}

	public void setHideSourceSite(boolean hideSourceSite) {
		this.hideSourceSite = hideSourceSite;
	}

	public boolean isHideDisplayTime() {
		return hideDisplayTime;
	}

	public void setHideDisplayTime(boolean hideDisplayTime) {
		this.hideDisplayTime = hideDisplayTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order is the parcel format and must match the read order in CREATOR.
		out.writeString(itemId);
		out.writeString(title);
		out.writeLong(numUsersLikeIt);
		out.writeLong(numUsersCommentIt);
		out.writeLong(numWeiboCommentIt);
		// Booleans go out as 1 or 0 through BooleanUtils.toInteger.
		out.writeInt(BooleanUtils.toInteger(likedByLoginUser));
		out.writeInt(BooleanUtils.toInteger(hideSourceSite));
		out.writeInt(BooleanUtils.toInteger(hideDisplayTime));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Booleans hash to 1231 or 1237, and longs fold their high and low 32 bits together by
		// XOR, the same values Boolean.hashCode and Long.hashCode give.
		result = prime * result + (hideDisplayTime ? 1231 : 1237);
		result = prime * result + (hideSourceSite ? 1231 : 1237);
		// A null string adds 0 to the hash.
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result + ((likedByLoginUser) ? 1231 : 1237);
		result = prime * result
				+ (int) (numUsersCommentIt ^ (numUsersCommentIt >>> 32));
		result = prime * result
				+ (int) (numUsersLikeIt ^ (numUsersLikeIt >>> 32));
		result = prime * result
				+ (int) (numWeiboCommentIt ^ (numWeiboCommentIt >>> 32));
		result = prime * result + ((title != null) ? title.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class comparison, so a subclass instance can compare
		// equal.
		if (!(obj instanceof ArticleInfo))
			return false;
		ArticleInfo other = (ArticleInfo) obj;
		if (hideDisplayTime != other.hideDisplayTime)
			return false;
		if (hideSourceSite != other.hideSourceSite)
			return false;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (likedByLoginUser != other.likedByLoginUser)
			return false;
		if (numUsersCommentIt != other.numUsersCommentIt)
			return false;
		if (numUsersLikeIt != other.numUsersLikeIt)
			return false;
		if (numWeiboCommentIt != other.numWeiboCommentIt)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ArticleInfo [itemId=" + itemId + ", title=" + title
				+ ", numUsersLikeIt=" + numUsersLikeIt + ", numUsersCommentIt="
				+ numUsersCommentIt + ", numWeiboCommentIt="
				+ numWeiboCommentIt + ", likedByLoginUser=" + likedByLoginUser
				+ ", hideSourceSite=" + hideSourceSite + ", hideDisplayTime="
				+ hideDisplayTime + "]";
	}
    
}
