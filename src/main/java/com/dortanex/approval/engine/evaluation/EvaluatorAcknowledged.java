/*
 * Event recording that an evaluator acknowledged an approval request, persisted under the
 * EVALUATOR_ACKNOWLEDGED discriminator with an optional time by which evaluation is required. The
 * value constructor sets evaluator and time only; the required-by time is filled in later through
 * its setter. Equality compares that time first and then defers to the base identity.
 */
package com.dortanex.approval.engine.evaluation;

import java.util.Calendar;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link com.dortanex.approval.engine.evaluation.EvaluatorInfo} has acknowledged the {@link
 * com.dortanex.approval.engine.ApprovalRequest}.
 */
@XmlType(name = "EvaluatorAcknowledged", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity @DiscriminatorValue("EVALUATOR_ACKNOWLEDGED")
public class EvaluatorAcknowledged extends EvaluationEvent {

    private static final long serialVersionUID = 7295810779149436267L;

    /**
     * Left null by both constructors until setEvaluationRequiredBy is called.
     */
    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private Calendar evaluationRequiredBy;

    /**
     * Used for marshalling
     */
    public EvaluatorAcknowledged() {
    }

    /**
     * @param evaluator the evaluator who is acknowledging the approval request
     */
    public EvaluatorAcknowledged(EvaluatorInfo evaluator) {
        super(evaluator);
    }

    /**
     * Persisted as a full timestamp column, date and time together.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Calendar getEvaluationRequiredBy() {
        return evaluationRequiredBy;
    }

    public void setEvaluationRequiredBy(
            Calendar evaluationRequiredBy) {
        this.evaluationRequiredBy = evaluationRequiredBy;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof EvaluatorAcknowledged)) return false;

        final EvaluatorAcknowledged that = (EvaluatorAcknowledged) o;

        // A mismatch here returns before the base comparison of request, evaluator and time is
        // reached.
        if(evaluationRequiredBy != null ?
                !evaluationRequiredBy.equals(that.evaluationRequiredBy) :
                that.evaluationRequiredBy != null) return false;

        return super.equals(o);
    }

    @Override public int hashCode() {
        // Only the required-by time feeds the hash; equal events agree on it, and acknowledgements
        // with no deadline all hash to 0.
        return evaluationRequiredBy != null ? evaluationRequiredBy.hashCode() : 0;
    }

    @Override public String toString() {
        // No space follows 'acknowledged' because the base text already begins with one.
        return "Evaluator acknowledged" + super.toString() +
                String.format(" (evaluation required by %tc)", evaluationRequiredBy);
    }
}
