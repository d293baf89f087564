package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of evaluator nominations that will reach a decision based on any evaluator within that group giving a decision
 * thereby enabling decisions via OR semantics. 
 */
@XmlType(name = "AnyOfNominations", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlRootElement(name = "anyOfNominations", namespace = "http://www.tripapprovals.example/approval/evaluation")
public class AnyOfNominations extends ListOfNominations {

    private static final long serialVersionUID = 8349025454531523439L;

    /**
     * Used for unmarshalling
     */
    public AnyOfNominations() {
    }


    /**
     * @param evaluatorNominations the nominations to be passed into this constructor using var-args.
     */
    public AnyOfNominations(EvaluatorNomination... evaluatorNominations) {
        // Nominations are appended in argument order. Calling with no arguments leaves the group
        // empty.
        for (EvaluatorNomination evaluatorNomination : evaluatorNominations) {
            getNominations().add(evaluatorNomination);
        }
    }

    @Override public String toString() {
        return "AnyOf" + super.toString();
    }

    /**
     * Dispatches to visitAnyOf, so visitors can tell OR groups apart from AllOf groups.
     */
    @Override public <T> T acceptVisitor(EvaluatorNominationVisitor<T> visitor) {
        return visitor.visitAnyOf(this);
    }
}
