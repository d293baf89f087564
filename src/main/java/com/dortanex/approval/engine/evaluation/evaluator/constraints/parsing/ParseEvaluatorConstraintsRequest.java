/*
 * Carries a request to parse an evaluator's constraint text, together with the request type,
 * protocol and evaluation request it belongs to; ParseEvaluatorConstraintsResponse answers it.
 */
package com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing;

import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;

import javax.validation.constraints.NotNull;

public class ParseEvaluatorConstraintsRequest extends ServiceRequestEntry {
  private static final long serialVersionUID = -7680699397836933105L;

  @NotNull
  @ContextuallySet
  public String businessRequestType;
  @ContextuallySet
  @NotNull
  public String protocol;

  @NotNull
  public String providedConstraints;

  @NotNull
  @ContextuallySet
  public EvaluationRequest evaluationRequest;

  @Override
  public String toString() {
    return "ParseEvaluatorConstraintsRequest" + super.toString() + " with"
      + " businessRequestType=" + businessRequestType;
  }
}
