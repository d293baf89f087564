/*
 * Lists the two conditions a constraint-parsing request is checked against; toString returns each
 * constant's sentence instead of its name.
 */
package com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing;

public enum ParseEvaluatorConstraintsPrecondition {
  ValidRequest("Request is structurally valid"),
  SupportedInputFormat("The provided constraints are expressed in a supported format or vocabulary");

  private final String description;

  ParseEvaluatorConstraintsPrecondition(final String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    return description;
  }
}
