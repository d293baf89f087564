// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): a request for the reply in a message exchange.
package com.dortanex.communication.gsm.sms.getreplymessage;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

/**
 * Asks the SMS gateway for the reply received in a message exchange. The gateway answers with a
 * {@link GetReplyMessageResponse} created in the context of this request. Every field stays null
 * until set, because a fresh instance is a template in which null matches anything.
 */
public class GetReplyMessageRequest extends ServiceRequestEntry {
	private static final long serialVersionUID = -1183530470620339263L;

	public String messageExchangeId;

	@Override
	public String toString() {
		return "GetReplyMessageRequest messageExchangeId=" + messageExchangeId + super.toString();
	}
}
