package com.dortanex.approval.engine.evaluation;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An {@link com.dortanex.approval.engine.evaluation.EvaluatorInfo} has been taken off the evaluation of a
 * particular {@link com.dortanex.approval.engine.ApprovalRequest}, for example because the request was
 * withdrawn or concluded. The event ends the evaluator's part: it is deliberately not a subtype of
 * EvaluationProvided, EvaluationFailed or EvaluationRefused, which callers tell apart by type.
 */
@XmlType(name = "EvaluatorUnassigned", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity @DiscriminatorValue("EVALUATOR_UNASSIGNED")
public class EvaluatorUnassigned extends EvaluationEvent {

    private static final long serialVersionUID = 2853613067784013530L;

    /**
     * Why the evaluator was unassigned. It may be null, e.g. for a withdrawal without a reason.
     */
    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private String reason;

    /**
     * Used for unmarshalling and by Contextually.create.
     */
    public EvaluatorUnassigned() {
    }

    /**
     * @param evaluatorInfo the evaluator who is unassigned
     * @param reason the reason why the evaluator is unassigned
     */
    public EvaluatorUnassigned(EvaluatorInfo evaluatorInfo, String reason) {
        // The superclass stamps occurredAt with the current time.
        super(evaluatorInfo);
        setReason(reason);
    }

    /**
     * Persisted text is limited to 2056 characters.
     */
    @Column(length = 2056)
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof EvaluatorUnassigned)) return false;

        final EvaluatorUnassigned that = (EvaluatorUnassigned) o;

        // Null reasons match only other null reasons. The shared fields are then checked by
        // super.equals.
        if(reason != null ? !reason.equals(that.reason) : that.reason != null)
            return false;

        return super.equals(o);
    }

    @Override public int hashCode() {
        // Only the subtype field is hashed, which stays consistent with equals.
        return reason != null ? reason.hashCode() : 0;
    }

    @Override public String toString() {
        return "Evaluator unassigned" + super.toString() +
                String.format(" (reason: %s)", reason);
    }
}
