/*
 * Evaluation strategy that names its evaluators through an explicit EvaluatorNomination, bound to
 * XML through its field. For storage, the getter for the nomination object is marked Transient,
 * and the Lob-marked evaluatorNominationXml getter and setter convert it to and from one XML text
 * value instead. Both directions use a single JAXBContext that is built when the class loads. Each
 * read of the XML property marshals the current nomination afresh, and each write replaces the
 * nomination by parsing the given text.
 */
package com.dortanex.approval.engine.evaluation.strategy;

import com.dortanex.approval.engine.evaluation.EvaluatorNomination;

import java.io.StringReader;
import java.io.StringWriter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.transform.stream.StreamSource;

@XmlType(namespace = "http://www.dortanex.com/approval/evaluation",
		 name = "NominatedEvaluators",
		 propOrder = { "evaluatorNomination" })
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@DiscriminatorValue("NominatedEvaluators")
public class NominatedEvaluators extends EvaluationStrategy {
	
	private static final long serialVersionUID = -6797966281546327736L;
	
	// The evaluators selected to evaluate the approval request.
	@XmlElement(namespace = "http://www.dortanex.com/approval/evaluation", required = true)
	private EvaluatorNomination evaluatorNomination;

	// Default constructor required by JAXB and JPA
	public NominatedEvaluators() {
	}
	
	// Constructor taking the evaluator nomination.
	public NominatedEvaluators(EvaluatorNomination evaluatorNomination) {
		// Assigns through the setter, like the matching constructor in ImplicitEvaluators.
		this.setEvaluatorNomination(evaluatorNomination);
	}
	
	/*
	 * Gets the nominated evaluators.
	 */
	@Transient
	@NotNull
	public EvaluatorNomination getEvaluatorNomination() {
		return evaluatorNomination;
	}

	public void setEvaluatorNomination(EvaluatorNomination evaluatorNomination) {
		this.evaluatorNomination = evaluatorNomination;
	}

	@Override
	public String toString() {
		// A null nomination gives "Nominated evaluation strategy (no evaluators specified)".
		// Otherwise the nomination's own toString is appended after ", nomination: ".
		return "Nominated evaluation strategy" + (
			this.evaluatorNomination != null ?
			", nomination: " + this.evaluatorNomination :
			" (no evaluators specified)"
		);
	}
	
	// Built once and shared by all instances, because a JAXBContext is thread-safe and costly to
	// create. The marshallers and unmarshallers below are not thread-safe, so a new one is made on
	// every call.
	private static JAXBContext evaluatorNominationContext;

    /*
     * The Java initializer.
     */
    static {
            // Create the JAXBContext for the EvaluatorNomination.
            try {
                    evaluatorNominationContext = JAXBContext.newInstance(EvaluatorNomination.class);
            } catch (Exception e) {
                    // Throwing here makes class initialisation fail, so the first use of
                    // NominatedEvaluators raises ExceptionInInitializerError and any later use
                    // raises NoClassDefFoundError.
                    throw new RuntimeException("Failed to create JAXBContext for EvaluatorNomination", e);
            }
    }

    // The nomination as XML, for storage.
    @Lob
    public String getEvaluatorNominationXml() {
        // A missing nomination is stored as null rather than as an empty document. The setter
        // turns null back into a null nomination, so the round trip keeps the value unchanged.
        if (this.evaluatorNomination != null) {
            try {
                StringWriter writer = new StringWriter();
                evaluatorNominationContext.createMarshaller().marshal(this.evaluatorNomination, writer);
                return writer.toString();
            } catch (JAXBException e) {
                // Wrapped unchecked because a property getter cannot declare JAXBException.
                throw new RuntimeException("Failed to represent evaluatorNomination as XML for storage", e);
            }
        }
        else
            return null;
    }

    public void setEvaluatorNominationXml(String evaluatorNominationXml) {
        if (evaluatorNominationXml != null) {
            try {
                // Depending on how the root element is mapped, unmarshalling returns either the
                // nomination itself or a JAXBElement wrapping it, and both cases are handled
                // below.
                Object o = evaluatorNominationContext.createUnmarshaller().unmarshal(new StreamSource(new StringReader(evaluatorNominationXml)));
                // If the result, even after unwrapping, is not an EvaluatorNomination, the field
                // keeps its earlier value and no exception is raised.
                if (o instanceof EvaluatorNomination)
                    this.evaluatorNomination = (EvaluatorNomination)o;
                else if (o instanceof JAXBElement) {
                    JAXBElement elem = (JAXBElement)o;
                    o = elem.getValue();
                    if (o instanceof EvaluatorNomination)
                        this.evaluatorNomination = (EvaluatorNomination)o;
                }
            } catch (JAXBException e) {
                throw new RuntimeException("Failed to parse evaluatorNomination from XML", e);
            }
        }
        else
            this.evaluatorNomination = null;
    }
}
