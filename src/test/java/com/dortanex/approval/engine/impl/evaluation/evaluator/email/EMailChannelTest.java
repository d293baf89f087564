package com.dortanex.approval.engine.impl.evaluation.evaluator.email;

import static com.dortanex.approval.engine.impl.evaluation.evaluator.Channels.mail;
import static com.dortanex.approval.engine.impl.evaluation.evaluator.Channels.reply;
import static com.dortanex.approval.engine.impl.evaluation.evaluator.Channels.response;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluatorAcknowledged;
import com.dortanex.approval.engine.evaluation.evaluator.OutstandingEvaluationsReminder;
import com.dortanex.approval.engine.impl.evaluation.evaluator.Channels;
import com.dortanex.approval.engine.impl.evaluation.liason.LiaisonProcess;
import com.dortanex.communication.email.MailReceived;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.util.creation.contextual.Contextually;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace;
import net.jini.space.JavaSpace05;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of evaluating by e-mail, through the deployed engine: evaluators find their mail in the
 * mail gateway's outbox and drop their replies into its inbox.
 */
public class EMailChannelTest {

	@ClassRule
	public static final TemporaryFolder temporaryFolder = new TemporaryFolder();

	private static Path folder;
	private static Deployment engine;
	private static JavaSpace05 space;

	@BeforeClass
	public static void deploy() throws Exception {
		folder = temporaryFolder.getRoot().toPath();
		engine = Channels.start(folder);
		space = engine.getSpace();
	}

	@AfterClass
	public static void undeploy() {
		engine.stop();
	}

	private static ApprovalRequest submit(ApprovalRequest request) throws Exception {
		space.write(request, null, Lease.FOREVER);
		return request;
	}

	private static MimeMessage asked(String name) throws Exception {
		return mail(folder, name + "@company.example", "Approval request", 20000);
	}

	private static ApprovalResponse concluded(ApprovalRequest request, Evaluation conclusion) throws Exception {
		ApprovalResponse response = response(space, request, 30000);
		assertEquals(ResponseClassifier.Success, response.classifier);
		assertEquals(conclusion, response.result.getConclusion());
		return response;
	}

	private static <T extends EvaluationEvent> T event(ApprovalResponse response, Class<T> type) {
		for (EvaluationEvent event : response.result.getEvaluationHistory()) {
			if (type.isInstance(event)) return type.cast(event);
		}
		return null;
	}

	@Test
	public void anApprovedReplyConcludesTheApprovalAndIsConfirmed() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("approver", "mailto:approver@company.example")));
		reply(folder, asked("approver"), "Approved\nHave a good trip.");
		ApprovalResponse response = concluded(request, Evaluation.Approved);
		EvaluationProvided provided = event(response, EvaluationProvided.class);
		assertEquals(Evaluation.Approved, provided.getOutcome());
		assertEquals("Have a good trip.", provided.getMessageToRequestor());
		ApprovalConcludedEvent concludedEvent = new ApprovalConcludedEvent();
		concludedEvent.inContextOf = request.id;
		assertNotNull(space.read(concludedEvent, null, 10000));
		assertNotNull(mail(folder, "approver@company.example", "we got your approval", 20000));
	}

	@Test
	public void allOfTwoNeedsBothInTurnAndAnyOfTheFirstApproval() throws Exception {
		ApprovalRequest allApprove = submit(nominated(60, new AllOfNominations(evaluator("all1", "mailto:all1@company.example"), evaluator("all2", "mailto:all2@company.example"))));
		ApprovalRequest oneRejects = submit(nominated(60, new AllOfNominations(evaluator("reject1", "mailto:reject1@company.example"), evaluator("reject2", "mailto:reject2@company.example"))));
		ApprovalRequest anyApproves = submit(nominated(60, new AnyOfNominations(evaluator("any1", "mailto:any1@company.example"), evaluator("any2", "mailto:any2@company.example"))));
		reply(folder, asked("all1"), "Approved");
		reply(folder, asked("reject1"), "Rejected");
		reply(folder, asked("any1"), "Yes");
		concluded(oneRejects, Evaluation.Rejected);
		concluded(anyApproves, Evaluation.Approved);
		reply(folder, asked("all2"), "Approved");
		concluded(allApprove, Evaluation.Approved);
		assertNull(mail(folder, "reject2@company.example", "Approval request", 0));
		assertNull(mail(folder, "any2@company.example", "Approval request", 0));
	}

	@Test
	public void theOrganisationEvaluatorConcludes() throws Exception {
		ApprovalRequest request = nominated(60, null);
		request.organisation = "http://www.organisation.example";
		request.evaluationStrategy = null;
		submit(request);
		reply(folder, mail(folder, "evaluator@organisation.example", "Approval request", 20000), "Rejected");
		concluded(request, Evaluation.Rejected);
	}

	@Test
	public void anAcknowledgementIsConfirmedAndTheApprovalStaysOpen() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("acknowledger", "mailto:acknowledger@company.example")));
		MimeMessage asked = asked("acknowledger");
		reply(folder, asked, "Acknowledged");
		assertNotNull(mail(folder, "acknowledger@company.example", "Acknowledgement received", 20000));
		reply(folder, asked, "Approved");
		assertNotNull(event(concluded(request, Evaluation.Approved), EvaluatorAcknowledged.class));
	}

	@Test
	public void aSecondUnreadableReplyUnassignsTheEvaluatorAndTheNextOneIsAsked() throws Exception {
		ApprovalRequest request = submit(nominated(60, new AnyOfNominations(evaluator("puzzled", "mailto:puzzled@company.example"), evaluator("next", "mailto:next@company.example"))));
		reply(folder, asked("puzzled"), "Maybe");
		reply(folder, mail(folder, "puzzled@company.example", "Approval request (retry)", 20000), "Perhaps");
		assertNotNull(mail(folder, "puzzled@company.example", "unassigned from an Approval", 20000));
		reply(folder, asked("next"), "Approved");
		concluded(request, Evaluation.Approved);
	}

	@Test
	public void aReminderIsMailed() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("reminded", "mailto:reminded@company.example")));
		assertNotNull(asked("reminded"));
		LiaisonProcess open = new LiaisonProcess();
		open.approvalRequestId = request.id;
		open = (LiaisonProcess) space.read(open, null, 10000);
		OutstandingEvaluationsReminder reminder = Contextually.create(OutstandingEvaluationsReminder.class);
		reminder.protocol = "mailto";
		reminder.outstandingEvaluations.add(open.startedBy);
		space.write(reminder, null, Lease.FOREVER);
		assertNotNull(mail(folder, "reminded@company.example", "Reminder of outstanding Approval(s)", 20000));
	}

	@Test
	public void aMailWithoutInReplyToChangesNothing() throws Exception {
		ApprovalRequest request = submit(nominated(60, evaluator("stray", "mailto:stray@company.example")));
		MimeMessage asked = asked("stray");
		reply(folder, null, "Approved");
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (isEmpty(folder.resolve("mail/inbox")) && space.readIfExists(new MailReceived(), null, JavaSpace.NO_WAIT) == null) break;
		}
		reply(folder, asked, "Rejected");
		concluded(request, Evaluation.Rejected);
	}

	private static boolean isEmpty(Path directory) throws Exception {
		try (java.util.stream.Stream<Path> files = Files.list(directory)) {
			return !files.findAny().isPresent();
		}
	}
}
