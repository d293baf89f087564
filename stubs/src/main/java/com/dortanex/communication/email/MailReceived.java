// Stand-in for the e-mail gateway service's space entries (outside code that cannot be had): an incoming mail.
package com.dortanex.communication.email;

import com.dortanex.infrastructure.jini.space.EventEntry;

/**
 * A mail has arrived in a mailbox. Every field stays null until set, because a fresh instance is a
 * template in which null matches anything.
 */
public class MailReceived extends EventEntry {
	private static final long serialVersionUID = 6143650813792380291L;

	/**
	 * The mailbox the mail was delivered to.
	 */
	public String mailbox;

	/**
	 * The mail's In-Reply-To header, angle brackets included; null when it has none.
	 */
	public String inReplyTo;

	/**
	 * The raw RFC 822 message, headers included.
	 */
	public byte[] message;

	@Override
	public String toString() {
		return "MailReceived mailbox=" + mailbox + ", inReplyTo=" + inReplyTo +
				", message=" + (message != null ? message.length + " byte(s)" : "null") +
				super.toString();
	}
}
