/*
 * Lists the conditions for working out an evaluator's response deadline; its one condition is that
 * the conclusion time must lie in the future. toString returns the description text rather than
 * the constant's name.
 */
package com.dortanex.approval.engine.scheduling;

public enum DetermineEvaluatorRequiredResponseTimePreCondition {
	ConclusionTimeIsInTheFuture("The conclusion time for the evaluator must be in the future");
	
	// A contextual description of the pre-condition.
	private final String description; 

	/*
	 * Constructor.
	 */
	private DetermineEvaluatorRequiredResponseTimePreCondition(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return description;
	}
}
