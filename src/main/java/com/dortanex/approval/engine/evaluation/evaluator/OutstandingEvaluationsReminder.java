/*
 * Notification over one protocol that lists several evaluation requests for an evaluator. Each
 * request is written as a repeated outstandingEvaluation element, and the list is marked
 * ContextuallySet with a collection producer.
 */
package com.dortanex.approval.engine.evaluation.evaluator;

import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OutstandingEvaluationsReminder", namespace = "http://www.company.example/approval/evaluation/evaluator", propOrder = { "outstandingEvaluations" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "outstandingEvaluationsReminder", namespace = "http://www.company.example/approval/evaluation/evaluator")
public class OutstandingEvaluationsReminder extends ProtocolSpecificEvaluatorNotification {
    private static final long serialVersionUID = -3946867116866925947L;

    public OutstandingEvaluationsReminder() {
    }

    // Has no initializer, so it stays null until something sets it; toString allows for that case.
    @XmlElement(name = "outstandingEvaluation", namespace = "http://www.company.example/approval/evaluation/evaluator")
    @ContextuallySet(producer = CollectionInitialiser.class)
    public List<EvaluationRequest> outstandingEvaluations;

    @Override
    public String toString() {
        // A null list counts as zero, so an unfilled reminder prints "Reminder of 0 outstanding
        // evaluation(s)", while a list of three requests prints 3.
        return "Reminder of "
                + (outstandingEvaluations != null ? outstandingEvaluations.size() : 0) + " outstanding evaluation(s)"
                + super.toString();
    }
}
