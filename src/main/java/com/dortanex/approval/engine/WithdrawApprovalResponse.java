package com.dortanex.approval.engine;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * The response message for a WithdrawApprovalRequest message, carrying an {@link ApprovalWithdrawn} object
 * on success.
 */
@InContextOf( WithdrawApprovalRequest.class )
public class WithdrawApprovalResponse extends ServiceResponseEntry<ApprovalWithdrawn, WithdrawApprovalPreCondition> {
	
	
	/**
	 * The type arguments make ApprovalWithdrawn the success content and
	 * WithdrawApprovalPreCondition the precondition type.
	 */
	private static final long serialVersionUID = 3489682477303281156L;

	@ContextuallySet
	public String approvalId;
	
	/**
	 * Prints only the superclass text. approvalId is not included.
	 */
	@Override
	public String toString() {
		return "WithdrawApprovalResponse: " + super.toString();
	}
}
