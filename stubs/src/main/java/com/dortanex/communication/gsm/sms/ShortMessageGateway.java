// Stand-in for the SMS gateway service (outside code that cannot be had): sends short messages as text files into an outbox folder and receives the replies dropped into an inbox folder.
package com.dortanex.communication.gsm.sms;

import com.dortanex.communication.FolderGateway;
import com.dortanex.communication.gsm.sms.event.MessageDeliveryFailedEvent;
import com.dortanex.communication.gsm.sms.event.MessageReplyReceivedEvent;
import com.dortanex.communication.gsm.sms.getreplymessage.GetReplyMessagePreCondition;
import com.dortanex.communication.gsm.sms.getreplymessage.GetReplyMessageRequest;
import com.dortanex.communication.gsm.sms.getreplymessage.GetReplyMessageResponse;
import com.dortanex.communication.gsm.sms.getreplymessage.ReplyMessage;
import com.dortanex.communication.gsm.sms.sendmessage.SendMessageRequest;
import com.dortanex.communication.gsm.sms.sendmessage.SendMessageResponse;
import com.dortanex.communication.gsm.sms.sendmessage.SentMessage;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.InternetHeaders;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each {@link SendMessageRequest} as a file of its own message exchange into the outbox
 * (sms/outbox by default): "From:", "To:" and "Exchange:" lines, a blank line, the text. A reply is
 * a file of the same form in the inbox (sms/inbox), whose "Exchange:" line names the exchange it
 * answers: it becomes a {@link MessageReplyReceivedEvent}, and its text the answer to the
 * {@link GetReplyMessageRequest} for that exchange. A recipient number that is missing or is not a
 * phone number fails the delivery with a {@link MessageDeliveryFailedEvent}.
 */
public class ShortMessageGateway extends FolderGateway {

	public ShortMessageGateway() {
		super("sms", ".txt", new SendMessageRequest(), new GetReplyMessageRequest());
	}

	@Override
	protected List<Entry> answer(Entry request) throws Exception {
		if (request instanceof GetReplyMessageRequest) {
			GetReplyMessageRequest getReplyMessageRequest = (GetReplyMessageRequest) request;
			GetReplyMessageResponse getReplyMessageResponse = Contextually.create(GetReplyMessageResponse.class, getReplyMessageRequest);
			String reply = replies.get(getReplyMessageRequest.messageExchangeId);
			if (reply != null) {
				getReplyMessageResponse.succeededWith(new ReplyMessage(reply));
			} else {
				getReplyMessageResponse.refusedWith(GetReplyMessagePreCondition.ValidRequest);
				getReplyMessageResponse.failureReason = "No reply was received in message exchange " + getReplyMessageRequest.messageExchangeId + ".";
			}
			return Collections.singletonList(getReplyMessageResponse);
		}
		SendMessageRequest sendMessageRequest = (SendMessageRequest) request;
		SendMessageResponse sendMessageResponse = Contextually.create(SendMessageResponse.class, sendMessageRequest);
		String messageExchangeId = UUID.randomUUID().toString();
		sendMessageResponse.succeededWith(new SentMessage(messageExchangeId));
		String number = sendMessageRequest.toMobileUser != null ? sendMessageRequest.toMobileUser.getMobileNumber() : null;
		if (number == null || !number.matches("\\+?[0-9]{3,15}")) {
			MessageDeliveryFailedEvent messageDeliveryFailedEvent = Contextually.create(MessageDeliveryFailedEvent.class, sendMessageRequest);
			messageDeliveryFailedEvent.messageExchangeId = messageExchangeId;
			messageDeliveryFailedEvent.failureReason = "The recipient's number " + number + " is not a phone number.";
			return Arrays.<Entry>asList(sendMessageResponse, messageDeliveryFailedEvent);
		}
		send(messageExchangeId + ".txt", ("From: " + sendMessageRequest.fromMobileUser + "\nTo: " + sendMessageRequest.toMobileUser
				+ "\nExchange: " + messageExchangeId + "\n\n" + sendMessageRequest.message + "\n").getBytes(StandardCharsets.UTF_8));
		return Collections.singletonList(sendMessageResponse);
	}

	/**
	 * The reply is kept before the event tells of it, so that the proxy's request for it finds it.
	 */
	@Override
	protected Entry received(byte[] file) throws Exception {
		InputStream in = new ByteArrayInputStream(file);
		String messageExchangeId = new InternetHeaders(in).getHeader("Exchange", null);
		if (messageExchangeId == null) {
			logger.warn("A reply without an Exchange line is ignored: " + new String(file, StandardCharsets.UTF_8));
			return null;
		}
		replies.put(messageExchangeId, new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		MessageReplyReceivedEvent messageReplyReceivedEvent = Contextually.create(MessageReplyReceivedEvent.class);
		messageReplyReceivedEvent.messageExchangeId = messageExchangeId;
		return messageReplyReceivedEvent;
	}

	private static final Logger logger = LoggerFactory.getLogger(ShortMessageGateway.class);

	/**
	 * The latest reply of each message exchange.
	 */
	private final Map<String, String> replies = new HashMap<String, String>();
}
