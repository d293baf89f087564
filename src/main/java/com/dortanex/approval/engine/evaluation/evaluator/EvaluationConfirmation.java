/*
 * Notification over one protocol that pairs an evaluation-provided event with the request it
 * relates to. In XML the event is written before the request, and both come after the parent's
 * channel elements.
 */
package com.dortanex.approval.engine.evaluation.evaluator;

import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EvaluationConfirmation", namespace = "http://www.company.example/approval/evaluation/evaluator", propOrder = { "provided", "evaluationRequest" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "evaluationConfirmation", namespace = "http://www.company.example/approval/evaluation/evaluator")
public class EvaluationConfirmation extends ProtocolSpecificEvaluatorNotification {
    private static final long serialVersionUID = 6918868401355540734L;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public EvaluationProvided provided;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public EvaluationRequest evaluationRequest;

    @Override
    public String toString() {
        // Only the event and the parent's details are printed, with the request left out. A null
        // event prints as null.
        return "Confirmation of evaluation: " + provided + super.toString();
    }
}
