package com.dortanex.approval.engine.evaluation.visitor;

import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.IndividualNomination;

/*
 * Represents a visitor of an EvaluatorNomination. This implements the Visitor part of the Visitor pattern.
 */
public interface EvaluatorNominationVisitor<T> {
	
	/*
	 * Visits an individual nomination.
	 */
	T visitIndividual(IndividualNomination individualNomination);
	
	/*
	 * Visits an AllOf nomination.
	 */
	T visitAllOf(AllOfNominations allOfNominations);
	
	/*
	 * Visits an AnyOf nomination.
	 */
	T visitAnyOf(AnyOfNominations anyOfNominations);
}
