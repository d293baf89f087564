/*
 * Answers a ParseEvaluatorConstraintsRequest by typing the base response entry with
 * ParsedEvaluatorConstraints as its result and ParseEvaluatorConstraintsPrecondition as its
 * precondition type.
 */
package com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

@InContextOf(ParseEvaluatorConstraintsRequest.class)
public class ParseEvaluatorConstraintsResponse extends ServiceResponseEntry<ParsedEvaluatorConstraints, ParseEvaluatorConstraintsPrecondition> {
  private static final long serialVersionUID = -2849641596277088413L;

  @Override
  public String toString() {
    return "ParseEvaluatorConstraintsResponse "
      + super.toString();
  }
}
