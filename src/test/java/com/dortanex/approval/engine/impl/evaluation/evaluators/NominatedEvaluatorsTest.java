/*
 * Calls NominatedEvaluators.determineNextEvaluator directly, without an engine, to check that when
 * the finder hits an unexpected error it answers with a PublishLaterRequestEntry wrapping the same
 * request, so the request is published again later instead of being lost.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluators;

import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertSame;

import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorRequest;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.util.creation.contextual.Contextually;

import org.junit.Test;

/**
 * The nominated route's next evaluator, asked of the finder directly.
 */
public class NominatedEvaluatorsTest {

	@Test
	public void anUnexpectedErrorHasTheRequestTriedAgainLater() {
		NominatedEvaluators evaluators = new NominatedEvaluators();
		// The routing set on the finder matches the request's routing below.
		evaluators.setRouting("nominated");
		DetermineNextEvaluatorRequest request = Contextually.create(DetermineNextEvaluatorRequest.class);
		// A nomination of nobody leaves the finder without a result to read.
		request.approvalRequest = nominated(60, new AnyOfNominations());
		request.organisation = request.approvalRequest.organisation;
		request.routing = "nominated";
		// assertSame checks identity: the entry to be published later is the very request object
		// passed in.
		assertSame(request, ((PublishLaterRequestEntry) evaluators.determineNextEvaluator(request)).entry);
	}
}
