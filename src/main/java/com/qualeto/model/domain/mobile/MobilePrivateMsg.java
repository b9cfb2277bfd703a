/*
 * Holds one private message between two mobile users, either set once through the full constructor
 * or filled by Jackson through the no-argument one, and read back through getters; getId fulfils
 * IdModel.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobilePrivateMsg implements IdModel {
	private String id;
	private MobileUser sender;
	private MobileUser receiver;
	private String content;
	private boolean read;
	private Date creationTime;

	/**
	 * Package-private, so code outside this package can build a message only through the full
	 * constructor.
	 */
	MobilePrivateMsg() {
		// for Jackson deserialize
	}

	public MobilePrivateMsg(String id, MobileUser sender, MobileUser receiver,
			String content, boolean read, Date creationTime) {
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.content = content;
		this.read = read;
		this.creationTime = creationTime;
	}

	@Override
	public String getId() {
		return id;
	}

	public MobileUser getSender() {
		return sender;
	}

	public MobileUser getReceiver() {
		return receiver;
	}

	public String getContent() {
		return content;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		// Sender and receiver are printed through MobileUser.toString, so each user's full field
		// list appears inline.
		return "MobilePrivateMsg [id=" + id + ", sender=" + sender
				+ ", receiver=" + receiver + ", content=" + content
				+ ", read=" + read + ", creationTime=" + creationTime + "]";
	}
}
