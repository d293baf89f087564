/*
 * Drives evaluation by e-mail end to end on the engine that ChannelTests deploys. Each test
 * submits an approval and waits up to 20000 ms for the evaluator's mail in the outbox. It then
 * drops a reply into the inbox and takes the approval's response. The tests cover an approval with
 * a message and its confirmation, all-of and any-of groups, the organisation route, an
 * acknowledgement, two unreadable replies, a reminder, and a reply without In-Reply-To, which
 * changes nothing.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.email;

import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluatorAcknowledged;
import com.dortanex.approval.engine.impl.evaluation.evaluator.ChannelTests;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The jobs of evaluating by e-mail, through the deployed engine: evaluators find their mail in the
 * mail gateway's outbox and drop their replies into its inbox.
 */
public class EMailChannelTest extends ChannelTests {

	private static MimeMessage asked(String name) throws Exception {
		// mail() never returns a file twice, so asking again for the same name looks for a further
		// request mail.
		return mail(name + "@company.example", "Approval request", 20000);
	}

	@Test
	public void anApprovedReplyConcludesTheApprovalAndIsConfirmed() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("approver", "mailto:approver@company.example")));
		// The first line decides the outcome, and the second becomes the message to the requester,
		// as the assertions below check.
		reply(asked("approver"), "Approved\nHave a good trip.");
		EvaluationProvided provided = event(concluded(request, Evaluation.Approved).result.getEvaluationHistory(), EvaluationProvided.class);
		assertEquals(Evaluation.Approved, provided.getOutcome());
		assertEquals("Have a good trip.", provided.getMessageToRequestor());
		ApprovalConcludedEvent concludedEvent = new ApprovalConcludedEvent();
		concludedEvent.inContextOf = request.id;
		// read, not take, leaves the concluded event in the space.
		assertNotNull(space.read(concludedEvent, null, 10000));
		assertNotNull(mail("approver@company.example", "we got your approval", 20000));
	}

	@Test
	public void allOfTwoNeedsBothInTurnAndAnyOfTheFirstApproval() throws Exception {
		// Three approvals are submitted together. Their mails are matched by address, so the
		// replies below can come in any order.
		ApprovalRequest allApprove = submit(nominated(60, new AllOfNominations(evaluator("all1", "mailto:all1@company.example"), evaluator("all2", "mailto:all2@company.example"))));
		ApprovalRequest oneRejects = submit(nominated(60, new AllOfNominations(evaluator("reject1", "mailto:reject1@company.example"), evaluator("reject2", "mailto:reject2@company.example"))));
		ApprovalRequest anyApproves = submit(nominated(60, new AnyOfNominations(evaluator("any1", "mailto:any1@company.example"), evaluator("any2", "mailto:any2@company.example"))));
		reply(asked("all1"), "Approved");
		reply(asked("reject1"), "Rejected");
		reply(asked("any1"), "Yes");
		// oneRejects concludes before all2 is asked, so one rejection is enough to end an all-of
		// group.
		concluded(oneRejects, Evaluation.Rejected);
		concluded(anyApproves, Evaluation.Approved);
		reply(asked("all2"), "Approved");
		concluded(allApprove, Evaluation.Approved);
		// A wait of 0 still scans the outbox once, because sent() loops with do-while. Null means
		// no request mail went to the second member of either group.
		assertNull(mail("reject2@company.example", "Approval request", 0));
		assertNull(mail("any2@company.example", "Approval request", 0));
	}

	@Test
	public void theOrganisationEvaluatorConcludes() throws Exception {
		// submitToOrganisation clears the evaluation strategy, so the organisation's evaluator is
		// the one asked, by mail.
		ApprovalRequest request = submitToOrganisation();
		reply(mail("evaluator@organisation.example", "Approval request", 20000), "Rejected");
		concluded(request, Evaluation.Rejected);
	}

	@Test
	public void anAcknowledgementIsConfirmedAndTheApprovalStaysOpen() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("acknowledger", "mailto:acknowledger@company.example")));
		MimeMessage asked = asked("acknowledger");
		// The same request mail is answered twice. The acknowledgement leaves the approval open
		// for the Approved reply that follows.
		reply(asked, "Acknowledged");
		assertNotNull(mail("acknowledger@company.example", "Acknowledgement received", 20000));
		reply(asked, "Approved");
		assertNotNull(event(concluded(request, Evaluation.Approved).result.getEvaluationHistory(), EvaluatorAcknowledged.class));
	}

	@Test
	public void aSecondUnreadableReplyUnassignsTheEvaluatorAndTheNextOneIsAsked() throws Exception {
		ApprovalRequest request = submit(nominated(60, new AnyOfNominations(evaluator("puzzled", "mailto:puzzled@company.example"), evaluator("next", "mailto:next@company.example"))));
		reply(asked("puzzled"), "Maybe");
		// The first unreadable reply brings a retry mail whose subject ends in "(retry)". An
		// unreadable answer to that one unassigns the evaluator.
		reply(mail("puzzled@company.example", "Approval request (retry)", 20000), "Perhaps");
		assertNotNull(mail("puzzled@company.example", "unassigned from an Approval", 20000));
		reply(asked("next"), "Approved");
		concluded(request, Evaluation.Approved);
	}

	@Test
	public void aReminderIsMailed() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("reminded", "mailto:reminded@company.example")));
		assertNotNull(asked("reminded"));
		// remind reads the request's open LiaisonProcess and writes a reminder for its evaluator
		// on the mailto channel.
		remind(request, "mailto");
		assertNotNull(mail("reminded@company.example", "Reminder of outstanding Approval(s)", 20000));
	}

	@Test
	public void aMailWithoutInReplyToChangesNothing() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("stray", "mailto:stray@company.example")));
		MimeMessage asked = asked("stray");
		// A null mail drops a reply without In-Reply-To. settled() waits until it has been read,
		// and the proper reply that follows still decides the outcome.
		reply((MimeMessage) null, "Approved");
		settled();
		reply(asked, "Rejected");
		concluded(request, Evaluation.Rejected);
	}
}
