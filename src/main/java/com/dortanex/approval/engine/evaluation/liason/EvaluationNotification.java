/*
 * Forms the abstract base of the event entries sent about an evaluation; the failed, provided,
 * refused and acknowledged notifications in this package all extend it. It holds the data they
 * share: which process and request a notification answers, organisation and routing, protocol and
 * contact channel, and when it occurred. Each subclass's toString prints its own fields and then
 * appends this class's text, which in turn appends EventEntry's.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.infrastructure.jini.space.component.annotations.Identifier;
import com.dortanex.infrastructure.jini.space.soa.ProcessReference;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.TimeStampProducer;

import java.util.Calendar;

import javax.validation.constraints.NotNull;

@InContextOf(EvaluateRequest.class)
public abstract class EvaluationNotification extends EventEntry {
  private static final long serialVersionUID = -4880429820893505231L;

  /**
   * Used to communicate back to originating Evaluator, if required.
   */
  @ContextuallySet(sourceAnnotation = ProcessReference.class)
  public String destinationProcess;

  /**
   * Identity of {@link EvaluateRequest} which is being responded to.
   */
  @ContextuallySet(sourceAnnotation = Identifier.class)
  public String inResponseTo;

  @NotNull
  @ContextuallySet
  public String organisation;

  @NotNull
  @ContextuallySet
  public String routing;

  @ContextuallySet
  public String protocol;

  @ContextuallySet
  public ContactChannel contactChannel;

  @ContextuallySet(defaultProducer = TimeStampProducer.class)
  public Calendar occurredAt;

  /**
   * Starts with a space so that a subclass prefix reads "EvaluatorAcknowledgedNotification
   * protocol=..."; %tc prints a null occurredAt as "null".
   */
  @Override
  public String toString() {
    return String.format(" protocol=%s, contactChannel=%s, occurredAt=%tc, destinationProcess=%s, inResponseTo=%s, organisation=%s, routing=%s"
      , protocol
      , contactChannel
      , occurredAt
      , destinationProcess
      , inResponseTo
      , organisation
      , routing)
      + super.toString();
  }
}
