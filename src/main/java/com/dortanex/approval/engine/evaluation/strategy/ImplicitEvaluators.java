/*
 * Evaluation strategy that holds only an optional name for how evaluators are to be selected. It
 * is bound to XML through its private field and stored as an entity alongside the other
 * EvaluationStrategy subclasses, with rows of this kind marked by the discriminator value
 * "ImplicitEvaluators". The name may stay null, since the XML element is not required.
 */
package com.dortanex.approval.engine.evaluation.strategy;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://www.dortanex.com/approval/evaluation",
		 name = "ImplicitEvaluators",
		 propOrder = { "evaluatorSelectionStrategy" })
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@DiscriminatorValue("ImplicitEvaluators")
public class ImplicitEvaluators extends EvaluationStrategy {
	
	private static final long serialVersionUID = -4240893497660158583L;
	
	// The strategy used to determine the evaluators for a request.
	@XmlElement(namespace = "http://www.dortanex.com/approval/evaluation", required = false)
	private String evaluatorSelectionStrategy;
	
	// Default constructor required by JAXB and JPA
	public ImplicitEvaluators() {
	}
	
	// Assigns through the setter, so this constructor and later updates follow the same path.
	public ImplicitEvaluators(String evaluatorSelectionStrategy) {
		this.setEvaluatorSelectionStrategy(evaluatorSelectionStrategy);
	}
	
	public String getEvaluatorSelectionStrategy() {
		return evaluatorSelectionStrategy;
	}

	public void setEvaluatorSelectionStrategy(String evaluatorSelectionStrategy) {
		this.evaluatorSelectionStrategy = evaluatorSelectionStrategy;
	}

	@Override
	public String toString() {
		// A null name gives "Implicit evaluation strategy (no selection strategy specified)",
		// while a name such as "x" gives "Implicit evaluation strategy, with selection strategy
		// x".
		return "Implicit evaluation strategy" +
			(
				(
					evaluatorSelectionStrategy != null ?
					", with selection strategy " + evaluatorSelectionStrategy :
					" (no selection strategy specified)"
				)
			);
	}
}
