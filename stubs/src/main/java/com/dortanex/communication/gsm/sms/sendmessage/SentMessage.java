// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): the result of a short message sent.
package com.dortanex.communication.gsm.sms.sendmessage;

import java.io.Serializable;

/**
 * The result of a successful {@link SendMessageRequest}.
 */
public class SentMessage implements Serializable {
	private static final long serialVersionUID = 2417930660415207853L;

	/**
	 * Identifies the exchange the message started; reply and delivery events name it.
	 */
	private String messageExchangeId;

	public SentMessage() {
	}

	public SentMessage(String messageExchangeId) {
		this.messageExchangeId = messageExchangeId;
	}

	public String getMessageExchangeId() {
		return messageExchangeId;
	}

	@Override
	public String toString() {
		return "SentMessage messageExchangeId=" + messageExchangeId;
	}
}
