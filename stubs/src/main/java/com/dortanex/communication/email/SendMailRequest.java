// Stand-in for the e-mail gateway service's space entries (outside code that cannot be had): a request to send one mail.
package com.dortanex.communication.email;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import java.util.Calendar;

/**
 * Asks the mail gateway to send one message. The gateway answers with a {@link SendMailResponse}
 * created in the context of this request. Every field stays null until set, because a fresh
 * instance is a template in which null matches anything.
 */
public class SendMailRequest extends ServiceRequestEntry {
	private static final long serialVersionUID = -4518229350517761035L;

	/**
	 * The sender's own reference for the mail (the e-mail proxy uses its evaluation's id).
	 */
	public String messageId;

	/**
	 * The raw RFC 822 message, headers included. May be null when the sender failed to build it.
	 */
	public byte[] message;

	/**
	 * Whether a reply to this mail is expected.
	 */
	public Boolean expectReply;

	/**
	 * How long a reply is waited for.
	 */
	public Calendar waitForReplyUntil;

	/**
	 * How long sending is retried.
	 */
	public Calendar retryUntil;

	@Override
	public String toString() {
		return "SendMailRequest messageId=" + messageId +
				", message=" + (message != null ? message.length + " byte(s)" : "null") +
				", expectReply=" + expectReply +
				String.format(", waitForReplyUntil=%tc, retryUntil=%tc", waitForReplyUntil, retryUntil) +
				super.toString();
	}
}
