// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): what must hold for a reply to be fetched.
package com.dortanex.communication.gsm.sms.getreplymessage;

/**
 * The preconditions a {@link GetReplyMessageResponse} may name when the gateway refuses a request.
 */
public enum GetReplyMessagePreCondition {
	/** The request names a message exchange that has a reply. */
	ValidRequest
}
