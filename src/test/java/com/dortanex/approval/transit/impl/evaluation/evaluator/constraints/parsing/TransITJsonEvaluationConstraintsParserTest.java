/*
 * Checks TransITJsonEvaluationConstraintsParser, which turns an evaluator's JSON list of
 * constraints into Constraint objects bound to the services of a CorporateTravelRequest. parse()
 * wraps the JSON in a request whose travel request has one flight with the FLIGHT URI and a given
 * id, and parsed() asserts success before returning the list. FLIGHT and flight() are public
 * static because the web resources test builds its requests with them.
 */
package com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsPrecondition;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsRequest;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsResponse;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParsedEvaluatorConstraints;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.transit._2008a.BoundaryMatchOperator;
import com.dortanex.transit._2008a.Constraint;
import com.dortanex.transit._2008a.Service;
import com.dortanex.transit._2008a.corporate.CorporateTravelRequest;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TransITJsonEvaluationConstraintsParserTest {

	/**
	 * JSON targets are matched against this service URI.
	 */
	public static final String FLIGHT = "http://www.transit.example/service/flight/JNB-CPT";

	private final TransITJsonEvaluationConstraintsParser parser = new TransITJsonEvaluationConstraintsParser();

	@Test
	public void aMaxCostOnAServiceOfTheRequestBecomesACostAssertionAtMostInZar() {
		List<Serializable> parsed = parsed(parse("flight1", "[{\"target\": \"" + FLIGHT + "\", \"type\": \"MaxCost\", \"value\": 1500.00, \"enforce\": true}]"));
		assertEquals(1, parsed.size());
		Constraint constraint = (Constraint) parsed.get(0);
		// The constraint's URI is the target URI followed by "/constraint/1".
		assertEquals(FLIGHT + "/constraint/1", constraint.getUri());
		assertEquals("flight1", constraint.getTarget().getId());
		assertEquals(Boolean.TRUE, constraint.getEnforce());
		assertSame(BoundaryMatchOperator.AT_MOST, constraint.getRequirement().getMatch());
		// BigDecimal.equals also compares scale, so the amount must keep the two decimals of
		// 1500.00.
		assertEquals(new BigDecimal("1500.00"), constraint.getRequirement().getCost().getAmount());
		assertEquals("ZAR", constraint.getRequirement().getCost().getCurrency());
		// The description shows the amount with an R prefix.
		assertEquals("Approver-limited maximum cost: R1500.00", constraint.getDescription());

		// A target naming no service of the request is dropped, not refused, so the result is a
		// successful empty list.
		assertEquals(Collections.emptyList(), parsed(parse("flight1", "[{\"target\": \"http://www.transit.example/service/hotel/CPT\", \"type\": \"MaxCost\", \"value\": 900}]")));
	}

	@Test
	public void aBadAmountBadJsonOrAServiceWithoutIdIsRefused() {
		// Four refused cases: a string amount, a missing value, truncated JSON, and a valid entry
		// against a service with no id; each is Refused with ValidRequest as its only reason.
		for (ParseEvaluatorConstraintsResponse response : new ParseEvaluatorConstraintsResponse[] {
				parse("flight1", "[{\"target\": \"" + FLIGHT + "\", \"type\": \"MaxCost\", \"value\": \"R1500\"}]"),
				parse("flight1", "[{\"target\": \"" + FLIGHT + "\", \"type\": \"MaxCost\", \"enforce\": true}]"),
				parse("flight1", "[{\"target\": "),
				parse(null, "[{\"target\": \"" + FLIGHT + "\", \"type\": \"MaxCost\", \"value\": 1500.00}]") }) {
			assertEquals(ResponseClassifier.Refused, response.classifier);
			assertEquals(Collections.singleton(ParseEvaluatorConstraintsPrecondition.ValidRequest), response.refusalReasons);
		}
	}

	/**
	 * A travel request that requires one flight, with the given service id.
	 */
	public static CorporateTravelRequest flight(String serviceId) {
		Service flight = new Service();
		// The id may be null, which the refusal test uses to build a service without an id.
		flight.setId(serviceId);
		flight.setUri(FLIGHT);
		CorporateTravelRequest travelRequest = new CorporateTravelRequest();
		travelRequest.setTravel(new CorporateTravelRequest.Travel());
		travelRequest.getTravel().setRequired(new CorporateTravelRequest.Travel.Required());
		travelRequest.getTravel().getRequired().getService().add(flight);
		return travelRequest;
	}

	/**
	 * Parses the JSON against a travel request that requires one flight with the given id.
	 */
	private ParseEvaluatorConstraintsResponse parse(String serviceId, String json) {
		ParseEvaluatorConstraintsRequest request = Contextually.create(ParseEvaluatorConstraintsRequest.class);
		request.evaluationRequest = new EvaluationRequest();
		request.evaluationRequest.approvalRequest = new ApprovalRequest();
		request.evaluationRequest.approvalRequest.businessRequest = flight(serviceId);
		// The type is given by class name alongside the business request itself.
		request.businessRequestType = CorporateTravelRequest.class.getName();
		request.protocol = "http";
		request.providedConstraints = json;
		return parser.parseConstraints(request);
	}

	private static List<Serializable> parsed(ParseEvaluatorConstraintsResponse response) {
		// Fails the test unless parsing succeeded, so callers only ever see a successful result's
		// constraints.
		assertEquals(ResponseClassifier.Success, response.classifier);
		return ((ParsedEvaluatorConstraints) response.result).getParsedConstraints();
	}
}
