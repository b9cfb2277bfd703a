/*
 * Wraps a discussion group with summary figures: member, thread and comment counts, the most
 * recently replied thread, a list of latest members and a joined flag. Only joined can change
 * after construction, through setJoined. The flag can therefore be adjusted on an existing
 * instance without rebuilding the counts or lists.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileDiscussGroupInfo {
	private MobileDiscussGroup discussGroup;
	/**
	 * The counts here are long, while MobileDiscussThread stores its own comment count as int and
	 * widens it to long in its getter.
	 */
	private long numMembers;
	private long numThreads;
	private long numComments;
	private MobileDiscussThread lastRepliedThread;
	private boolean joined;
	private List<MobileUser> latestMembers;		
	
	MobileDiscussGroupInfo() {
		// for jackson
	}

	public MobileDiscussGroupInfo(MobileDiscussGroup discussGroup,
			long numMembers, long numThreads, long numComments,
			MobileDiscussThread lastRepliedThread, boolean joined, List<MobileUser> latestMembers) {
		this.discussGroup = discussGroup;
		this.numMembers = numMembers;
		this.numThreads = numThreads;
		this.numComments = numComments;
		this.lastRepliedThread = lastRepliedThread;
		this.joined = joined;
		this.latestMembers = latestMembers;
	}

	public MobileDiscussGroup getDiscussGroup() {
		return discussGroup;
	}

	public long getNumMembers() {
		return numMembers;
	}

	public long getNumThreads() {
		return numThreads;
	}

	public long getNumComments() {
		return numComments;
	}

	public MobileDiscussThread getLastRepliedThread() {
		return lastRepliedThread;
	}

	public boolean isJoined() {
		return joined;
	}

	/**
	 * This is the only mutator in the class; every other field stays as passed to the constructor.
	 */
	public void setJoined(boolean joined) {
		this.joined = joined;
	}

	public List<MobileUser> getLatestMembers() {
		return latestMembers;
	}

	@Override
	public String toString() {
		return "MobileDiscussGroupInfo [discussGroup=" + discussGroup
				+ ", numMembers=" + numMembers + ", numThreads=" + numThreads
				+ ", numComments=" + numComments + ", lastRepliedThread="
				+ lastRepliedThread + ", joined=" + joined + ", latestMembers=" + latestMembers + "]";
	}
}
