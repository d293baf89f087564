// Stand-in for the e-mail gateway service's space entries (outside code that cannot be had): the answer to a SendMailRequest.
package com.dortanex.communication.email;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * The response to a {@link SendMailRequest}, carrying a {@link MailSent} on success. On a refusal
 * as on a failure the gateway also sets failureReason, which is what the e-mail proxy reads.
 */
@InContextOf( SendMailRequest.class )
public class SendMailResponse extends ServiceResponseEntry<MailSent, SendMailPreCondition> {
	private static final long serialVersionUID = 3202460867069316466L;

	@Override
	public String toString() {
		return "SendMailResponse: " + super.toString();
	}
}
