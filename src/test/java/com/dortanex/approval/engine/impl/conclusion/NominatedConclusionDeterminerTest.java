/*
 * Tests the nominated route's conclusion determiner by calling its handler directly, with no
 * deployed engine. Each test builds a request through request(), adds a failure to the evaluation
 * history and casts what the handler returns to the type it expects. In the first test, one
 * evaluator of an any-of pair has failed and the other is still pending, so a refusal is expected.
 * In the second, the failure names no evaluator and gives no description, and the request is
 * expected to be handed back to be published later.
 */
package com.dortanex.approval.engine.impl.conclusion;

import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dortanex.approval.engine.conclusion.DetermineConclusionRequest;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResponse;
import com.dortanex.approval.engine.conclusion.SufficientIndividualEvaluations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.util.creation.contextual.Contextually;

import org.junit.Test;

/**
 * The nominated route's conclusion, asked of the determiner directly.
 */
public class NominatedConclusionDeterminerTest {

	private final NominatedConclusionDeterminer determiner = new NominatedConclusionDeterminer();

	public NominatedConclusionDeterminerTest() {
		// Gives the determiner the same routing value that request() writes on every request it
		// builds.
		determiner.setRouting("nominated");
	}

	private static DetermineConclusionRequest request(EvaluatorNomination nomination) {
		DetermineConclusionRequest request = Contextually.create(DetermineConclusionRequest.class);
		// The approval request comes from TestEngine.nominated. The organisation is copied from it
		// so that the outer request and the approval request agree.
		request.approvalRequest = nominated(60, nomination);
		request.organisation = request.approvalRequest.organisation;
		request.routing = "nominated";
		return request;
	}

	@Test
	public void anAnyOfGroupWhoseLastEvaluatorFailedStillWaitsForTheOther() {
		IndividualNomination failed = evaluator("failed", "mailto:failed@company.example");
		DetermineConclusionRequest request = request(new AnyOfNominations(evaluator("pending", "mailto:pending@company.example"), failed));
		// The failure names the same evaluator info that the nomination carries, so the determiner
		// can match it to that member of the group.
		request.evaluationHistory.add(new EvaluationFailed(failed.getEvaluatorInfo(), "Failed to respond in time"));
		DetermineConclusionResponse response = (DetermineConclusionResponse) determiner.handleDetermineConclusionRequest(request);
		// The first refusal reason is cast to SufficientIndividualEvaluations. An outstanding
		// count of 1 means the failed evaluator no longer counts as outstanding, while the pending
		// one still does.
		assertEquals(Integer.valueOf(1), ((SufficientIndividualEvaluations) response.refusalReasons.iterator().next()).outstandingEvaluationsCount);
	}

	@Test
	public void anUnexpectedErrorHasTheRequestTriedAgainLater() {
		DetermineConclusionRequest request = request(evaluator("asmith", "mailto:asmith@company.example"));
		// An EvaluationFailed built with no arguments carries neither an evaluator nor a
		// description.
		request.evaluationHistory.add(new EvaluationFailed());
		PublishLaterRequestEntry later = (PublishLaterRequestEntry) determiner.handleDetermineConclusionRequest(request);
		assertSame(request, later.entry);
		// The entry to be written later is the very request object passed in, and it is to be
		// written after 60000 ms.
		assertEquals(Long.valueOf(60000), later.writeAfterMS);
	}
}
