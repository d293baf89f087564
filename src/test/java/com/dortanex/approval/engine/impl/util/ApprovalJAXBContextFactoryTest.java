/*
 * Builds an EvaluateRequest that nests an EvaluationRequest, an ApprovalRequest with a nominated
 * strategy and a travel business request, and one history event. It then marshals the whole graph
 * with the JAXB context that ApprovalJAXBContextFactory.buildContext produces. Each expected
 * string found in the XML shows that a nested object, reached through a field of a more general
 * type, was written with its content.
 */
package com.dortanex.approval.engine.impl.util;

import static org.junit.Assert.assertTrue;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorUnassigned;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators;
import com.dortanex.transit._2008a.Service;
import com.dortanex.transit._2008a.corporate.CorporateTravelRequest;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.StringWriter;

import org.junit.Test;

public class ApprovalJAXBContextFactoryTest {

	@Test
	public void anEvaluateRequestMarshalsWithItsStrategyBusinessRequestAndHistory() throws Exception {
		// The same evaluator is used by the strategy, the EvaluationRequest and the history event.
		EvaluatorInfo evaluator = new EvaluatorInfo();
		evaluator.setPersonalInfo(new PersonalInfo());
		evaluator.getPersonalInfo().setUri("http://www.company.example/staff/asmith");
		evaluator.getPersonalInfo().getContact().add(new ContactChannel("mailto:anna.smith@company.example"));

		CorporateTravelRequest travelRequest = new CorporateTravelRequest();
		travelRequest.setTravel(new CorporateTravelRequest.Travel());
		travelRequest.getTravel().setRequired(new CorporateTravelRequest.Travel.Required());
		Service flight = new Service();
		flight.setId("flight1");
		travelRequest.getTravel().getRequired().getService().add(flight);

		ApprovalRequest approvalRequest = Contextually.create(ApprovalRequest.class);
		approvalRequest.businessRequest = travelRequest;
		approvalRequest.evaluationStrategy = new NominatedEvaluators(new IndividualNomination(evaluator));

		EvaluationRequest evaluationRequest = Contextually.create(EvaluationRequest.class);
		evaluationRequest.approvalRequest = approvalRequest;
		evaluationRequest.evaluator = evaluator;
		evaluationRequest.evaluationHistory.add(new EvaluatorUnassigned(evaluator, "withdrawn"));
		EvaluateRequest evaluateRequest = Contextually.create(EvaluateRequest.class);
		evaluateRequest.evaluationRequest = evaluationRequest;

		StringWriter xml = new StringWriter();
		// buildContext is given the object about to be marshalled, and the marshaller writes into
		// the StringWriter.
		ApprovalJAXBContextFactory.buildContext(evaluateRequest).createMarshaller().marshal(evaluateRequest, xml);
		// Checked by substring only, so type names, element names and values all count alike.
		for (String expected : new String[] { "NominatedEvaluators", "IndividualNomination", "CorporateTravelRequest", "flight1", "EvaluatorUnassigned", "withdrawn", "anna.smith@company.example" }) {
			// The message carries the whole XML, so a failure shows what was written.
			assertTrue(expected + " in " + xml, xml.toString().contains(expected));
		}
	}
}
