/*
 * Checks recursively whether every individual nomination in a tree has usable evaluator details.
 * Lists pass only when all their children pass, whether they are all-of or any-of, so a single bad
 * leaf fails the whole tree.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluators.util;

import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.ListOfNominations;
import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;

public class IsEvaluatorInfoValidVisitor implements EvaluatorNominationVisitor<Boolean> {

    @Override
    public Boolean visitIndividual(IndividualNomination i) {

        // A leaf passes only with evaluator info and personal info present, a non-empty URI and at
        // least one contact entry. The checks short-circuit in order, so the later getters are
        // reached only after the earlier ones succeed.
        return i != null &&
                i.getEvaluatorInfo() != null &&
                i.getEvaluatorInfo().getPersonalInfo() != null &&
                i.getEvaluatorInfo().getPersonalInfo().getUri() != null &&
                !i.getEvaluatorInfo().getPersonalInfo().getUri().isEmpty() &&
                !i.getEvaluatorInfo().getPersonalInfo().getContact().isEmpty();

    }

    @Override
    public Boolean visitAllOf(AllOfNominations all) {
        return validate(all);
    }

    @Override
    public Boolean visitAnyOf(AnyOfNominations any) {
        return validate(any);
    }

    private Boolean validate(ListOfNominations noms) {

        // Stops at the first child that fails. An empty list passes.
        for (EvaluatorNomination n : noms.getNominations()) {
            if (!n.acceptVisitor(this)) {
                return false;
            }
        }

        return true;

    }

}
