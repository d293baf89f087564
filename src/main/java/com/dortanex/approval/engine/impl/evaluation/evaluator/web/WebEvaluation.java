/*
 * Process entry for an EvaluateRequest, created in that request's context, whose only own field is
 * the evaluation request id, which must not be null.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.web;

import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.util.creation.contextual.InContextOf;

import javax.validation.constraints.NotNull;

@InContextOf (EvaluateRequest.class)
public class WebEvaluation extends ProcessEntry<EvaluateRequest>
{
    private static final long serialVersionUID = 7408702656474163741L;

    @NotNull
    public String evaluationRequestId;
}
