/*
 * Drives the evaluation web page end to end over HTTP against one engine shared by all tests,
 * which deploy() must start before any test runs and undeploy() stops once. Each test writes a
 * nominated flight request into the space through open(), which polls for the WebEvaluation ticket
 * the web proxy writes and returns the page address from its contact channel. get() and post()
 * then act as a browser on that page. provided() takes the approval's ApprovalResponse and reads
 * the last event of its history to see what the form submitted.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.web;

import static com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing.TransITJsonEvaluationConstraintsParserTest.FLIGHT;
import static com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing.TransITJsonEvaluationConstraintsParserTest.flight;
import static com.dortanex.infrastructure.rio.platform.TestEngine.ask;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static com.dortanex.infrastructure.rio.platform.TestEngine.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.WithdrawApprovalRequest;
import com.dortanex.approval.engine.WithdrawApprovalResponse;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.transit._2008a.Constraint;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;
import net.jini.space.MatchSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The evaluation pages over HTTP, with the nominated route, the web proxy, the web resources and the
 * constraints parser deployed. The liaison may use the http channel alone, so the page is the
 * evaluators' only channel.
 */
public class ApprovalEvaluationWebResourcesTest {

	/**
	 * Shared by every test; each builds a fresh request through trip(), so tests tell their
	 * approvals apart by request id.
	 */
	private static Deployment engine;
	private static JavaSpace05 space;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void deploy() throws Exception {
		engine = TestEngine.start("beans = director, storage, scheduler, nominatedConclusion, nominatedEvaluators, nominatedResponseTime, nominatedLiaison, webProxy, web, constraintsParser",
				"nominatedLiaison.allowedCommunicationChannels = http");
		space = engine.getSpace();
	}

	@AfterClass
	public static void undeploy() {
		engine.stop();
	}

	@Test
	public void thePageShowsTheRequestWithItsFormAndItsCssLoads() throws Exception {
		String page = open(trip());
		String body = get(page).body();
		// The form's action must equal the page's own address, so a submission posts back to the
		// same evaluation.
		for (String shown : new String[] { "Please approve my trip.", "jdoe", "uri=" + FLIGHT, "action=\"" + page + "\"",
				"name=\"evaluation\" value=\"Approved\"", "name=\"evaluation\" value=\"Rejected\"", "name=\"messageToRequestor\"", "name=\"constraints\"" }) {
			assertTrue(shown, body.contains(shown));
		}
		// resolve replaces the last path segment, so for a page at .../resources/evaluation/abc
		// the stylesheet is fetched from .../resources/evaluation/css/evaluation.css.
		HttpResponse<String> css = get(URI.create(page).resolve("css/evaluation.css").toString());
		assertEquals(200, css.statusCode());
		assertEquals("text/css", css.headers().firstValue("Content-Type").get());
	}

	@Test
	public void anEvaluationPostedFromTheFormConcludesTheApproval() throws Exception {
		ApprovalRequest request = trip();
		String page = open(request);
		// The message is sent with surrounding spaces, and the next assertions expect it trimmed.
		assertEquals("Thank you for your Approved evaluation, it has been recorded.", post(page, "Approved", " Have a good trip ", ""));
		EvaluationProvided provided = provided(request);
		assertEquals(Evaluation.Approved, provided.getOutcome());
		assertEquals("Have a good trip", provided.getMessageToRequestor());
		// The event's via list records the page address through which the evaluation arrived.
		assertEquals(page, provided.getVia().get(0).getUrl());

		// A new approval is needed because provided() took the first one's response out of the
		// space.
		request = trip();
		post(open(request), "Rejected", "", "");
		assertEquals(Evaluation.Rejected, provided(request).getOutcome());
	}

	@Test
	public void constraintsTypedOnTheFormAreParsedOntoTheEvaluation() throws Exception {
		ApprovalRequest request = trip();
		// A valid constraint list yields one Constraint bound to the request's flight1 service.
		post(open(request), "Approved", "", "[{\"target\": \"" + FLIGHT + "\", \"type\": \"MaxCost\", \"value\": 1500.00, \"enforce\": true}]");
		List<Serializable> constraints = provided(request).getConstraints();
		assertEquals(1, constraints.size());
		assertEquals("flight1", ((Constraint) constraints.get(0)).getTarget().getId());

		request = trip();
		// A string amount makes the constraints unparseable, yet the approval still concludes,
		// with an empty constraint list.
		post(open(request), "Approved", "", "[{\"target\": \"" + FLIGHT + "\", \"type\": \"MaxCost\", \"value\": \"R1500\"}]");
		assertEquals(Collections.emptyList(), provided(request).getConstraints());
	}

