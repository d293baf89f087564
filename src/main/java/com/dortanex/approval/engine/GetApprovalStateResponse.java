package com.dortanex.approval.engine;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * A response message containing the requested Approval request state, evaluations data, etc., or detailing
 * why the request could not be accepted (eg, unrecognised approvalId)
 */
@InContextOf( GetApprovalStateRequest.class )
public class GetApprovalStateResponse extends ServiceResponseEntry<GetApprovalStateResult, GetApprovalStatePreCondition> {
	/**
	 * The type arguments make GetApprovalStateResult the success content and
	 * GetApprovalStatePreCondition the precondition type.
	 */
	private static final long serialVersionUID = -641577868950698779L;
	
	@ContextuallySet
	public String approvalId;
	
	/**
	 * A null approvalId prints as "null", followed by the superclass text.
	 */
	@Override
	public String toString() {
		return "GetApprovalStateResponse approvalId=" + approvalId + super.toString();
	}
}
