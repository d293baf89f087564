package com.dortanex.approval.engine.impl.util;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.util.Comparator;

/**
 * orders EvaluationEvents by their occurredAt date, ascending
 */
public class EvaluationEventByDate implements Comparator<EvaluationEvent> {

  /**
   * events are compared by occurredAt in ascending order; an event that is missing or has no occurredAt
   * is ordered after those that have one, and two such events are equal
   *
   * @param e1 event #1
   * @param e2 event #2
   * @return comparison of occurredAt, if present
   */
  @Override
  public int compare(EvaluationEvent e1, EvaluationEvent e2) {
    if (e1 != null && e1.getOccurredAt() != null && e2 != null && e2.getOccurredAt() != null) {
      // Both dates present: the result follows their natural ascending order, and equal instants
      // give 0.
      return e1.getOccurredAt().compareTo(e2.getOccurredAt());
    }
    // A missing event or date sorts last, whichever argument it is.
    return Boolean.compare(e1 == null || e1.getOccurredAt() == null, e2 == null || e2.getOccurredAt() == null);
  }
}
