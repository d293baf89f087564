/*
 * Asks which evaluator should act next on an approval request, given its evaluation history,
 * organisation and routing.
 */
package com.dortanex.approval.engine.evaluation.evaluators;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.Calendar;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class DetermineNextEvaluatorRequest extends ServiceRequestEntry {
  private static final long serialVersionUID = 1L;

  public Calendar requiredConclusionTime;

  @Valid
  @NotNull
  public ApprovalRequest approvalRequest;

  @ContextuallySet(producer = CollectionInitialiser.class)
  public List<EvaluationEvent> evaluationHistory;

  @NotNull
  @ContextuallySet
  public String organisation;

  @NotNull
  @ContextuallySet
  public String routing;

  public Calendar relevantUntil;

  /**
   * Leaves out requiredConclusionTime and evaluationHistory; relevantUntil is printed with
   * Calendar's own lengthy toString.
   */
  @Override
  public String toString() {
    return "DetermineNextEvaluatorRequest{" +
      "approvalRequest=" + approvalRequest +
      ", organisation='" + organisation + '\'' +
      ", routing='" + routing + '\'' +
      ", relevantUntil='" + relevantUntil + "'" +
      '}' + " " + super.toString();
  }
}
