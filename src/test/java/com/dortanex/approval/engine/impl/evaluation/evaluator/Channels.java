package com.dortanex.approval.engine.impl.evaluation.evaluator;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.jini.space.JavaSpace05;

/**
 * The engine of deployment/engine.properties with the gateways' folders in a folder of the test's
 * own, and what an evaluator does there: finds what was sent to it in an outbox and drops its reply
 * into an inbox.
 */
public final class Channels {

	private Channels() {
	}

	public static Deployment start(Path folder, String... settings) throws Exception {
		List<String> all = new ArrayList<String>();
		for (String box : new String[] { "outbox", "inbox", "processed" }) {
			all.add("mailGateway." + box + " = " + folder.resolve("mail").resolve(box));
		}
		all.addAll(Arrays.asList(settings));
		return TestEngine.start(all.toArray(new String[0]));
	}

	/**
	 * Waits up to the given time for a mail to the address, with a subject that ends so, that no
	 * earlier call returned; null when none came.
	 */
	public static MimeMessage mail(Path folder, String to, String subject, long waitMs) throws Exception {
		long end = System.currentTimeMillis() + waitMs;
		do {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(folder.resolve("mail/outbox"), "*.eml")) {
				for (Path file : files) {
					try (InputStream in = Files.newInputStream(file)) {
						MimeMessage mail = new MimeMessage(SESSION, in);
						if (mail.getRecipients(Message.RecipientType.TO)[0].toString().equals(to) && mail.getSubject().endsWith(subject) && seen.add(file)) {
							return mail;
						}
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
	public static void reply(Path folder, MimeMessage mail, String text) throws Exception {
		MimeMessage reply = mail != null ? (MimeMessage) mail.reply(false) : new MimeMessage(SESSION);
		reply.setText(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		reply.writeTo(bytes);
		drop(folder.resolve("mail/inbox"), ".eml", bytes.toByteArray());
	}

	/**
	 * Written beside the inbox and moved in, so that the gateway reads it whole.
	 */
	static void drop(Path inbox, String extension, byte[] content) throws Exception {
		String name = UUID.randomUUID().toString();
		Path written = Files.write(inbox.resolveSibling(name), content);
		Files.move(written, inbox.resolve(name + extension), StandardCopyOption.ATOMIC_MOVE);
	}

	public static ApprovalResponse response(JavaSpace05 space, ApprovalRequest request, long waitMs) throws Exception {
		ApprovalResponse template = new ApprovalResponse();
		template.responseToId = request.id;
		return (ApprovalResponse) space.take(template, null, waitMs);
	}

	private static final Session SESSION = Session.getInstance(new Properties());
	private static final Set<Path> seen = new HashSet<Path>();
}
