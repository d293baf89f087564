/*
 * Process entry, created in the context of an EvaluateRequest, that links a required evaluation
 * request id to a message exchange id. It extends the raw ProcessEntry type, so startedBy is
 * untyped.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.sms;

import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.util.creation.contextual.InContextOf;

import javax.validation.constraints.NotNull;

@InContextOf (EvaluateRequest.class)
public class ShortMessageEvaluation extends ProcessEntry
{
    public String messageExchangeId;

    @NotNull
    public String evaluationRequestId;

    private static final long serialVersionUID = -2991429403257168052L;


    // Prints the inherited id, startedBy and traceId followed by both own fields. The result
    // starts with a space and omits the class name.
    @Override
    public String toString()
    {
        return " (" +
                "id=" + id +
                ", startedBy=" + startedBy +
                ", traceId=" + traceId +
                ", messageExchangeId=" + messageExchangeId +
                ", evaluationRequestId=" + evaluationRequestId +
                ')';
    }
}
