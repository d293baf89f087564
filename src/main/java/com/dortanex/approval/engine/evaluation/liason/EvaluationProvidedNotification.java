/*
 * Notification that an evaluator gave an outcome, with an optional message to the requestor and
 * any constraints attached.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.Evaluation;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.io.Serializable;
import java.util.List;

public class EvaluationProvidedNotification extends EvaluationNotification {

  @ContextuallySet(defaultProducer = CollectionInitialiser.class)
  public List<Serializable> constraints;

  public Evaluation outcome;

  public String messageToRequestor;

  private static final long serialVersionUID = 1L;

  /**
   * Prints the constraint count rather than the objects; e.g. three items give "constraints=3
   * object(s)" and a null list gives "constraints=null".
   */
  @Override
  public String toString() {
    return String.format("EvaluationProvidedNotification"
      + " outcome=%s"
      + ", messageToRequestor=%s"
      + ", constraints=%s"
      , outcome
      , messageToRequestor
      , constraints != null ? constraints.size() + " object(s)" : null)
      + super.toString();
  }
}
