/*
 * Process entry for an EvaluationRequest. It holds the approval request id, lists of communication
 * channel URIs and evaluation events, and the required organisation and routing. The two lists and
 * the two strings are filled from the creation context, the lists through CollectionInitialiser.
 */
package com.dortanex.approval.engine.impl.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.net.URI;
import java.util.List;

import javax.validation.constraints.NotNull;

@InContextOf (EvaluationRequest.class)
public class LiaisonProcess extends ProcessEntry<EvaluationRequest>
{
    private static final long serialVersionUID = 3730358606543785397L;

    public String approvalRequestId;

    @ContextuallySet(producer = CollectionInitialiser.class)
    public List<URI> communicationChannels;

    @ContextuallySet(producer = CollectionInitialiser.class)
    public List<EvaluationEvent> evaluationEvents;

    @ContextuallySet
    @NotNull
    public String organisation;

    @ContextuallySet
    @NotNull
    public String routing;

    // A boxed Integer, so it stays null until set, rather than defaulting to zero as an int would.
    public Integer numberOfRetries;

}
