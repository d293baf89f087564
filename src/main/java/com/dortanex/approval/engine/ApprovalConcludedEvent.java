/*
 * Event entry announcing that an approval request has concluded. It carries the organisation, the
 * request, its Approved or Rejected evaluation, the conclusion time and the evaluation history.
 * Fields are public and bound to XML by field in the propOrder sequence, with the organisation as
 * an attribute. Every field is marked @NotNull and @ContextuallySet.
 */
package com.dortanex.approval.engine;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.Calendar;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Jini event indicating that an approval request has been concluded
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType(name = "ApprovalConcludedEvent", namespace = "http://www.dortanex.com/approval", propOrder = {
		"organisation",
		"approvalRequest",
		"conclusion",
		"conclusionTime",
		"evaluationHistory"
})
@XmlRootElement(name = "approvalConcludedEvent", namespace = "http://www.dortanex.com/approval" )
public class ApprovalConcludedEvent extends EventEntry {
	private static final long serialVersionUID = 1L;

	@NotNull @ContextuallySet @XmlAttribute public String organisation;
	@NotNull @ContextuallySet @XmlElement( namespace = "http://www.dortanex.com/approval" ) public ApprovalRequest approvalRequest;
	@NotNull @ContextuallySet @XmlElement( namespace = "http://www.dortanex.com/approval" ) public Evaluation conclusion;
	@NotNull @ContextuallySet @XmlElement( namespace = "http://www.dortanex.com/approval" ) public Calendar conclusionTime;
	// Unlike the other fields, the history names CollectionInitialiser as its defaultProducer.
	@NotNull @ContextuallySet(defaultProducer = CollectionInitialiser.class)
	@XmlElement(namespace = "http://www.dortanex.com/approval") public List<EvaluationEvent> evaluationHistory;
	
	@Override
	public String toString() {
		// Prints only the request's id rather than the whole request, or null if no request is
		// set. %tc renders the conclusion time as a full date and time, and the superclass text is
		// appended with no separator.
		return String.format("ApprovalConcludedEvent approvalRequest.id=%s, conclusion=%s, " +
				"conclusionTime=%tc, organisation=%s, evaluationHistory=%s",
				approvalRequest != null ? approvalRequest.id : null,
				conclusion, conclusionTime, organisation, evaluationHistory) + super.toString();
	}
	
}
