// Stand-in for the e-mail gateway service (outside code that cannot be had): sends mail as .eml files into an outbox folder and receives the .eml files dropped into an inbox folder.
package com.dortanex.communication.email;

import com.dortanex.communication.FolderGateway;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;

import net.jini.core.entry.Entry;

/**
 * Writes the message of each {@link SendMailRequest} as it is into the outbox (mail/outbox by
 * default) and answers with the Message-ID header it holds, which replies name in In-Reply-To. Each
 * .eml file dropped into the inbox (mail/inbox) becomes a {@link MailReceived} for the configured
 * mailbox.
 */
public class MailGateway extends FolderGateway {

	public MailGateway() {
		super("mail", ".eml", new SendMailRequest());
	}

	@Override
	protected List<Entry> answer(Entry request) throws Exception {
		SendMailRequest sendMailRequest = (SendMailRequest) request;
		SendMailResponse sendMailResponse = Contextually.create(SendMailResponse.class, sendMailRequest);
		String messageId = sendMailRequest.message != null ? header(sendMailRequest.message, "Message-ID") : null;
		if (messageId == null) {
			sendMailResponse.refusedWith(SendMailPreCondition.ValidRequest);
			sendMailResponse.failureReason = "The request carries no message with a Message-ID.";
		} else {
			send(sendMailRequest.id + ".eml", sendMailRequest.message);
			sendMailResponse.succeededWith(new MailSent(messageId));
		}
		return Collections.singletonList(sendMailResponse);
	}

	/**
	 * A mail without In-Reply-To is received too: the e-mail proxy tells of it.
	 */
	@Override
	protected Entry received(byte[] file) throws MessagingException {
		MailReceived mailReceived = Contextually.create(MailReceived.class);
		mailReceived.mailbox = mailbox;
		mailReceived.inReplyTo = header(file, "In-Reply-To");
		mailReceived.message = file;
		return mailReceived;
	}

	@Parameter(required = true)
	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	private String mailbox;
}
