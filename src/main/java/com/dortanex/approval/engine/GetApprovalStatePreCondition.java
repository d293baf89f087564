/*
 * Single precondition for a state query: the approval request is known. toString gives its
 * description text.
 */
package com.dortanex.approval.engine;

public enum GetApprovalStatePreCondition {
	ApprovalRequestIsKnown("The Approval request is known");
	
	private final String description;
	
	private GetApprovalStatePreCondition(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return description;
	}
}
