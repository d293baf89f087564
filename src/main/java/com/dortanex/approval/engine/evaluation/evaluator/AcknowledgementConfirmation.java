/*
 * Notification sent over one protocol that carries an evaluator's acknowledgement event together
 * with the evaluation request it refers to. The fields are public and bound straight to XML. They
 * are written after the parent's channel elements, acknowledgement first, then the request.
 */
package com.dortanex.approval.engine.evaluation.evaluator;

import com.dortanex.approval.engine.evaluation.EvaluatorAcknowledged;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AcknowledgementConfirmation", namespace = "http://www.company.example/approval/evaluation/evaluator", propOrder = { "acknowledgement",
        "evaluationRequest" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "acknowledgementConfirmation", namespace = "http://www.company.example/approval/evaluation/evaluator")
public class AcknowledgementConfirmation extends ProtocolSpecificEvaluatorNotification {
    private static final long serialVersionUID = -655718410227627283L;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public EvaluationRequest evaluationRequest;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public EvaluatorAcknowledged acknowledgement;

    @Override
    public String toString() {
        // A missing request prints ??? in place of its id, and the parent's protocol, channel,
        // organisation and routing text follows.
        return "AcknowledgementConfirmation for evaluationRequest: "
                + (evaluationRequest != null ? evaluationRequest.id : "???") + super.toString();
    }
}
