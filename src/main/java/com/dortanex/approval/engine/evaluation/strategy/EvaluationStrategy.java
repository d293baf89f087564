package com.dortanex.approval.engine.evaluation.strategy;

import java.io.Serializable;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * How the evaluators of an approval request are to be found. Subtypes are stored in one table,
 * told apart by STRATEGY_TYPE, and must be listed in @XmlSeeAlso for JAXB to bind them through
 * this type. Subtypes supply toString.
 */
@XmlType(namespace = "http://www.dortanex.com/approval/evaluation", name = "EvaluationStrategy")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({
		NominatedEvaluators.class,
		ImplicitEvaluators.class
})
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "STRATEGY_TYPE")
public abstract class EvaluationStrategy implements Serializable {

	private static final long serialVersionUID = -2105561327360851771L;

	// Null until the persistence provider assigns a value.
	@XmlAttribute
	private Long id;

	// Default constructor required by JAXB and JPA
	public EvaluationStrategy() {
	}

	// Placing @Id on the getter makes JPA use property access for the whole hierarchy, which the
	// subclasses' @Transient and @Lob getters depend on.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
