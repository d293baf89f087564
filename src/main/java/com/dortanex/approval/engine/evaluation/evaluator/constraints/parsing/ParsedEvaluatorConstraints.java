/*
 * Holds the raw constraint text next to the objects parsed from it, and serves as the result type
 * of ParseEvaluatorConstraintsResponse.
 */
package com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParsedEvaluatorConstraints implements Serializable {
  private static final long serialVersionUID = 220069742738976452L;

  public ParsedEvaluatorConstraints() {
  }

  /**
   * The elements are copied into this object's own list, which already exists because field
   * initialisers run before the constructor body; a null collection makes addAll throw
   * NullPointerException.
   */
  public ParsedEvaluatorConstraints(final String providedConstraints, final Collection<? extends Serializable> parsedConstraints) {
    setProvidedConstraints(providedConstraints);
    getParsedConstraints().addAll(parsedConstraints);
  }

  public String getProvidedConstraints() {
    return providedConstraints;
  }

  public void setProvidedConstraints(final String providedConstraints) {
    this.providedConstraints = providedConstraints;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<Serializable> getParsedConstraints() {
    return parsedConstraints;
  }

  private String providedConstraints;
  private List<Serializable> parsedConstraints = new ArrayList<>();
}
