// Stand-in for the e-mail gateway service's space entries (outside code that cannot be had): what must hold for a mail to be sent.
package com.dortanex.communication.email;

/**
 * The preconditions a {@link SendMailResponse} may name when the gateway refuses a request.
 */
public enum SendMailPreCondition {
	/** The request carries a message that can be sent. */
	ValidRequest
}
