/*
 * Starts one engine with the nominated route, a liaison limited to mailto and a four-second retry
 * delay, then plays the channel's part itself. answer() writes an approval, takes the
 * EvaluateRequest the liaison produces and writes back a failure or refusal notification built
 * from it. Each test then watches the liaison's next move: a new EvaluateRequest, read through
 * evaluateRequests, or an EvaluatorUnassignedNotification taken by unassignment().
 */
package com.dortanex.approval.engine.impl.evaluation.liason;

import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluateRequests;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationRefused;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluatorUnassignedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationFailedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRefusedNotification;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.List;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the liaison does with a channel's failure or refusal. No evaluator proxy is deployed: the
 * tests answer an EvaluateRequest the way a channel does.
 */
public class SimpleConcurrentEvaluatorLiaisonTest {

	private static Deployment engine;
	private static JavaSpace05 space;

	@BeforeClass
	public static void deploy() throws Exception {
		// PT4S is an ISO-8601 duration of four seconds, which the retry test measures against.
		engine = TestEngine.start("beans = director, storage, scheduler, nominatedConclusion, nominatedEvaluators, nominatedResponseTime, nominatedLiaison",
				"nominatedLiaison.allowedCommunicationChannels = mailto", "nominatedLiaison.retryDelay = PT4S");
		space = engine.getSpace();
	}

	@AfterClass
	public static void undeploy() {
		engine.stop();
	}

	/**
	 * Takes the approval's EvaluateRequest and writes the channel's answer to it.
	 */
	private static EvaluateRequest answer(ApprovalRequest request, Class<? extends EvaluationNotification> type, String reason) throws Exception {
		space.write(request, null, Lease.FOREVER);
		EvaluateRequest template = new EvaluateRequest();
		// The id of the one EvaluateRequest found for this approval makes the template match only
		// that request, so take cannot grab one belonging to another approval.
		template.id = evaluateRequests(space, request.id, 1).get(0).id;
		EvaluateRequest evaluateRequest = (EvaluateRequest) space.take(template, null, 10000);
		// The notification is created with the taken EvaluateRequest as its context.
		EvaluationNotification notification = Contextually.create(type, evaluateRequest);
		// Only the failed and refused notification types are passed in; any other
		// EvaluationNotification would fail the cast on the else branch.
		if (notification instanceof EvaluationFailedNotification) ((EvaluationFailedNotification) notification).failureDescription = reason;
		else ((EvaluationRefusedNotification) notification).refusalReason = reason;
		space.write(notification, null, Lease.FOREVER);
		return evaluateRequest;
	}

	private static EvaluatorUnassignedNotification unassignment(EvaluateRequest evaluateRequest) throws Exception {
		EvaluatorUnassignedNotification template = new EvaluatorUnassignedNotification();
		// Matching on sourceProcess picks out the unassignment that belongs to this evaluation.
		template.sourceProcess = evaluateRequest.sourceProcess;
		return (EvaluatorUnassignedNotification) space.take(template, null, 20000);
	}

	@Test
	public void aFailedChannelIsRetriedAfterTheDelayWhenThereIsTimeAndElseTheEvaluationFails() throws Exception {
		ApprovalRequest withTime = nominated(60, evaluator("asmith", "mailto:asmith@company.example"));
		EvaluateRequest first = answer(withTime, EvaluationFailedNotification.class, "Mail server down");
		// Measured right after the failure is written, so the check below covers the wait before
		// the retry; 3500 ms leaves 500 ms of slack under the four-second delay.
		long failedAt = System.currentTimeMillis();
		List<EvaluateRequest> retries = evaluateRequests(space, withTime.id, 1);
		assertEquals(Boolean.TRUE, retries.get(0).isRetry);
		// The retry goes back through the same contact channel rather than to another evaluator.
		assertEquals(first.contactChannel, retries.get(0).contactChannel);
		assertTrue(System.currentTimeMillis() - failedAt >= 3500);

		// The smaller first argument leaves too little time for a retry, so the same failure ends
		// the evaluation, and the reason carries the channel's description.
		EvaluateRequest late = answer(nominated(3, evaluator("bjones", "mailto:bjones@company.example")), EvaluationFailedNotification.class, "Mail server down");
		assertEquals("Failed to communicate with evaluator due to: Mail server down", unassignment(late).unassignment.getReason());
	}

	@Test
	public void aRefusalFailsTheEvaluationAndTheNextEvaluatorIsAsked() throws Exception {
		ApprovalRequest request = nominated(60, new AnyOfNominations(evaluator("asmith", "mailto:asmith@company.example"), evaluator("bjones", "mailto:bjones@company.example")));
		EvaluateRequest refused = answer(request, EvaluationRefusedNotification.class, "On leave");
		EvaluatorUnassignedNotification unassignment = unassignment(refused);
		assertEquals("Evaluator refused to evaluate", unassignment.unassignment.getReason());
		// The refusal is recorded as the last event of the evaluation's history.
		assertTrue(unassignment.evaluationRequest.evaluationHistory.get(unassignment.evaluationRequest.evaluationHistory.size() - 1) instanceof EvaluationRefused);
		EvaluateRequest next = evaluateRequests(space, request.id, 1).get(0);
		// With AnyOfNominations the second nominee is asked next, in a fresh request that is not a
		// retry.
		assertEquals("mailto:bjones@company.example", next.contactChannel.getUrl());
		assertEquals(Boolean.FALSE, next.isRetry);
	}
}
