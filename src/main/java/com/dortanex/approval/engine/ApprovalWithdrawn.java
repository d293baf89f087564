package com.dortanex.approval.engine;

import java.io.Serializable;

/**
 * Success response content for an 
 * {@link WithdrawApprovalRequest withdraw-Approval-request}
 */
public class ApprovalWithdrawn implements Serializable {

	/**
	 * Carries no data. Its presence in a response alone signals a successful withdrawal.
	 */
	private static final long serialVersionUID = -6290619101945750649L;

}
