// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): a reply has arrived.
package com.dortanex.communication.gsm.sms.event;

import com.dortanex.infrastructure.jini.space.EventEntry;

/**
 * A reply has arrived in a message exchange; fetch it with a GetReplyMessageRequest. Every field
 * stays null until set, because a fresh instance is a template in which null matches anything.
 */
public class MessageReplyReceivedEvent extends EventEntry {
	private static final long serialVersionUID = 3981160287716340419L;

	/**
	 * The exchange the reply belongs to. Must be set: a null value would match any exchange.
	 */
	public String messageExchangeId;

	@Override
	public String toString() {
		return "MessageReplyReceivedEvent messageExchangeId=" + messageExchangeId + super.toString();
	}
}
