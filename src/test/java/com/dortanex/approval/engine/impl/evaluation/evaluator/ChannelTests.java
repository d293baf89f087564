package com.dortanex.approval.engine.impl.evaluation.evaluator;

import static org.junit.Assert.assertEquals;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.evaluator.OutstandingEvaluationsReminder;
import com.dortanex.approval.engine.impl.evaluation.liason.LiaisonProcess;
import com.dortanex.communication.email.MailReceived;
import com.dortanex.communication.gsm.sms.event.MessageReplyReceivedEvent;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace;
import net.jini.space.JavaSpace05;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * The engine of deployment/engine.properties with the gateways' folders in a temporary folder, and
 * what an evaluator does there: finds what was sent to it in an outbox and drops its reply into an
 * inbox.
 */
public abstract class ChannelTests {

	@ClassRule
	public static final TemporaryFolder temporaryFolder = new TemporaryFolder();

	protected static Path folder;
	protected static JavaSpace05 space;
	private static Deployment engine;

	@BeforeClass
	public static void deploy() throws Exception {
		deploy(new String[0]);
	}

	/**
	 * Deploys the engine with these settings changed too; a subclass's own static deploy() calls it.
	 */
	protected static void deploy(String... more) throws Exception {
		folder = temporaryFolder.getRoot().toPath();
		List<String> settings = new ArrayList<String>(Arrays.asList(more));
		for (String box : new String[] { "outbox", "inbox", "processed" }) {
			settings.add("mailGateway." + box + " = " + folder.resolve("mail").resolve(box));
			settings.add("smsGateway." + box + " = " + folder.resolve("sms").resolve(box));
		}
		engine = TestEngine.start(settings.toArray(new String[0]));
		space = engine.getSpace();
	}

	@AfterClass
	public static void undeploy() {
		engine.stop();
	}

	protected static ApprovalRequest submit(ApprovalRequest request) throws Exception {
		space.write(request, null, Lease.FOREVER);
		return request;
	}

	/**
	 * Submits a request of the organisation-evaluator route, whose evaluator is reachable by mail
	 * and by text.
	 */
	protected static ApprovalRequest submitToOrganisation() throws Exception {
		ApprovalRequest request = TestEngine.nominated(60, null);
		request.organisation = "http://www.organisation.example";
		request.evaluationStrategy = null;
		return submit(request);
	}

	protected static ApprovalResponse response(ApprovalRequest request) throws Exception {
		ApprovalResponse template = new ApprovalResponse();
		template.responseToId = request.id;
		return (ApprovalResponse) space.take(template, null, 30000);
	}

	protected static ApprovalResponse concluded(ApprovalRequest request, Evaluation conclusion) throws Exception {
		ApprovalResponse response = response(request);
		assertEquals(ResponseClassifier.Success, response.classifier);
		assertEquals(conclusion, response.result.getConclusion());
		return response;
	}

	protected static GetApprovalStateResponse state(ApprovalRequest request) throws Exception {
		return TestEngine.state(space, request.id, 20000);
	}

	protected static <T extends EvaluationEvent> T event(Iterable<EvaluationEvent> history, Class<T> type) {
		for (EvaluationEvent event : history) {
			if (type.isInstance(event)) return type.cast(event);
		}
		return null;
	}

	/**
	 * Writes a reminder of the request's open evaluation on the channel.
	 */
	protected static void remind(ApprovalRequest request, String protocol) throws Exception {
		LiaisonProcess open = new LiaisonProcess();
		open.approvalRequestId = request.id;
		open = (LiaisonProcess) space.read(open, null, 10000);
		OutstandingEvaluationsReminder reminder = Contextually.create(OutstandingEvaluationsReminder.class);
		reminder.protocol = protocol;
		reminder.outstandingEvaluations.add(open.startedBy);
		space.write(reminder, null, Lease.FOREVER);
	}

	/**
	 * Waits until the gateways have read every reply and the proxies have taken what they wrote.
	 */
	protected static void settled() throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try (Stream<Path> mails = Files.list(folder.resolve("mail/inbox")); Stream<Path> texts = Files.list(folder.resolve("sms/inbox"))) {
				if (!mails.findAny().isPresent() && !texts.findAny().isPresent()
						&& space.readIfExists(new MailReceived(), null, JavaSpace.NO_WAIT) == null
						&& space.readIfExists(new MessageReplyReceivedEvent(), null, JavaSpace.NO_WAIT) == null) return;
			}
		}
	}

	/**
	 * Waits up to the given time for a mail to the address, with a subject that ends so, that no
	 * earlier call returned; null when none came.
	 */
	protected static MimeMessage mail(String to, String subject, long waitMs) throws Exception {
		String mail = sent(folder.resolve("mail/outbox"), ".eml", waitMs,
				text -> text.contains("\nTo: " + to + "\r\n") && text.matches("(?s).*\nSubject: [^\r]*" + Pattern.quote(subject) + "\r\n.*"));
		return mail != null ? new MimeMessage(SESSION, new ByteArrayInputStream(mail.getBytes(StandardCharsets.UTF_8))) : null;
	}

	/**
	 * Waits up to the given time for a text to the number that no earlier call returned; null when
	 * none came.
	 */
	protected static String text(String number, long waitMs) throws Exception {
		return sent(folder.resolve("sms/outbox"), ".txt", waitMs, text -> text.contains("<" + number + ">\nExchange: "));
	}

	private static String sent(Path outbox, String extension, long waitMs, Predicate<String> wanted) throws Exception {
		long end = System.currentTimeMillis() + waitMs;
		do {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(outbox, "*" + extension)) {
				for (Path file : files) {
					String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					if (!seen.contains(file) && wanted.test(text)) {
						seen.add(file);
						return text;
					}
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * Drops a plain-text reply to the mail into the inbox, the way a mail program writes one; with
	 * no mail to answer, a mail without In-Reply-To.
	 */
	protected static void reply(MimeMessage mail, String text) throws Exception {
		MimeMessage reply = mail != null ? (MimeMessage) mail.reply(false) : new MimeMessage(SESSION);
		reply.setText(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		reply.writeTo(bytes);
		drop(folder.resolve("mail/inbox"), ".eml", bytes.toByteArray());
	}

	/**
	 * Drops a reply to the text into the inbox.
	 */
	protected static void reply(String text, String reply) throws Exception {
		Matcher exchange = Pattern.compile("Exchange: (.*)").matcher(text);
		exchange.find();
		drop(folder.resolve("sms/inbox"), ".txt", ("Exchange: " + exchange.group(1) + "\n\n" + reply + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Written beside the inbox and moved in, so that the gateway reads it whole.
	 */
	private static void drop(Path inbox, String extension, byte[] content) throws Exception {
		String name = UUID.randomUUID().toString();
		Path written = Files.write(inbox.resolveSibling(name), content);
		Files.move(written, inbox.resolve(name + extension), StandardCopyOption.ATOMIC_MOVE);
	}

	private static final Session SESSION = Session.getInstance(new Properties());
	private static final Set<Path> seen = new HashSet<Path>();
}
