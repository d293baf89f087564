/*
 * Process entry, created in the context of an EvaluateRequest, that links a required evaluation
 * request id to a mail id. Its raw ProcessEntry type leaves startedBy untyped.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.email;

import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.util.creation.contextual.InContextOf;

import javax.validation.constraints.NotNull;

@InContextOf (EvaluateRequest.class)
public class EMailEvaluation extends ProcessEntry
{
    public String mailId;

    @NotNull
    public String evaluationRequestId;

    private static final long serialVersionUID = 4138362678791231930L;


    // Lists the inherited id, startedBy and traceId together with both own fields. The text begins
    // with a space and carries no class name.
    @Override
    public String toString()
    {
        return " (" +
                "id=" + id +
                ", startedBy=" + startedBy +
                ", traceId=" + traceId +
                ", mailId=" + mailId +
                ", evaluationRequestId=" + evaluationRequestId +
                ')';
    }
}
