/*
 * Carries the outcome of choosing the next evaluator, typed through ServiceResponseEntry by its
 * result and precondition classes, along with a list of failed-evaluation events.
 */
package com.dortanex.approval.engine.evaluation.evaluators;

import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.List;

@InContextOf(DetermineNextEvaluatorRequest.class)
public class DetermineNextEvaluatorResponse extends ServiceResponseEntry<DetermineNextEvaluatorResult, DetermineNextEvaluatorPreCondition> {
  /**
   * Nothing in this class assigns the list; its value comes from the annotation's producer, so it
   * stays null unless that mechanism runs.
   */
  @ContextuallySet(producer = CollectionInitialiser.class)
  public List<EvaluationFailed> evaluationFailedEvents;

  /**
   * Changing this value makes previously serialized responses fail to deserialize.
   */
  private static final long serialVersionUID = -3826960221472522912L;

  /**
   * Puts the superclass text after the failed-event list.
   */
  @Override
  public String toString() {
    // The whole list is printed through each element's toString, so the text grows with every
    // failed event.
    return "DetermineNextEvaluatorResponse"
      + " evaluationFailedEvents=" + evaluationFailedEvents
      + super.toString();
  }
}
