/*
 * Response entry answering an ApprovalRequest, as @InContextOf names. ServiceResponseEntry is
 * typed to carry an ApprovalResult on success, with ApprovalPreCondition as the precondition type.
 */
package com.dortanex.approval.engine;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * Response to an {@link ApprovalRequest}, carrying an {@link ApprovalResult}
 */
@InContextOf( ApprovalRequest.class )
public class ApprovalResponse extends ServiceResponseEntry<ApprovalResult, ApprovalPreCondition> {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String toString() {
		return "ApprovalResponse " + super.toString();
	}
}
