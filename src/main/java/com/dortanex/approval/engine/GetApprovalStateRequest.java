package com.dortanex.approval.engine;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

/**
 * A message requesting the current state, evaluation history etc, of the identified 
 * {@link ApprovalRequest approval request}
 */
public class GetApprovalStateRequest extends ServiceRequestEntry { 
	private static final long serialVersionUID = 5158308839751160839L;
	/**
	 * Identifies the approval request to report on. Nothing here requires it to be non-null.
	 */
	public String approvalId;
	
	@Override
	public String toString() {
		return "GetApprovalStateRequest approvalId=" + approvalId + super.toString();
	}
}
