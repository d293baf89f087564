/*
 * Notification over one protocol that reports an unassignment event for a given evaluation
 * request. Neither field is marked as required, and in XML the unassignment is written before the
 * request, after the parent's channel elements.
 */
package com.dortanex.approval.engine.evaluation.evaluator;

import com.dortanex.approval.engine.evaluation.EvaluatorUnassigned;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EvaluatorUnassignedNotification", namespace = "http://www.company.example/approval/evaluation/evaluator", propOrder = { "unassignment",
        "evaluationRequest" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "evaluatorUnassignedNotification", namespace = "http://www.company.example/approval/evaluation/evaluator")
public class EvaluatorUnassignedNotification extends ProtocolSpecificEvaluatorNotification {
    private static final long serialVersionUID = -6293846022046111943L;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public EvaluationRequest evaluationRequest;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public EvaluatorUnassigned unassignment;

    @Override
    public String toString() {
        // Each missing part gets its own placeholder: ??? for the request id and (no details) for
        // the event. With both null, the text reads "...evaluationRequest ???: (no details)"
        // followed by the parent's text.
        return "EvaluatorUnassignedNotification for evaluationRequest "
                + (evaluationRequest != null ? evaluationRequest.id : "???") + ": "
                + (unassignment != null ? unassignment : "(no details)") + super.toString();
    }
}
