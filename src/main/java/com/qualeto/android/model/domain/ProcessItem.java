/*
 * Immutable pair of a channel id and a name that can travel in Intents and Bundles as a Parcelable
 * and compares by value. writeToParcel and CREATOR must keep the same field order, and equals and
 * hashCode both treat a null field as equal only to null.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessItem implements Parcelable {

	public static final Creator<ProcessItem> CREATOR = new Creator<ProcessItem>() {

		@Override
		public ProcessItem createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readString gives the channel id
			// and the second the name, in the order writeToParcel writes them.
			return new ProcessItem(source.readString(), source.readString());
		}

		@Override
		public ProcessItem[] newArray(int size) {
			return new ProcessItem[size];
		}
	};

	private final String channelId;
	private final String name;

	public ProcessItem(String channelId, String name) {
		this.channelId = channelId;
		this.name = name;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(channelId);
		dest.writeString(name);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields count as 0; e.g. with both fields null the result is 31 * (31 * 1 + 0) + 0 =
		// 961.
		result = prime * result + ((channelId == null) ? 0 : channelId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof rather than a class check, so a subclass instance can compare equal; this
		// also returns false for null.
		if (!(obj instanceof ProcessItem))
			return false;
		ProcessItem other = (ProcessItem) obj;
		if (channelId == null) {
			if (other.channelId != null)
				return false;
		} else if (!channelId.equals(other.channelId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ProcessItem [channelId=" + channelId + ", name=" + name + "]";
	}
}
