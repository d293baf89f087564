/*
 * Response tied to a DetermineEvaluatorRequiredResponseTimeRequest through InContextOf. Its
 * generic arguments type the result as EvaluatorRequiredResponseTime and a failed check as
 * DetermineEvaluatorRequiredResponseTimePreCondition, and it adds no fields.
 */
package com.dortanex.approval.engine.scheduling;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

@InContextOf(DetermineEvaluatorRequiredResponseTimeRequest.class)
public class DetermineEvaluatorRequiredResponseTimeResponse extends ServiceResponseEntry<EvaluatorRequiredResponseTime, DetermineEvaluatorRequiredResponseTimePreCondition> {

	private static final long serialVersionUID = -6899588023747169215L;
	
	@Override
	public String toString() {
		return "DetermineEvaluatorRequiredResponseTimeResponse " + super.toString();
	}
}
