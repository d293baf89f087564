/*
 * Three preconditions for a withdrawal: the request is valid, it is known, and it is still in
 * progress. toString returns the description.
 */
package com.dortanex.approval.engine;

public enum WithdrawApprovalPreCondition {
	ValidRequest("Request is valid"),
	KnownRequest("The request must be known"),
	RequestIsStillInProgress("The request must still be in progress");
	
	private final String description;
	
	private WithdrawApprovalPreCondition(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return description;
	}
}
