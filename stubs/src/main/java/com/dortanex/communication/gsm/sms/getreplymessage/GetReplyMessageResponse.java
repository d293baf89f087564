// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): the answer to a GetReplyMessageRequest.
package com.dortanex.communication.gsm.sms.getreplymessage;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * The response to a {@link GetReplyMessageRequest}, carrying a {@link ReplyMessage} on success.
 * On a refusal as on a failure the gateway also sets failureReason, which is what the SMS proxy
 * reads.
 */
@InContextOf( GetReplyMessageRequest.class )
public class GetReplyMessageResponse extends ServiceResponseEntry<ReplyMessage, GetReplyMessagePreCondition> {
	private static final long serialVersionUID = 5528419437380977415L;

	@Override
	public String toString() {
		return "GetReplyMessageResponse: " + super.toString();
	}
}
