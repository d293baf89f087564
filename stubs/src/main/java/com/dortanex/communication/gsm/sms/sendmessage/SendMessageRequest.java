// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): a request to send one short message.
package com.dortanex.communication.gsm.sms.sendmessage;

import com.dortanex.communication.gsm.sms.MobileUser;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import java.util.Calendar;

/**
 * Asks the SMS gateway to send one short message. The gateway answers with a
 * {@link SendMessageResponse} created in the context of this request. Every field stays null until
 * set, because a fresh instance is a template in which null matches anything.
 */
public class SendMessageRequest extends ServiceRequestEntry {
	private static final long serialVersionUID = 8573014412937726650L;

	public MobileUser fromMobileUser;

	public MobileUser toMobileUser;

	/**
	 * The text to send.
	 */
	public String message;

	/**
	 * Whether a reply to this message is expected.
	 */
	public Boolean replyExpected;

	/**
	 * After this time the message is no longer worth sending.
	 */
	public Calendar relevantUntil;

	@Override
	public String toString() {
		return "SendMessageRequest fromMobileUser=" + fromMobileUser + ", toMobileUser=" + toMobileUser +
				", message=" + message + ", replyExpected=" + replyExpected +
				String.format(", relevantUntil=%tc", relevantUntil) + super.toString();
	}
}
