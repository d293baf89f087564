/*
 * Records one evaluator's answer: the Evaluation given, who gave it, when, a message for the
 * requestor, and any constraints. Bean validation checks the three @NotNull getters, so
 * evaluatedAt, evaluation and providedBy must be set before validation passes.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.validation.constraints.NotNull;

public class EvaluationResult implements Serializable {
  private static final long serialVersionUID = -3754740961285975658L;

  public String getMessageToRequestor() {
    return messageToRequestor;
  }

  public void setMessageToRequestor(final String messageToRequestor) {
    this.messageToRequestor = messageToRequestor;
  }

  @NotNull
  public Calendar getEvaluatedAt() {
    return evaluatedAt;
  }

  public void setEvaluatedAt(final Calendar evaluatedAt) {
    this.evaluatedAt = evaluatedAt;
  }

  @NotNull
  public Evaluation getEvaluation() {
    return evaluation;
  }

  public void setEvaluation(final Evaluation evaluation) {
    this.evaluation = evaluation;
  }

  @NotNull
  public EvaluatorInfo getProvidedBy() {
    return providedBy;
  }

  public void setProvidedBy(final EvaluatorInfo providedBy) {
    this.providedBy = providedBy;
  }

  /**
   * Starts as an empty list, but the setter stores whatever it is given, null included, and keeps
   * no copy.
   */
  public List<Serializable> getConstraints() {
    return constraints;
  }

  public void setConstraints(final List<Serializable> constraints) {
    this.constraints = constraints;
  }

  /**
   * Prints every constraint object in full, unlike EvaluationProvidedNotification, which prints
   * only a count.
   */
  @Override
  public String toString() {
    return "EvaluationResult{" +
      "constraints=" + constraints +
      ", messageToRequestor='" + messageToRequestor + '\'' +
      ", evaluatedAt=" + evaluatedAt +
      ", evaluation=" + evaluation +
      ", providedBy=" + providedBy +
      '}';
  }

  private List<Serializable> constraints = new ArrayList<>();
  private String messageToRequestor;
  private Calendar evaluatedAt;
  private Evaluation evaluation;
  private EvaluatorInfo providedBy;
}
