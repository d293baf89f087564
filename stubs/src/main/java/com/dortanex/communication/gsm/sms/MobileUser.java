// Stand-in for the SMS gateway service's space entries (outside code that cannot be had): a mobile phone user.
package com.dortanex.communication.gsm.sms;

import java.io.Serializable;

/**
 * A sender or recipient of short messages.
 */
public class MobileUser implements Serializable {
	private static final long serialVersionUID = 4709385630946524218L;

	private String name;

	/**
	 * May be null when the number is not known.
	 */
	private String mobileNumber;

	public MobileUser() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	@Override
	public String toString() {
		return name + " <" + mobileNumber + ">";
	}
}
