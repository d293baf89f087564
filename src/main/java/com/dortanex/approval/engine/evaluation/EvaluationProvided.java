/*
 * Event recording an evaluator's actual decision on an approval request, persisted under the
 * EVALUATION_PROVIDED discriminator. It carries the Evaluation outcome, an optional required-by
 * time, a message to the requestor, and a list of constraints that travels in XML but is not
 * persisted. The one-argument constructor sets the evaluator and timestamp through the base class,
 * and the remaining fields are filled through setters afterwards. Equality adds outcome,
 * required-by time and message to the base identity.
 */
package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.engine.Evaluation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An evaluation has been provided by the {@link com.dortanex.approval.engine.evaluation.EvaluatorInfo} to the {@link
 * com.dortanex.approval.engine.ApprovalRequest}.
 */
@XmlType(name = "EvaluationProvided", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity @DiscriminatorValue("EVALUATION_PROVIDED")
public class EvaluationProvided extends EvaluationEvent {

    private static final long serialVersionUID = 6916557135550151220L;

    /**
     * Used for marshalling
     */
    public EvaluationProvided() {
    }

    /**
     * Elements are declared to JAXB as Object, since the list is typed only as Serializable.
     */
    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation",
                type = Object.class)
    private List<Serializable> constraints = new ArrayList<Serializable>();

    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private Evaluation outcome;

    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private Calendar evaluationRequiredBy;

    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private String messageToRequestor;

    /**
     * @param evaluator the evaluator
     */
    public EvaluationProvided(EvaluatorInfo evaluator) {
        // Only evaluator and timestamp are set; outcome, deadline and message stay null until
        // their setters are called.
        super(evaluator);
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
     * Stored by constant name, so renaming an Evaluation constant no longer matches rows already
     * written, while reordering constants does not matter.
     */
    @Enumerated(EnumType.STRING)
    public Evaluation getOutcome() {
        return outcome;
    }

    public void setOutcome(Evaluation outcome) {
        this.outcome = outcome;
    }

    /**
     * The persisted message column holds at most 2056 characters.
     */
    @Column(length = 2056)
    public String getMessageToRequestor() {
        return messageToRequestor;
    }

    public void setMessageToRequestor(String messageToRequestor) {
        this.messageToRequestor = messageToRequestor;
    }

    /**
     * Constraints attached to this evaluation; not persisted.
     */
    @Transient
    public List<Serializable> getConstraints() {
        // Returns the live list, so callers add constraints to it directly; there is no setter,
        // and Transient keeps it out of the table.
        return constraints;
    }

    /**
     * constraints are not compared, so two provided events differing only in their constraints are
     * equal.
     */
    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof EvaluationProvided)) return false;

        final EvaluationProvided that = (EvaluationProvided) o;

        if(evaluationRequiredBy != null ?
                !evaluationRequiredBy.equals(that.evaluationRequiredBy) :
                that.evaluationRequiredBy != null) return false;
        if(messageToRequestor != null ?
                !messageToRequestor.equals(that.messageToRequestor) :
                that.messageToRequestor != null) return false;
        // Enum constants are singletons, so a reference comparison is enough and also handles null
        // on either side.
        if(outcome != that.outcome) return false;

        return super.equals(o);
    }

    @Override public int hashCode() {
        int result;
        // Mirrors the three fields checked by this class's equals but not the base ones; with all
        // three null the hash is 0.
        result = outcome != null ? outcome.hashCode() : 0;
        result = 31 * result + (evaluationRequiredBy != null ? evaluationRequiredBy.hashCode() : 0);
        result = 31 * result + (messageToRequestor != null ? messageToRequestor.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        // The outcome leads the text and is printed as 'null' while unset.
        return String.format("Evaluation [%s] provided ", outcome) + super.toString() +
                String.format(" (was required by %tc, message: %s)", evaluationRequiredBy, messageToRequestor);
    }
}
