package com.dortanex.approval.engine.scheduling;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.Calendar;
import java.util.List;

import javax.validation.constraints.NotNull;

public class DetermineEvaluatorRequiredResponseTimeRequest extends ServiceRequestEntry {
	
	private static final long serialVersionUID = 1L;

	// The time by which the evaluation must be completed.
	public Calendar requiredConclusionTime;
	
	// The organisation that the approval provider is providing approvals for.
    @NotNull
	@ContextuallySet
    public String organisation;
    
	// The evaluation history of the request.
	@ContextuallySet(
		producer = CollectionInitialiser.class
	)
    public List<EvaluationEvent> evaluationHistory;
	
	/**
	 * Must be non-null. It is contextually set in the same way as organisation.
	 */
	@NotNull
	@ContextuallySet
	public String routing;
	
	// The full model information about the evaluator that needs to resolve the deadline for responding.
	@NotNull
	public EvaluatorInfo evaluator;
	
	@Override
	public String toString() {
		// %tc prints "null" when requiredConclusionTime is unset. This field may be null because
		// it carries no @NotNull.
		return String.format(
			"DetermineEvaluatorRequiredResponseTimeRequest evaluator=%s, organisation=%s, routing=%s, requiredConclusionTime=%tc",
			evaluator,
			organisation,
			routing,
			requiredConclusionTime
		) + super.toString();
	}
}
