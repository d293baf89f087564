// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): a reply received.
package com.dortanex.communication.gsm.sms.getreplymessage;

import java.io.Serializable;

/**
 * The result of a successful {@link GetReplyMessageRequest}.
 */
public class ReplyMessage implements Serializable {
	private static final long serialVersionUID = -8795215026480335147L;

	/**
	 * The text of the reply.
	 */
	private String reply;

	public ReplyMessage() {
	}

	public ReplyMessage(String reply) {
		this.reply = reply;
	}

	public String getReply() {
		return reply;
	}

	@Override
	public String toString() {
		return "ReplyMessage reply=" + reply;
	}
}
