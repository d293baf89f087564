package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of evaluators that are all required (via AND semantics) in order to reach a decision. 
 */
@XmlType(name = "AllOfNominations", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlRootElement(name = "allOfNominations", namespace = "http://www.tripapprovals.example/approval/evaluation")
public class AllOfNominations extends ListOfNominations {

    private static final long serialVersionUID = -5490095987409795972L;

    /**
     * Used for unmarshalling
     */
    public AllOfNominations() {
    }

    /**
     * @param evaluatorNominations the nominations to be passed into this constructor using var-args.
     */
    public AllOfNominations(EvaluatorNomination... evaluatorNominations) {
        // Nominations are appended in argument order. Calling with no arguments leaves the group
        // empty.
        for (EvaluatorNomination evaluatorNomination : evaluatorNominations) {
            getNominations().add(evaluatorNomination);
        }
    }

    @Override public String toString() {
        return "AllOf" + super.toString();
    }

    /**
     * Dispatches to visitAllOf, so visitors can treat AND groups apart from AnyOf groups that
     * share the same list structure.
     */
    @Override public <T> T acceptVisitor(EvaluatorNominationVisitor<T> visitor) {
        return visitor.visitAllOf(this);
    }
}
