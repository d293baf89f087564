package com.dortanex.approval.engine.impl.evaluation.evaluators.util;

import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;
import com.dortanex.approval.engine.impl.evaluation.evaluators.EvaluationEventUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NextEvaluatorVisitor implements EvaluatorNominationVisitor<NextEvaluatorVisitor.NextEvaluatorResult> {

    /**
     * Copies the events into a private list, so later changes to the caller's collection are not
     * seen. Null means no history.
     */
    public NextEvaluatorVisitor(Collection<? extends EvaluationEvent> history) {
        if (history != null) {
            this.history.addAll(history);
        }
    }

    @Override
    public NextEvaluatorResult visitIndividual(IndividualNomination i) {

        // An evaluator is still pending until history holds a terminating event for them. That
        // event then becomes the reason.
        EvaluationEvent lastTerminatingEvtForEval =
                EvaluationEventUtility.getLastEventFor(i.getEvaluatorInfo(), history, EvaluationEventUtility.EVALUATOR_TERMINATING_TYPES);

        return lastTerminatingEvtForEval == null ? NextEvaluatorResult.forNextEvaluator(i.getEvaluatorInfo()) : NextEvaluatorResult.noNextEvaluator(lastTerminatingEvtForEval);

    }

    /**
     * Moves on only past children whose evaluation was provided. It stops at a pending evaluator
     * or at any other terminating reason. If every child provided, the last child's result is
     * returned. An empty list returns null, and an empty nested list is passed over.
     */
    @Override
    public NextEvaluatorResult visitAllOf(AllOfNominations all) {

        NextEvaluatorResult r = null;

        for (EvaluatorNomination nomination : all.getNominations()) {

            NextEvaluatorResult child = nomination.acceptVisitor(this);
            if (child == null) continue;
            r = child;

            if ((r.getNextEvaluator() == null && !(r.getReason() instanceof EvaluationProvided)) || r.getNextEvaluator() != null) {
                break;
            }

        }

        return r;

    }

    /**
     * Stops at a pending evaluator or at the first child that provided an evaluation. Otherwise
     * the last child's result is returned. An empty list returns null, and an empty nested list is
     * passed over.
     */
    @Override
    public NextEvaluatorResult visitAnyOf(AnyOfNominations any) {

        NextEvaluatorResult r = null;

        for (EvaluatorNomination nomination : any.getNominations()) {

            NextEvaluatorResult child = nomination.acceptVisitor(this);
            if (child == null) continue;
            r = child;

            if ((r.getNextEvaluator() == null && r.getReason() instanceof EvaluationProvided) || r.getNextEvaluator() != null) {
                break;
            }

        }

        return r;

    }

    /**
     * The factories set exactly one of nextEvaluator or reason; the other stays null.
     */
    public static class NextEvaluatorResult {

        public EvaluatorInfo getNextEvaluator() {
            return nextEvaluator;
        }

        public EvaluationEvent getReason() {
            return reason;
        }

        static NextEvaluatorResult forNextEvaluator(EvaluatorInfo nextEvaluator) {
            NextEvaluatorResult result = new NextEvaluatorResult();
            result.nextEvaluator = nextEvaluator;
            return result;
        }

        static NextEvaluatorResult noNextEvaluator(EvaluationEvent reason) {
            NextEvaluatorResult result = new NextEvaluatorResult();
            result.reason = reason;
            return result;
        }

        private NextEvaluatorResult() {
        }

        @Override
        public String toString() {
            return "NextEvaluatorResult{" +
                    "nextEvaluator=" + nextEvaluator +
                    ", reason=" + reason +
                    '}';
        }

        private EvaluatorInfo nextEvaluator;
        private EvaluationEvent reason;

    }

    private List<EvaluationEvent> history = new ArrayList<EvaluationEvent>();

}
