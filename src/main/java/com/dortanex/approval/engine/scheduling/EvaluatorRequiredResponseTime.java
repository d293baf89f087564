package com.dortanex.approval.engine.scheduling;

import com.dortanex.approval.engine.evaluation.EvaluatorInfo;

import java.io.Serializable;
import java.util.Calendar;

import javax.validation.constraints.NotNull;

public class EvaluatorRequiredResponseTime implements Serializable {

	private static final long serialVersionUID = 463664286858527444L;
	
	// This is the time by which the Evaluator must respond (as opposed to conclude).
	public Calendar evaluatorMustRespondBy;
	
	// In some cases it will be possible to retrieve the required conclusion time.
	public Calendar requiredConclusionTime;
	
	// This is the evaluator that the determined response time relates to.
	public EvaluatorInfo evaluator;
	
	/**
	 * Must be set. requiredConclusionTime, by contrast, may stay null when it cannot be retrieved.
	 */
	@NotNull
	public Calendar getEvaluatorMustRespondBy() {
		return evaluatorMustRespondBy;
	}
	
	public void setEvaluatorMustRespondBy(Calendar evaluatorMustRespondBy) {
		this.evaluatorMustRespondBy = evaluatorMustRespondBy;
	}
	
	public Calendar getRequiredConclusionTime() {
		return requiredConclusionTime;
	}
	
	public void setRequiredConclusionTime(Calendar requiredConclusionTime) {
		this.requiredConclusionTime = requiredConclusionTime;
	}

	@NotNull
	public EvaluatorInfo getEvaluator() {
		return evaluator;
	}

	public void setEvaluator(EvaluatorInfo evaluator) {
		this.evaluator = evaluator;
	}
}
