/*
 * Describes a request asking one evaluator to assess an approval request by a deadline, along with
 * the history of earlier evaluation events. It is both a space service request entry and a JAXB
 * root element, so the same fields travel in the space and as XML.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.Calendar;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the public fields directly. propOrder fixes the order of the listed
 * properties, and organisation, routing and responseRequiredBy are attributes, so the child
 * elements come out as evaluator, approvalRequest, then evaluationHistory.
 */
@XmlType(name = "EvaluationRequest", namespace = "http://www.dortanex.com/approval/evaluation", propOrder = {
  "organisation",
  "responseRequiredBy",
  "evaluator",
  "approvalRequest",
  "evaluationHistory"
})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "evaluationRequest", namespace = "http://www.dortanex.com/approval/evaluation")
public class EvaluationRequest extends ServiceRequestEntry {
  private static final long serialVersionUID = 1L;

  @XmlAttribute
  @ContextuallySet
  @NotNull
  public String organisation;

  @XmlAttribute
  @ContextuallySet
  @NotNull
  public String routing;

  // Response required by this time.
  @NotNull
  @XmlAttribute
  public Calendar responseRequiredBy;

  @NotNull
  @XmlElement(namespace = "http://www.dortanex.com/approval/evaluation")
  public EvaluatorInfo evaluator;

  @NotNull
  @Valid
  @XmlElement(namespace = "http://www.dortanex.com/approval/evaluation")
  public ApprovalRequest approvalRequest;

  // Unlike the other elements, this one has no @NotNull, so a request may carry no history.
  @XmlElement(namespace = "http://www.dortanex.com/approval/evaluation")
  @ContextuallySet(producer = CollectionInitialiser.class)
  public List<EvaluationEvent> evaluationHistory;

  // Shows approvalRequest only by id and the history only by count; e.g. two events print
  // "evaluationHistory=2 event(s)", and %tc prints a null responseRequiredBy as "null".
  @Override
  public String toString() {
    return String.format("EvaluationRequest"
      + " organisation=%s, routing=%s"
      + ", responseRequiredBy=%tc"
      + ", evaluator=%s"
      + ", approvalRequest.id=%s"
      + ", evaluationHistory=%s"
      , organisation, routing
      , responseRequiredBy
      , evaluator
      , approvalRequest != null ? approvalRequest.id : null
      , evaluationHistory != null ? evaluationHistory.size() + " event(s)" : null)
      + super.toString();
  }
}
