/*
 * Runs withdrawals and evaluator deadlines through the engine that ChannelTests deploys, reading
 * the gateway's outbox for the mails sent to evaluators. The withdrawal test checks several steps
 * in turn: a refusal when no withdrawer is named, success when the requester withdraws, and the
 * unassignment mail. It then checks the RequestNotWithdrawn refusal on the approval itself, that a
 * late reply brings no confirmation, and that the state is Cancelled both in the space and in the
 * database. The deadline test leaves the first evaluator of an any-of pair unanswered, so that it
 * is unassigned and the second is asked.
 */
package com.dortanex.approval.engine.impl.director;

import static com.dortanex.infrastructure.rio.platform.TestEngine.ask;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalPreCondition;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.ApprovalWithdrawn;
import com.dortanex.approval.engine.ProcessState;
import com.dortanex.approval.engine.WithdrawApprovalPreCondition;
import com.dortanex.approval.engine.WithdrawApprovalRequest;
import com.dortanex.approval.engine.WithdrawApprovalResponse;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.impl.evaluation.evaluator.ChannelTests;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.util.creation.contextual.Contextually;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Withdrawals and evaluator deadlines, through the deployed engine and its mail. An evaluator has a
 * tenth of the time left before the approval's conclusion time.
 */
public class WithdrawalAndDeadlineTest extends ChannelTests {

	@BeforeClass
	public static void deploy() throws Exception {
		// This static deploy() hides ChannelTests.deploy(), so JUnit 4 runs only this one. It
		// passes two response-time overrides to deploy(String...): no minimum period, and a
		// fraction of 0.1 of the time left.
		deploy("nominatedResponseTime.minimumEvaluatorResponseTimePeriod = PT0S", "nominatedResponseTime.fractionalEvaluatorResponseTimeCalculator = 0.1");
	}

	/**
	 * When saysWho is false, withdrawnBy is null, which the first call expects to be refused as
	 * ValidRequest. When it is true, the withdrawer is the approval's own requester.
	 */
	private static WithdrawApprovalResponse withdraw(ApprovalRequest request, boolean saysWho, long waitMs) throws Exception {
		WithdrawApprovalRequest withdrawal = Contextually.create(WithdrawApprovalRequest.class);
		withdrawal.approvalId = request.id;
		withdrawal.withdrawnBy = saysWho ? request.requestedBy : null;
		return ask(space, withdrawal, new WithdrawApprovalResponse(), waitMs);
	}

	@Test
	public void aWithdrawalUnassignsTheEvaluatorAndCancelsTheApproval() throws Exception {
		ApprovalRequest request = submit(nominated(600, evaluator("withdrawn", "mailto:withdrawn@company.example")));
		// The request mail is kept so that the evaluator can answer it after the withdrawal.
		MimeMessage asked = mail("withdrawn@company.example", "Approval request", 20000);
		assertEquals(Collections.singleton(WithdrawApprovalPreCondition.ValidRequest), withdraw(request, false, 20000).refusalReasons);

		WithdrawApprovalResponse withdrawn = withdraw(request, true, 20000);
		assertEquals(ResponseClassifier.Success, withdrawn.classifier);
		assertTrue(withdrawn.result instanceof ApprovalWithdrawn);
		assertNotNull(mail("withdrawn@company.example", "unassigned from an Approval", 20000));
		// Once the approval is withdrawn, its own ApprovalResponse is a refusal carrying
		// RequestNotWithdrawn.
		assertEquals(Collections.singleton(ApprovalPreCondition.RequestNotWithdrawn), response(request).refusalReasons);

		reply(asked, "Approved");
		// Waits until the gateway has read the late Approved reply. Only then does it check, over
		// 2000 ms, that no confirmation mail follows.
		settled();
		assertNull(mail("withdrawn@company.example", "we got your approval", 2000));
		assertEquals(ProcessState.Cancelled, state(request).result.getProcessState());
		// Reads the stored copy of the approval by its id, to check that the processstate column
		// also reads Cancelled.
		try (Connection database = DriverManager.getConnection("jdbc:postgresql://localhost:5432/approval", "approval", "approval");
				PreparedStatement stored = database.prepareStatement("SELECT processstate FROM approvalprocessstateentry WHERE id = ?")) {
			stored.setString(1, request.id);
			ResultSet row = stored.executeQuery();
			assertTrue(row.next());
			assertEquals("Cancelled", row.getString(1));
		}
		// A third withdrawal is refused as KnownRequest because, once stored, the approval is no
		// longer in the space.
		assertEquals("a stored approval has left the space", Collections.singleton(WithdrawApprovalPreCondition.KnownRequest), withdraw(request, true, 20000).refusalReasons);
	}

	@Test
	public void anEvaluatorWhoDoesNotAnswerInTimeIsUnassignedAndTheNextIsAsked() throws Exception {
		// With two any-of evaluators and the 0.1 fraction, the first is expected to run out of
		// time within the 20000 ms mail waits that follow.
		ApprovalRequest request = submit(nominated(40, new AnyOfNominations(evaluator("late1", "mailto:late1@company.example"), evaluator("late2", "mailto:late2@company.example"))));
		assertNotNull(mail("late1@company.example", "Approval request", 20000));
		assertNotNull(mail("late1@company.example", "unassigned from an Approval", 20000));
		assertNotNull(mail("late2@company.example", "Approval request", 20000));
		ApprovalResponse response = response(request);
		assertEquals(ResponseClassifier.Failed, response.classifier);
		// The first EvaluationFailed in the history must carry the description "Failed to respond
		// in time".
		EvaluationFailed failed = event(state(request).result.getEvaluationHistory(), EvaluationFailed.class);
		assertEquals("Failed to respond in time", failed.getFailureDescription());
	}
}
