/*
 * Works out how many individual evaluations a nomination tree requires, as a minimum and maximum
 * held in a Range. The visitor walks the tree recursively through acceptVisitor. An individual
 * nomination counts exactly one. An all-of list sums its children. An any-of list keeps the
 * smallest child minimum and the largest child maximum.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluators.util;

import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.visitor.EvaluatorNominationVisitor;

public class EvaluationCountVisitor implements EvaluatorNominationVisitor<EvaluationCountVisitor.Range> {

    @Override
    public Range visitIndividual(IndividualNomination i) {
        return new Range(1, 1);
    }

    @Override
    public Range visitAllOf(AllOfNominations all) {

        // Starts at 0..0 so that adding child ranges gives a plain sum, and an empty all-of list
        // yields "exactly 0".
        Range total = new Range();

        for (EvaluatorNomination n : all.getNominations()) {
            total.add(n.acceptVisitor(this));
        }

        return total;

    }

    @Override
    public Range visitAnyOf(AnyOfNominations any) {

        long sMin = 0;
        long sMax = 0;

        for (EvaluatorNomination n : any.getNominations()) {

            EvaluationCountVisitor.Range component = n.acceptVisitor(this);

            // A held value of 0 counts as unset and is replaced by the next child's minimum;
            // otherwise the smaller one is kept. For example, children 1..1 and 2..2 give sMin 1,
            // then 1 again.
            sMin = component.min >= sMin && sMin != 0 ? sMin : component.min;
            // Keeps the larger maximum. For the same children 1..1 and 2..2, sMax goes from 1 to
            // 2, so the result is "between 1 and 2". An empty any-of list stays 0..0.
            sMax = component.max <= sMax && sMax != 0 ? sMax : component.max;

        }

        return new Range(sMin, sMax);

    }

    public static class Range {

        public Range(long min, long max) {
            setMin(min);
            setMax(max);
        }

        public Range() {}

        public long getMin() {
            return min;
        }

        public void setMin(long min) {
            this.min = min;
        }

        public long getMax() {
            return max;
        }

        public void setMax(long max) {
            this.max = max;
        }

        /**
         * Mutates this range in place, adding both bounds, which is how visitAllOf accumulates its
         * total.
         */
        public void add(EvaluationCountVisitor.Range range) {
            min += range.min;
            max += range.max;
        }

        public boolean isRange() {
            return min != max;
        }

        @Override
        public String toString() {
            // For example, 2..2 renders as "exactly 2" and 1..3 as "between 1 and 3".
            return isRange() ? "between " + min + " and " + max : "exactly " + min;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Range range = (Range) o;

            if (max != range.max)
                return false;
            if (min != range.min)
                return false;

            return true;

        }

        @Override
        public int hashCode() {

            // Folds each long into an int by XOR-ing its high and low halves, the same way
            // Long.hashCode does, so ranges that are equal hash alike.
            int result = (int) (min ^ (min >>> 32));
            result = 31 * result + (int) (max ^ (max >>> 32));

            return result;

        }

        private long min;
        private long max;

    }

}
