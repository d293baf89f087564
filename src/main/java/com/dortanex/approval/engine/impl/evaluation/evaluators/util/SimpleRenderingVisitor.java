/*
 * Turns a nomination tree into a short text for display, rendering each leaf as its evaluator's
 * name and each list as a prefix followed by its rendered children.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluators.util;

import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.ListOfNominations;
import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;

import java.util.ArrayList;
import java.util.List;

public class SimpleRenderingVisitor implements EvaluatorNominationVisitor<String> {

    @Override
    public String visitIndividual(IndividualNomination i) {
        // Concatenating with "" turns a null name into "null". Missing evaluator or personal info
        // renders as "?".
        return i.getEvaluatorInfo() != null && i.getEvaluatorInfo().getPersonalInfo() != null ? i.getEvaluatorInfo().getPersonalInfo().getName() + "" : "?";
    }

    @Override
    public String visitAllOf(AllOfNominations all) {
        return visit(all, "all");
    }

    @Override
    public String visitAnyOf(AnyOfNominations any) {
        return visit(any, "any");
    }

    private String visit(ListOfNominations noms, String prefix) {

        List<String> content = new ArrayList<String>();

        for (EvaluatorNomination n : noms.getNominations()) {
            content.add(n.acceptVisitor(this));
        }

        // Uses List.toString for the brackets and separators. For example, an all-of holding leaf
        // A and an any-of of B and C renders as "all[A, any[B, C]]".
        return prefix + content;

    }
}
