// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): a message could not be delivered.
package com.dortanex.communication.gsm.sms.event;

import com.dortanex.infrastructure.jini.space.EventEntry;

/**
 * A message of an exchange could not be delivered. Every field stays null until set, because a
 * fresh instance is a template in which null matches anything.
 */
public class MessageDeliveryFailedEvent extends EventEntry {
	private static final long serialVersionUID = -5290811624400170394L;

	public String messageExchangeId;

	public String failureReason;

	@Override
	public String toString() {
		return "MessageDeliveryFailedEvent messageExchangeId=" + messageExchangeId +
				", failureReason=" + failureReason + super.toString();
	}
}
