package com.dortanex.approval.engine.conclusion;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.Calendar;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The request to determine a conclusion for a particular {@link ApprovalRequest}. 
 *
 */
public class DetermineConclusionRequest extends ServiceRequestEntry {

    /**
     * Changing this value stops previously serialized requests from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The time at which the conclusion is required.
     */
    public Calendar requiredConclusionTime;

    /**
     * The evaluation history to process. 
     */
    @ContextuallySet(defaultProducer = CollectionInitialiser.class)
    public List<EvaluationEvent> evaluationHistory;

    /**
     * The approval request to determine a conclusion for. 
     */
    @Valid
    @NotNull
    public ApprovalRequest approvalRequest;

    /**
     * The organisation that this request must be processed for. 
     */
    @NotNull
    @ContextuallySet
    public String organisation;

    /**
     * Like organisation, routing must be non-null and is filled from context. It is left out of
     * toString.
     */
    @NotNull
    @ContextuallySet
    public String routing;

    /**
     * A null requiredConclusionTime prints as "null" under %tc. approvalRequest and routing are
     * not printed.
     */
    @Override
    public String toString() {
        return String.format(
                "DetermineConclusionRequest organisation=%s, requiredConclusionTime=%tc, evaluationHistory=%s",
                organisation, requiredConclusionTime, evaluationHistory) + super.toString();
    }
}
