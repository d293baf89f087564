package com.dortanex.approval.engine.evaluation.visitor;

/*
 * Represents an EvaluatorNomination that can be visited. This implements the Visitable part of the Visitor pattern.
 */
public interface VisitableEvaluatorNomination {
	
	/*
	 * Accepts a visitor, invoking the correct visit{Individual|AllOf|AnyOf} method.
	 */
	<T> T acceptVisitor(EvaluatorNominationVisitor<T> visitor);
}
