// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): what must hold for a short message to be sent.
package com.dortanex.communication.gsm.sms.sendmessage;

/**
 * The preconditions a {@link SendMessageResponse} may name when the gateway refuses a request.
 */
public enum SendMessagePreCondition {
	/** The request names a recipient number and carries a message. */
	ValidRequest
}
