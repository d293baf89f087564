// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): the answer to a SendMessageRequest.
package com.dortanex.communication.gsm.sms.sendmessage;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * The response to a {@link SendMessageRequest}, carrying a {@link SentMessage} on success.
 */
@InContextOf( SendMessageRequest.class )
public class SendMessageResponse extends ServiceResponseEntry<SentMessage, SendMessagePreCondition> {
	private static final long serialVersionUID = -6627705416213938105L;

	@Override
	public String toString() {
		return "SendMessageResponse: " + super.toString();
	}
}
