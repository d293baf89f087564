/*
 * Runs one cleanup tool at a time from deployment/cleanup.properties beside a test engine, writes
 * entries with Lease.FOREVER, and checks which entries the tool removed, kept or republished.
 * Evaluations are created through Contextually from an EvaluateRequest, so each one takes the
 * request's id and keeps the request's deadline in startedBy. undeploy stops both deployments, so
 * every test must call deploy first.
 */
package com.dortanex.approval.engine.impl.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.EMailEvaluation;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.ShortMessageEvaluation;
import com.dortanex.approval.engine.impl.evaluation.evaluator.web.WebEvaluation;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

import org.junit.After;
import org.junit.Test;

/**
 * deployment/cleanup.properties, one tool at a time, beside a running engine whose space holds
 * entries written without a proper lease.
 */
public class CleanupTest {

	private Deployment engine;
	private Deployment cleanup;
	private JavaSpace05 space;

	@After
	public void undeploy() {
		cleanup.stop();
		engine.stop();
	}

	private void deploy(String bean) throws Exception {
		engine = TestEngine.start("beans = ");
		space = engine.getSpace();
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("deployment/cleanup.properties")) {
			settings.load(in);
		}
		// Points the cleanup deployment at the test engine's lookup service and replaces the
		// file's bean list, so only the named tool runs.
		settings.setProperty("lookup.locator", TestEngine.lookupLocator);
		settings.setProperty("beans", bean);
		// A 2-second publish delay, which the second test expects back as writeAfterMS 2000.
		settings.setProperty("badLeaseTimeCleanup.publishDelay", "PT2S");
		cleanup = new Deployment(settings);
		cleanup.start();
	}

	private <T extends ProcessEntry<?>> T evaluation(Class<T> type, int deadlineInMinutes) throws Exception {
		EvaluateRequest evaluateRequest = Contextually.create(EvaluateRequest.class);
		evaluateRequest.evaluationRequest = new EvaluationRequest();
		evaluateRequest.evaluationRequest.responseRequiredBy = Calendar.getInstance();
		// A negative deadlineInMinutes puts responseRequiredBy in the past, so -2 makes the
		// evaluation already overdue.
		evaluateRequest.evaluationRequest.responseRequiredBy.add(Calendar.MINUTE, deadlineInMinutes);
		T evaluation = Contextually.create(type, evaluateRequest);
		space.write(evaluation, null, Lease.FOREVER);
		return evaluation;
	}

	private Entry byId(ProcessEntry<?> evaluation) throws Exception {
		// A new instance of the same class with only id set serves as the template; readIfExists
		// waits up to 5 seconds and returns null when no match is left.
		ProcessEntry<?> template = evaluation.getClass().getDeclaredConstructor().newInstance();
		template.id = evaluation.id;
		return space.readIfExists(template, null, 5000);
	}

	@Test
	public void channelEvaluationsPastTheirDeadlineAreDroppedAndTheOthersExpire() throws Exception {
		deploy("channelStateCleanup");
		ProcessEntry<?>[] stale = { evaluation(EMailEvaluation.class, -2), evaluation(ShortMessageEvaluation.class, -2), evaluation(WebEvaluation.class, -2) };
		EMailEvaluation live = evaluation(EMailEvaluation.class, 10);
		// Gives the cleanup tool time to go over the written entries before they are looked up.
		Thread.sleep(3000);
		for (ProcessEntry<?> evaluation : stale) {
			assertNull(evaluation.getClass().getSimpleName(), byId(evaluation));
		}
		EMailEvaluation kept = (EMailEvaluation) byId(live);
		// The kept evaluation's expireAt must equal its request's deadline, which shows that the
		// live evaluation was given an expiry rather than dropped.
		assertEquals(((EvaluateRequest) live.startedBy).evaluationRequest.responseRequiredBy, kept.expireAt);
	}

	@Test
	public void expiredEntriesAreDroppedAndTheOthersPublishedLater() throws Exception {
		deploy("badLeaseTimeCleanup");
		ApprovalConcludedEvent expired = Contextually.create(ApprovalConcludedEvent.class);
		// createdAt two hours back with a one-hour expireAfter leaves the event an hour past its
		// expiry.
		expired.createdAt.add(Calendar.HOUR, -2);
		expired.expireAfter = 3600000L;
		space.write(expired, null, Lease.FOREVER);
		WebEvaluation live = evaluation(WebEvaluation.class, 10);
		PublishLaterRequestEntry later = (PublishLaterRequestEntry) space.take(new PublishLaterRequestEntry(), null, 10000);
		assertEquals(live.id, ((WebEvaluation) later.entry).id);
		assertEquals(Long.valueOf(2000), later.writeAfterMS);
		// Only the live evaluation is republished; this second take finds nothing within 2
		// seconds.
		assertNull(space.take(new PublishLaterRequestEntry(), null, 2000));
		assertNull(space.readIfExists(new ApprovalConcludedEvent(), null, 1000));
	}
}
