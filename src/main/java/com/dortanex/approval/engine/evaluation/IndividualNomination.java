/*
 * Nominates exactly one evaluator and forms a leaf of the nomination tree, whose branches are
 * lists of nominations. Visitors dispatch on it through acceptVisitor, which calls the visitor's
 * individual case and returns whatever that case produces.
 */
package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IndividualNomination", namespace = "http://www.company.example/approval/evaluation", propOrder = { "evaluatorInfo" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "individualNomination", namespace = "http://www.company.example/approval/evaluation")
public class IndividualNomination extends EvaluatorNomination {
    private static final long serialVersionUID = 400985499437658128L;

    public IndividualNomination() {
    }

    public IndividualNomination(EvaluatorInfo evaluatorInfo) {
        this.setEvaluatorInfo(evaluatorInfo);
    }

    // Bean validation requires an evaluator and cascades into its contact record. The no-argument
    // constructor leaves this field null, so it must be set before validation can pass.
    @NotNull
    @Valid
    private EvaluatorInfo evaluatorInfo;

    public EvaluatorInfo getEvaluatorInfo() {
        return evaluatorInfo;
    }

    public void setEvaluatorInfo(EvaluatorInfo evaluatorInfo) {
        this.evaluatorInfo = evaluatorInfo;
    }

    @Override
    public String toString() {
        // A missing evaluator prints as null after the label.
        return "IndividualNomination: " + evaluatorInfo;
    }

    @Override
    public <T> T acceptVisitor(EvaluatorNominationVisitor<T> visitor) {
        return visitor.visitIndividual(this);
    }
}
