package com.dortanex.approval.engine.impl.util;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.util.Comparator;

/**
 * orders EvaluationEvents by their occurredAt date, ascending
 */
public class EvaluationEventByDate implements Comparator<EvaluationEvent> {

  /**
   * events are compared by occurredAt in ascending order; if either event or its occurredAt is missing,
   * the first event is reported as greater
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
    // Any missing event or date gives a positive result, whichever argument it is.
    return Integer.MAX_VALUE;
  }
}
