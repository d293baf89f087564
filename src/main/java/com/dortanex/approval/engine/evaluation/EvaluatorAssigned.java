/*
 * Records one kind of evaluation event: an evaluator was given an evaluation, with an optional
 * deadline. The event is stored under the discriminator value EVALUATOR_ASSIGNED, with the
 * deadline kept as a timestamp and written as a namespaced XML element. Equality checks the
 * deadline first and then defers to the parent event, while the hash uses the deadline alone.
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

@XmlType(name = "EvaluatorAssigned", namespace = "http://www.company.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@DiscriminatorValue("EVALUATOR_ASSIGNED")
public class EvaluatorAssigned extends EvaluationEvent {
    private static final long serialVersionUID = 9175733819636136819L;

    public EvaluatorAssigned() {
    }

    public EvaluatorAssigned(EvaluatorInfo evaluator) {
        super(evaluator);
    }

    @XmlElement(namespace = "http://www.company.example/approval/evaluation")
    private Calendar evaluationRequiredBy;

    @Temporal(TemporalType.TIMESTAMP)
    public Calendar getEvaluationRequiredBy() {
        return evaluationRequiredBy;
    }

    public void setEvaluationRequiredBy(Calendar evaluationRequiredBy) {
        this.evaluationRequiredBy = evaluationRequiredBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // instanceof already rejects null, and it also lets subclass instances through, so they
        // are compared by deadline and then by the parent's rules.
        if ((o == null) || !(o instanceof EvaluatorAssigned))
            return false;

        EvaluatorAssigned that = (EvaluatorAssigned) o;

        // Null-safe comparison: two null deadlines match, but a null deadline never matches a set
        // one.
        if (evaluationRequiredBy != null ? !evaluationRequiredBy.equals(that.evaluationRequiredBy)
                : that.evaluationRequiredBy != null)
            return false;

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal events always have equal deadlines, so hashing on the deadline alone stays
        // consistent with equals.
        return evaluationRequiredBy != null ? evaluationRequiredBy.hashCode() : 0;
    }

    @Override
    public String toString() {
        // %tc prints the Calendar's full date and time, and a null deadline prints as null.
        return "Evaluator assigned" + super.toString() + String.format(" (evaluation required by %tc)",
                evaluationRequiredBy);
    }
}
