// Stand-in for the e-mail gateway service's space entries (outside code that cannot be had): the result of a mail sent.
package com.dortanex.communication.email;

import java.io.Serializable;

/**
 * The result of a successful {@link SendMailRequest}.
 */
public class MailSent implements Serializable {
	private static final long serialVersionUID = -2960383960524059612L;

	/**
	 * The Message-ID header of the mail as actually sent, angle brackets included. Replies name it
	 * in their In-Reply-To header.
	 */
	private String messageId;

	public MailSent() {
	}

	public MailSent(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageId() {
		return messageId;
	}

	@Override
	public String toString() {
		return "MailSent messageId=" + messageId;
	}
}
