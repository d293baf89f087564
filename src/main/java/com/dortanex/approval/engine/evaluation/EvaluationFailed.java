/*
 * Event recording that evaluation failed for an evaluator, stored in the shared event table under
 * the EVALUATION_FAILED discriminator. It adds a failure description and an optional required-by
 * time to the base fields. Its equals checks these two fields first and then defers to the base
 * comparison of request, evaluator and time.
 */
package com.dortanex.approval.engine.evaluation;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The evaluation has failed for the {@link com.dortanex.approval.engine.ApprovalRequest}.
 */
@XmlType(name = "EvaluationFailed", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity @DiscriminatorValue("EVALUATION_FAILED")
public class EvaluationFailed extends EvaluationEvent {

    private static final long serialVersionUID = -61484555231440925L;

    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private String failureDescription;

    /**
     * Used for unmarshalling.
     */
    public EvaluationFailed() {
    }

    /**
     * Neither constructor sets this; it stays null until setEvaluationRequiredBy is called.
     */
    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private Calendar evaluationRequiredBy;

    /**
     * @param evaluator the evaluator that has failed
     * @param failureDescription the description of the failure
     */
    public EvaluationFailed(EvaluatorInfo evaluator, String failureDescription) {
        // The base constructor assigns the evaluator and stamps occurredAt; the approval request
        // string stays unset here.
        super(evaluator);
        setFailureDescription(failureDescription);
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Calendar getEvaluationRequiredBy() {
        return evaluationRequiredBy;
    }

    public void setEvaluationRequiredBy(
            Calendar evaluationRequiredBy) {
        this.evaluationRequiredBy = evaluationRequiredBy;
    }

    /**
     * The persisted description column holds at most 2056 characters.
     */
    @Column(length = 2056)
    public String getFailureDescription() {
        return failureDescription;
    }

    public void setFailureDescription(String failureDescription) {
        this.failureDescription = failureDescription;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        // An EvaluationFailed only equals another EvaluationFailed, or a subclass of it, whose own
        // and base fields all match.
        if(o == null || !(o instanceof EvaluationFailed)) return false;

        final EvaluationFailed that = (EvaluationFailed) o;

        if(evaluationRequiredBy != null ?
                !evaluationRequiredBy.equals(that.evaluationRequiredBy) :
                that.evaluationRequiredBy != null) return false;
        if(failureDescription != null ?
                !failureDescription.equals(that.failureDescription) :
                that.failureDescription != null) return false;
        return super.equals(o);
    }

    @Override public int hashCode() {
        // The hash covers only this class's two fields; events equal under equals share these, so
        // they agree on the hash, while events differing only in base fields collide.
        int result = failureDescription != null ? failureDescription.hashCode() : 0;
        result = 31 * result + (evaluationRequiredBy != null ? evaluationRequiredBy.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        // When no required-by time was set, %tc prints 'null' in its place.
        return "Evaluation failed " + super.toString() +
                String.format(
                        " (was required by %tc, reason: %s)",
                        evaluationRequiredBy,
                        failureDescription);
    }
}
