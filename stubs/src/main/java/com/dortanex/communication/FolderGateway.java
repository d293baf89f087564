// Stand-in for the e-mail and SMS gateway services (outside code that cannot be had): their common part, with folders on disk as the outside world.
package com.dortanex.communication;

import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import net.jini.core.entry.Entry;
import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace;
import net.jini.space.JavaSpace05;

import org.rioproject.associations.Association;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gateway whose outside world is three folders: every half second it takes the requests it
 * serves from the space, answering each in the transaction that took it (what it sends is written
 * into the outbox folder), and then turns each file dropped into the inbox folder into an entry in
 * the space and moves the file into the processed folder. A file is read only once it carries the
 * gateway's file extension, so a file is best written under another name and then renamed.
 */
public abstract class FolderGateway {

	protected FolderGateway(String folder, String fileExtension, Entry... requestTemplates) {
		this.outbox = Paths.get(folder, "outbox");
		this.inbox = Paths.get(folder, "inbox");
		this.processed = Paths.get(folder, "processed");
		this.fileExtension = fileExtension;
		this.requestTemplates = requestTemplates;
	}

	/**
	 * The entries that answer a request taken from the space.
	 */
	protected abstract List<Entry> answer(Entry request) throws Exception;

	/**
	 * The entry that tells of a file dropped into the inbox, or null when there is none to tell.
	 */
	protected abstract Entry received(byte[] file) throws Exception;

	/**
	 * Writes a file into the outbox, under another name first, so that no one reads half of it.
	 */
	protected void send(String fileName, byte[] content) throws IOException {
		Path written = Files.write(outbox.resolve(fileName + ".part"), content);
		Files.move(written, outbox.resolve(fileName), StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * The first value of a header of a message in the form of a mail (header lines, a blank line,
	 * the body), or null.
	 */
	protected static String header(byte[] message, String name) throws MessagingException {
		return new InternetHeaders(new ByteArrayInputStream(message)).getHeader(name, null);
	}

	@PreAdvertise
	public void start() throws IOException {
		for (Path folder : new Path[] { outbox, inbox, processed }) {
			Files.createDirectories(folder);
		}
		executorService = Executors.newSingleThreadScheduledExecutor();
		executorService.scheduleWithFixedDelay(this::poll, 0, POLL_MS, TimeUnit.MILLISECONDS);
		logger.info("Started " + getClass().getSimpleName() + ": outbox " + outbox.toAbsolutePath() + ", inbox " + inbox.toAbsolutePath());
	}

	@PostUnAdvertise
	public void stop() throws InterruptedException {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService.awaitTermination(COMPLETION_WAIT_MS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The requests first: an answer is in the space before a reply to what it sent is read.
	 */
	private void poll() {
		try {
			for (Entry template : requestTemplates) {
				while (answerOne(template)) {
				}
			}
			try (DirectoryStream<Path> files = Files.newDirectoryStream(inbox, "*" + fileExtension)) {
				for (Path file : files) {
					Entry entry = received(Files.readAllBytes(file));
					if (entry != null) {
						space.getService().write(entry, null, LEASE_MS);
					}
					Files.move(file, processed.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (Exception e) {
			if (!executorService.isShutdown()) {
				logger.error(getClass().getSimpleName() + " failed, tries again", e);
			}
		}
	}

	private boolean answerOne(Entry template) throws Exception {
		Transaction transaction = transactionUtility.getService().createNewTransaction(LEASE_MS).transaction;
		try {
			Entry request = space.getService().take(template, transaction, JavaSpace.NO_WAIT);
			if (request == null) {
				transaction.abort(COMPLETION_WAIT_MS);
				return false;
			}
			for (Entry entry : answer(request)) {
				space.getService().write(entry, transaction, LEASE_MS);
			}
			transaction.commit(COMPLETION_WAIT_MS);
			return true;
		} catch (Exception e) {
			transaction.abort(COMPLETION_WAIT_MS);
			throw e;
		}
	}

	public void setSpace(Association<JavaSpace05> space) {
		this.space = space;
	}

	public void setTransactionUtility(Association<TransactionUtility> transactionUtility) {
		this.transactionUtility = transactionUtility;
	}

	@Parameter
	public void setOutbox(String outbox) {
		this.outbox = Paths.get(outbox);
	}

	@Parameter
	public void setInbox(String inbox) {
		this.inbox = Paths.get(inbox);
	}

	@Parameter
	public void setProcessed(String processed) {
		this.processed = Paths.get(processed);
	}

	private static final Logger logger = LoggerFactory.getLogger(FolderGateway.class);

	private static final long POLL_MS = 500;
	/**
	 * Whoever a gateway answers takes its entries within seconds; the rest, such as the answers to
	 * the proxies' notifications, which no one waits for, leave the space after an hour.
	 */
	private static final long LEASE_MS = 60 * 60 * 1000;
	private static final long COMPLETION_WAIT_MS = 30000;

	private final String fileExtension;
	private final Entry[] requestTemplates;
	private Path outbox;
	private Path inbox;
	private Path processed;
	private Association<JavaSpace05> space;
	private Association<TransactionUtility> transactionUtility;
	private ScheduledExecutorService executorService;
}
