/*
 * Drives evaluation by SMS end to end on the engine that ChannelTests deploys. Each test waits for
 * the text to a number in the SMS outbox and replies into the inbox with the same Exchange header.
 * It then checks the approval's response or state. The tests cover yes and no, a race between mail
 * and text on the organisation route, two unreadable replies, a failed delivery and a reminder.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.sms;

import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.GetApprovalStateResult;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.impl.evaluation.evaluator.ChannelTests;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;

import org.junit.Test;

/**
 * The jobs of evaluating by SMS, through the deployed engine: evaluators find their texts in the
 * SMS gateway's outbox and drop their replies into its inbox.
 */
public class ShortMessageChannelTest extends ChannelTests {

	@Test
	public void yesApprovesAndNoRejects() throws Exception {
		ApprovalRequest approved = submit(nominated(60, evaluator("texter", "sms:+27820000010")));
		ApprovalRequest rejected = submit(nominated(60, evaluator("refuser", "sms:+27820000011")));
		// reply() copies the Exchange line of the text it answers, which is how the reply is tied
		// to its exchange.
		reply(text("+27820000010", 20000), "yes");
		reply(text("+27820000011", 20000), "no");
		concluded(approved, Evaluation.Approved);
		concluded(rejected, Evaluation.Rejected);
		// The next text to the approver's number is the confirmation of its evaluation.
		assertTrue(text("+27820000010", 20000).contains("Thank you, your evaluation (Approved)"));
	}

	@Test
	public void theFirstAnswerOnEitherChannelConcludes() throws Exception {
		ApprovalRequest request = submitToOrganisation();
		// The organisation's evaluator is reached both by text and by mail. The text is kept, and
		// the mail is answered first.
		String text = text("+27820000001", 20000);
		reply(mail("evaluator@organisation.example", "Approval request", 20000), "Approved");
		concluded(request, Evaluation.Approved);
		// The late "no" by text is left until settled() shows it was read. The conclusion must
		// stay Approved, with exactly one EvaluationProvided in the history.
		reply(text, "no");
		settled();
		GetApprovalStateResult state = state(request).result;
		assertEquals(Evaluation.Approved, state.getConclusion());
		int provided = 0;
		for (EvaluationEvent event : state.getEvaluationHistory()) {
			if (event instanceof EvaluationProvided) provided++;
		}
		assertEquals(1, provided);
	}

	@Test
	public void aSecondUnreadableReplyFailsTheEvaluation() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("puzzled", "sms:+27820000012")));
		reply(text("+27820000012", 20000), "maybe");
		// The first unreadable reply brings a retry text. An unreadable answer to that one
		// unassigns the sole evaluator, so the approval fails.
		String retry = text("+27820000012", 20000);
		assertTrue(retry.contains("Your reply could not be read."));
		reply(retry, "perhaps");
		assertTrue(text("+27820000012", 20000).contains("You are no longer asked to evaluate"));
		assertEquals(ResponseClassifier.Failed, response(request).classifier);
	}

	@Test
	public void aFailedDeliveryFailsTheEvaluation() throws Exception {
		// An sms address that is not a number makes the delivery fail, and the evaluation failure
		// says so.
		ApprovalRequest request = submit(nominated(60, evaluator("unreachable", "sms:unknown")));
		assertEquals(ResponseClassifier.Failed, response(request).classifier);
		EvaluationFailed failed = event(state(request).result.getEvaluationHistory(), EvaluationFailed.class);
		assertTrue(failed.getFailureDescription(), failed.getFailureDescription().contains("Message delivery failed"));
	}

	@Test
	public void aReminderIsTexted() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("reminded", "sms:+27820000013")));
		assertNotNull(text("+27820000013", 20000));
		// The reminder goes out on the sms channel to the evaluator of the request's open liaison
		// process.
		remind(request, "sms");
		assertTrue(text("+27820000013", 20000).contains("Still waiting for your evaluation"));
	}
}
