/*
 * Tests the approval director through a deployed engine that has the director, storage, the
 * scheduler and the nominated route's beans, reaching it through the space. The tests check that a
 * request with no business request, a conclusion time of now, or a withdrawal of an unknown id is
 * refused with the expected reason. They follow a valid request to its evaluate requests and its
 * Active state, and leave a request unanswered until it expires. One test calls the director's
 * response handlers directly on an entry that is already cancelled. The deployment is started once
 * before all the tests and stopped after them.
 */
package com.dortanex.approval.engine.impl.director;

import static com.dortanex.infrastructure.rio.platform.TestEngine.ask;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluateRequests;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static com.dortanex.infrastructure.rio.platform.TestEngine.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalPreCondition;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.ProcessState;
import com.dortanex.approval.engine.WithdrawApprovalPreCondition;
import com.dortanex.approval.engine.WithdrawApprovalRequest;
import com.dortanex.approval.engine.WithdrawApprovalResponse;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResponse;
import com.dortanex.approval.engine.evaluation.EvaluatorAssigned;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResponse;
import com.dortanex.approval.engine.evaluation.liason.EvaluationResponse;
import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.approval.engine.scheduling.DetermineEvaluatorRequiredResponseTimeResponse;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The director's jobs, with the nominated route deployed and no evaluator proxies, so that what
 * the liaison asks of the evaluators stays in the space.
 */
public class ApprovalDirectorTest {

	private static Deployment engine;
	private static JavaSpace05 space;

	@BeforeClass
	public static void deploy() throws Exception {
		// Started once for the whole class, so every test shares this engine and its space.
		// Entries written with Lease.FOREVER by one test can still be there during the next.
		engine = TestEngine.start("beans = director, storage, scheduler, nominatedConclusion, nominatedEvaluators, nominatedResponseTime, nominatedLiaison");
		space = engine.getSpace();
	}

	@AfterClass
	public static void undeploy() {
		engine.stop();
	}

	@Test
	public void anInvalidOrTooUrgentRequestIsRefused() throws Exception {
		ApprovalRequest withoutBusinessRequest = nominated(60, evaluator("asmith", "mailto:asmith@company.example"));
		// Clearing businessRequest makes the request invalid, and ValidRequest is then the only
		// refusal reason expected.
		withoutBusinessRequest.businessRequest = null;
		ApprovalResponse response = ask(space, withoutBusinessRequest, new ApprovalResponse(), 10000);
		assertEquals(ResponseClassifier.Refused, response.classifier);
		assertEquals(Collections.singleton(ApprovalPreCondition.ValidRequest), response.refusalReasons);

		ApprovalRequest tooUrgent = nominated(60, evaluator("asmith", "mailto:asmith@company.example"));
		// A required conclusion time of now leaves no time to conclude, and
		// ObtainableConclusionTime alone is expected.
		tooUrgent.requiredConclusionTime.setTimeInMillis(System.currentTimeMillis());
		response = ask(space, tooUrgent, new ApprovalResponse(), 10000);
		assertEquals(Collections.singleton(ApprovalPreCondition.ObtainableConclusionTime), response.refusalReasons);
	}

	@Test
	public void aValidRequestAsksItsEvaluatorOnEachChannelAndStaysActive() throws Exception {
		ApprovalRequest request = nominated(60, evaluator("asmith", "mailto:asmith@company.example", "sms:+27820000002"));
		// Written straight into the space rather than through ask, since no ApprovalResponse is
		// expected while the approval stays open.
		space.write(request, null, Lease.FOREVER);
		Set<String> protocols = new HashSet<String>();
		// Reads three evaluate requests for this approval. Their protocols, gathered into a set,
		// must be exactly mailto, sms and http.
		for (EvaluateRequest evaluateRequest : evaluateRequests(space, request.id, 3)) {
			protocols.add(evaluateRequest.protocol);
		}
		assertEquals(new HashSet<String>(Arrays.asList("mailto", "sms", "http")), protocols);

		// The director adds the assignment to the history in a pass of its own: asks until it is there.
		GetApprovalStateResponse state = null;
		// Polls every 200 ms for up to 10000 ms, each state call waiting up to 20000 ms. It stops
		// once a state with a non-empty history comes back.
		for (long end = System.currentTimeMillis() + 10000; (state == null || state.result.getEvaluationHistory().isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(200)) {
			state = TestEngine.state(space, request.id, 20000);
		}
		assertEquals(ProcessState.Active, state.result.getProcessState());
		assertTrue(state.result.getEvaluationHistory().get(0) instanceof EvaluatorAssigned);
	}

	@Test
	public void anUnansweredRequestExpiresAtItsRequiredConclusionTime() throws Exception {
		// The first argument of nominated is 4 here against 60 elsewhere, so the request is
		// expected to expire within the 30000 ms that ask waits. It should fail with the expiry
		// message.
		ApprovalResponse response = ask(space, nominated(4, evaluator("asmith", "mailto:asmith@company.example")), new ApprovalResponse(), 30000);
		assertEquals(ResponseClassifier.Failed, response.classifier);
		assertTrue(response.failureReason, response.failureReason.endsWith("was not concluded within the allocated time period and has expired"));
	}

	@Test
	public void aLateAnswerForAnEndedApprovalLeavesItsStateInTheSpace() {
		// A director built with new, outside the deployment, is enough here because its handlers
		// are called directly with the entry.
		ApprovalDirector director = new ApprovalDirector();
		ApprovalProcessStateEntry ended = Contextually.create(ApprovalProcessStateEntry.class, nominated(60, evaluator("asmith", "mailto:asmith@company.example")));
		// Fully qualified because the imported com.dortanex.approval.engine.ProcessState has the
		// same simple name.
		ended.state = com.dortanex.infrastructure.jini.space.soa.ProcessState.Cancelled;
		Set<ApprovalProcessStateEntry> writtenBack = Collections.singleton(ended);
		// Each of the four handlers is given an empty response for an approval in the Cancelled
		// state. Each must return a set holding only that entry, which is what gets written back
		// to the space.
		assertEquals(writtenBack, director.handleDetermineConclusionResponse(new DetermineConclusionResponse(), ended));
		assertEquals(writtenBack, director.handleDetermineEvaluatorRequiredResponseTimeResponse(new DetermineEvaluatorRequiredResponseTimeResponse(), ended));
		assertEquals(writtenBack, director.handleDetermineNextEvaluatorResponse(new DetermineNextEvaluatorResponse(), ended));
		assertEquals(writtenBack, director.handleEvaluationResponse(new EvaluationResponse(), ended));
	}

	@Test
	public void withdrawingAnUnknownApprovalIsRefused() throws Exception {
		WithdrawApprovalRequest request = Contextually.create(WithdrawApprovalRequest.class);
		// No approval has this id, so KnownRequest is the only refusal reason expected.
		request.approvalId = "no such approval";
		request.withdrawnBy = person("http://www.company.example/staff/jdoe");
		WithdrawApprovalResponse response = ask(space, request, new WithdrawApprovalResponse(), 20000);
		assertEquals(Collections.singleton(WithdrawApprovalPreCondition.KnownRequest), response.refusalReasons);
	}
}