	@Test
	public void aClosedEvaluationIsNoLongerAvailable() throws Exception {
		// An id with no open evaluation behind it: both a GET and a POST are answered with an
		// explanatory message in the body.
		String unknown = TestEngine.web + "resources/evaluation/no-such-evaluation";
		assertTrue(get(unknown).body().contains("is no longer available"));
		assertTrue(post(unknown, "Approved", "", "").contains("is no longer open for evaluation"));

		ApprovalRequest request = trip();
		String page = open(request);
		post(page, "Approved", "", "");
		// Once the approval has concluded, the same address no longer serves the form.
		assertTrue(get(page).body().contains("is no longer available"));

		request = trip();
		page = open(request);
		WithdrawApprovalRequest withdraw = Contextually.create(WithdrawApprovalRequest.class);
		withdraw.approvalId = request.id;
		withdraw.withdrawnBy = person("http://www.company.example/staff/jdoe");
		ask(space, withdraw, new WithdrawApprovalResponse(), 20000);
		String body = get(page).body();
		// Withdrawal closes the page asynchronously, so the page is re-read every 200 ms for up to
		// ten seconds; the assertion after the loop includes the last body in its failure message.
		for (long end = System.currentTimeMillis() + 10000; !body.contains("is no longer available") && System.currentTimeMillis() < end; body = get(page).body()) {
			Thread.sleep(200);
		}
		assertTrue(body, body.contains("is no longer available"));
	}

	/**
	 * A nominated request for a flight.
	 */
	private static ApprovalRequest trip() {
		// One nominated evaluator whose only contact is a mailto address, so with the liaison
		// limited to http the web page is the one route to an evaluation.
		ApprovalRequest request = nominated(60, evaluator("asmith", "mailto:asmith@company.example"));
		request.businessRequest = flight("flight1");
		return request;
	}

	/**
	 * Writes the request and returns the address of its evaluation page once the web proxy has opened it.
	 */
	private static String open(ApprovalRequest request) throws Exception {
		// Lease.FOREVER keeps the request in the space until the engine takes it.
		space.write(request, null, Lease.FOREVER);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			// contents() returns a snapshot of every WebEvaluation in the space without removing
			// any, so tickets left by earlier tests are also scanned and filtered by approval id.
			MatchSet tickets = space.contents(Collections.singleton(new WebEvaluation()), null, Lease.ANY, Long.MAX_VALUE);
			for (Entry next = tickets.next(); next != null; next = tickets.next()) {
				WebEvaluation ticket = (WebEvaluation) next;
				if (ticket.startedBy.evaluationRequest.approvalRequest.id.equals(request.id)) return ticket.startedBy.contactChannel.getUrl();
			}
		}
		// Reached only when no matching ticket appeared within twenty seconds.
		throw new AssertionError("No evaluation page opened for " + request.id);
	}

	/**
	 * The evaluation provided last in the history of the approval's response.
	 */
	private static EvaluationProvided provided(ApprovalRequest request) throws Exception {
		ApprovalResponse response = new ApprovalResponse();
		response.responseToId = request.id;
		// take removes the response, so each approval's response can be read this way only once.
		response = (ApprovalResponse) space.take(response, null, 20000);
		List<EvaluationEvent> history = response.result.getEvaluationHistory();
		// The last history event is expected to be the evaluation that concluded the approval, so
		// the cast follows from a single evaluator answering.
		return (EvaluationProvided) history.get(history.size() - 1);
	}

	private static HttpResponse<String> get(String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String post(String url, String evaluation, String messageToRequestor, String constraints) throws Exception {
		// The evaluation value goes unencoded, which holds for the plain words passed here, while
		// the two free-text fields are UTF-8 URL-encoded, so an empty string sends an empty field.
		String form = "evaluation=" + evaluation + "&messageToRequestor=" + URLEncoder.encode(messageToRequestor, StandardCharsets.UTF_8)
				+ "&constraints=" + URLEncoder.encode(constraints, StandardCharsets.UTF_8);
		return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
