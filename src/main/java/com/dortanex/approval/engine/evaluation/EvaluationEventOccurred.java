package com.dortanex.approval.engine.evaluation;

import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;

import javax.validation.constraints.NotNull;

/**
 * The event that records that a particular {@link com.dortanex.approval.engine.evaluation.EvaluationEvent} has occurred.
 */
public class EvaluationEventOccurred extends EventEntry {

    private static final long serialVersionUID = -5710793922876198856L;

    /**
     * The {@link com.dortanex.approval.engine.evaluation.EvaluationEvent} that has occurred and needs to be recorded.
     */
    @NotNull
    public EvaluationEvent evaluationEvent;

    /**
     * The organisation that this evaluation event has been recorded about.
     */
    @ContextuallySet
    @NotNull
    public String organisation;

    /**
     * Must be non-null, like organisation, and is supplied from context.
     */
    @ContextuallySet
    @NotNull
    public String routing;
}
