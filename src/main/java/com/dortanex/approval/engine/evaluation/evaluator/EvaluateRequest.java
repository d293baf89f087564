/*
 * Notification over one protocol that carries a single evaluation request to an evaluator, with an
 * optional flag marking it as a retry.
 */
package com.dortanex.approval.engine.evaluation.evaluator;

import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EvaluateRequest", namespace = "http://www.company.example/approval/evaluation/evaluator", propOrder = { "evaluationRequest" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "evaluateRequest", namespace = "http://www.company.example/approval/evaluation/evaluator")
public class EvaluateRequest extends ProtocolSpecificEvaluatorNotification {
    private static final long serialVersionUID = 7833942288146104685L;

    // Required by bean validation, yet toString still tolerates null and prints ? in place of the
    // id.
    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    @NotNull
    public EvaluationRequest evaluationRequest;

    // Boxed, so it may be absent: a null value leaves the attribute out of the XML and prints as
    // isRetry=null.
    @XmlAttribute
    public Boolean isRetry;

    @Override
    public String toString() {
        return "EvaluateRequest isRetry=" + isRetry + ", evaluationRequest.id="
                + (evaluationRequest != null ? evaluationRequest.id : "?") + super.toString();
    }
}
