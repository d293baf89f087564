/*
 * Event recording that an evaluator explicitly declined to evaluate an approval request, persisted
 * under the EVALUATION_REFUSED discriminator with a reason column of up to 2056 characters. The
 * value constructor sets evaluator, time and reason together. Equality compares the reason first
 * and then the base request, evaluator and time.
 */
package com.dortanex.approval.engine.evaluation;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An {@link com.dortanex.approval.engine.evaluation.EvaluatorInfo} explicitly refuses to evaluate a particular {@link
 * com.dortanex.approval.engine.ApprovalRequest}.
 */
@XmlType(name = "EvaluationRefused", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity @DiscriminatorValue("EVALUATION_REFUSED")
public class EvaluationRefused extends EvaluationEvent {

    private static final long serialVersionUID = -3776681757579621989L;

    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private String refusalReason;

    /**
     * Used for marshalling
     */
    public EvaluationRefused() {
    }

    /**
     * @param evaluatorInfo the evaluator who is refusing to evaluate
     * @param refusalReason the reason why the evaluator is refusing to evaluate
     */
    public EvaluationRefused(EvaluatorInfo evaluatorInfo, String refusalReason) {
        // The base constructor assigns the evaluator and stamps the current time before the reason
        // is stored.
        super(evaluatorInfo);
        setRefusalReason(refusalReason);
    }

    @Column(length = 2056)
    public String getRefusalReason() {
        return refusalReason;
    }

    public void setRefusalReason(String refusalReason) {
        this.refusalReason = refusalReason;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        // Returns false for any other event subtype, even when the base fields are identical.
        if(o == null || !(o instanceof EvaluationRefused)) return false;

        final EvaluationRefused that = (EvaluationRefused) o;

        if(refusalReason != null ? !refusalReason.equals(that.refusalReason) : that.refusalReason != null)
            return false;

        return super.equals(o);
    }

    @Override public int hashCode() {
        // Only the reason feeds the hash; a null reason gives 0, so every refusal without a reason
        // shares that value.
        return refusalReason != null ? refusalReason.hashCode() : 0;
    }

    @Override public String toString() {
        // A null reason is printed as 'null'.
        return "Evaluation refused " + super.toString() +
                String.format(" (with reason: %s)", refusalReason);
    }
}
