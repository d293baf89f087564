/*
 * Names the three conditions a request to pick the next evaluator is checked against; toString
 * returns each constant's sentence, while name() and valueOf still use the constant name.
 */
package com.dortanex.approval.engine.evaluation.evaluators;

public enum DetermineNextEvaluatorPreCondition {
  ValidRequest("Request is valid."),
  RequestContainsSufficientInformation("Request contains sufficient information to determine next evaluator."),
  BusinessRequestTypeSupported("Business request is of a supported type.");

  private final String description;

  DetermineNextEvaluatorPreCondition(final String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    return description;
  }
}
