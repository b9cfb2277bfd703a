/*
 * Carries a snapshot of a user's activity and collection counts, plus a map from each connected
 * app to the user's name on it. Values go in only through the public constructor and come out
 * through getters. There are no setters, and toString renders every field, including the map.
 */
package com.qualeto.model.domain.mobile;

import java.util.Map;

public class MobileUserDetail {
	private long numLikeActivities;
	private long numComments;
	private long numFans;
	private long numFollowings;
	private long numCommentLikesByOthers;
	private long numLikedComments;
	private long numCollectionFolders;
	private long numPublicCollectionFolders;
	private long numCollectionItems;
	private long numPublicCollectionItems;
	
	/**
	 * Keyed by connected app. The constructor keeps the caller's map reference and getAppUserNames
	 * returns that same reference, so later changes to the map by its holder show through here.
	 */
	private Map<MobileSocialConnectApp, String> appUserNames;
	
	/**
	 * Leaves every count at zero and appUserNames null. It is package-private, so only code in
	 * this package can build such an empty instance.
	 */
	MobileUserDetail(){
		
	}
	
	/**
	 * Takes the ten counts in the same order as the fields, so swapping two long arguments still
	 * compiles but stores each value under the other's name. No value is checked, so negative
	 * counts and public counts above their totals are kept as given.
	 */
	public MobileUserDetail(long numLikeActivities,
			long numComments, 
			long numFans,
			long numFollowings, 
			long numCommentLikesByOthers,
			long numLikedComments,
			long numCollectionFolders,
			long numPublicCollectionFolders,
			long numCollectionItems,
			long numPublicCollectionItems,
			Map<MobileSocialConnectApp, String> appUserNames) {
		super();
		this.numLikeActivities = numLikeActivities;
		this.numComments = numComments;
		this.numFans = numFans;
		this.numFollowings = numFollowings;
		this.numCommentLikesByOthers = numCommentLikesByOthers;
		this.numLikedComments = numLikedComments;
		this.numCollectionFolders = numCollectionFolders;
		this.numPublicCollectionFolders = numPublicCollectionFolders;
		this.numCollectionItems = numCollectionItems;
		this.numPublicCollectionItems = numPublicCollectionItems;
		this.appUserNames = appUserNames;
	}

	public long getNumLikeActivities() {
		return numLikeActivities;
	}

	public long getNumComments() {
		return numComments;
	}

	public long getNumFans() {
		return numFans;
	}

	public long getNumFollowings() {
		return numFollowings;
	}

	public long getNumCommentLikesByOthers() {
		return numCommentLikesByOthers;
	}

	public long getNumLikedComments() {
		return numLikedComments;
	}

	public Map<MobileSocialConnectApp, String> getAppUserNames() {
		return appUserNames;
	}

	public long getNumCollectionFolders() {
		return numCollectionFolders;
	}

	public long getNumPublicCollectionFolders() {
		return numPublicCollectionFolders;
	}

	public long getNumCollectionItems() {
		return numCollectionItems;
	}

	public long getNumPublicCollectionItems() {
		return numPublicCollectionItems;
	}

	@Override
	public String toString() {
		return "MobileUserDetail [numLikeActivities=" + numLikeActivities
				+ ", numComments=" + numComments + ", numFans=" + numFans
				+ ", numFollowings=" + numFollowings
				+ ", numCommentLikesByOthers=" + numCommentLikesByOthers
				+ ", numLikedComments=" + numLikedComments
				+ ", numCollectionFolders=" + numCollectionFolders
				+ ", numPublicCollectionFolders=" + numPublicCollectionFolders
				+ ", numCollectionItems=" + numCollectionItems
				+ ", numPublicCollectionItems=" + numPublicCollectionItems
				+ ", appUserNames=" + appUserNames + "]";
	}
}
