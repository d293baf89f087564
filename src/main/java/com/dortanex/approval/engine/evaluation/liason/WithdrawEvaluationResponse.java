/*
 * Response tied to a WithdrawEvaluationRequest through InContextOf. Its generic arguments type a
 * successful result as EvaluationWithdrawn and a failed precondition as
 * WithdrawEvaluationPreCondition, and it adds the required unassignment of the evaluator.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluatorUnassigned;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

import javax.validation.constraints.NotNull;

@InContextOf(WithdrawEvaluationRequest.class)
public class WithdrawEvaluationResponse extends ServiceResponseEntry<EvaluationWithdrawn, WithdrawEvaluationPreCondition> {
	
	private static final long serialVersionUID = -2848436207216790833L;
	
	// The unassignment of the evaluator that will no longer handle this request.
	@NotNull
	public EvaluatorUnassigned evaluatorUnassigned;
	
	@Override
	public String toString() {
		// The evaluatorUnassigned field is left out, so the text is the fixed prefix followed only
		// by the base class description.
		return "WithdrawEvaluationResponse: " + super.toString();
	}
}
