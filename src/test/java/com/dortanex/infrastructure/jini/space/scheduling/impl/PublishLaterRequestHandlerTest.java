/*
 * Drives PublishLaterRequestHandler against the JavaSpace of a fresh engine for each test. Each
 * test writes PublishLaterRequestEntry objects wrapping an event and then watches the space. It
 * checks that the event appears at its time, and it checks the ActivelyScheduledEventPublication
 * marker whose scheduleRequestId is the request's id while a schedule is pending. It also checks
 * what happens when that marker is taken away or when the handler is replaced by a new one. Each
 * test stops its handlers itself, and the engine is stopped after every test.
 */
package com.dortanex.infrastructure.jini.space.scheduling.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.infrastructure.jini.transactions.impl.TransactionManagerUtility;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.Calendar;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.rioproject.associations.Association;

public class PublishLaterRequestHandlerTest {

	private Deployment engine;
	private JavaSpace05 space;

	@Before
	public void deploy() throws Exception {
		// The empty beans setting overrides the engine properties' own list.
		engine = TestEngine.start("beans = ");
		space = engine.getSpace();
	}

	@After
	public void undeploy() {
		engine.stop();
	}

	/**
	 * Started the way the start starts it.
	 */
	private PublishLaterRequestHandler startHandler() {
		PublishLaterRequestHandler handler = new PublishLaterRequestHandler();
		handler.setSpace(new Association<JavaSpace05>(space));
		handler.setTransactionUtility(new Association<TransactionUtility>(new TransactionManagerUtility(engine.getTransactionManager())));
		// Both associations are set before start, since the handler reaches the space and the
		// transaction manager through them.
		handler.start();
		return handler;
	}

	private static ApprovalConcludedEvent event(String name) {
		ApprovalConcludedEvent event = new ApprovalConcludedEvent();
		event.organisation = name;
		return event;
	}

	/**
	 * Contextually.create gives the request an id, which a test can use as a marker's
	 * scheduleRequestId. Callers set either writeAfterMS or writeAt and leave the other null.
	 */
	private PublishLaterRequestEntry publishLater(Entry entry, Long writeAfterMS, Calendar writeAt) throws Exception {
		PublishLaterRequestEntry request = Contextually.create(PublishLaterRequestEntry.class);
		request.entry = entry;
		request.writeAfterMS = writeAfterMS;
		request.writeAt = writeAt;
		space.write(request, null, Lease.FOREVER);
		return request;
	}

	@Test
	public void theEntryIsWrittenAfterItsDelayOrAtItsTimeUnlessItExpiredMeanwhile() throws Exception {
		PublishLaterRequestHandler handler = startHandler();
		Calendar writeAt = Calendar.getInstance();
		writeAt.add(Calendar.MILLISECOND, 2000);
		publishLater(event("after"), 2000L, null);
		publishLater(event("at"), null, writeAt);
		ApprovalConcludedEvent expiring = Contextually.create(ApprovalConcludedEvent.class);
		expiring.organisation = "expiring";
		expiring.expireAfter = 500L;
		publishLater(expiring, 1000L, null);
		// A one-second read shows the two-second delay is still running. The at-time is also two
		// seconds off, so a short read is enough for it.
		assertNull(space.read(event("after"), null, 1000));
		assertNull(space.read(event("at"), null, 10));
		assertNotNull(space.take(event("after"), null, 10000));
		assertNotNull(space.take(event("at"), null, 10000));
		// The expiring event's 500 ms expireAfter runs out before its one-second delay, so it must
		// never appear. The takes above have already waited past both times.
		assertNull(space.read(event("expiring"), null, 10));
		// No marker remains once every schedule has ended.
		assertNull(space.read(new ActivelyScheduledEventPublication(), null, 1000));
		handler.stop();
	}

	@Test
	public void aScheduleWhoseMarkerIsGoneEndsAndLeavesTheSchedulerFree() throws Exception {
		PublishLaterRequestHandler handler = startHandler();
		// One more than the scheduler's five threads, each marker taken before its time comes.
		for (int i = 0; i < 6; i++) {
			ActivelyScheduledEventPublication marker = new ActivelyScheduledEventPublication();
			marker.scheduleRequestId = publishLater(event("taken"), 1000L, null).id;
			// Taking the marker before the one-second delay ends is what ends that schedule
			// without writing its event.
			assertNotNull(space.take(marker, null, 10000));
		}
		// Sleeping past every delay lets each schedule find its marker gone. The undelayed "next"
		// event then arrives only if no scheduler thread is still held.
		Thread.sleep(2000);
		publishLater(event("next"), 0L, null);
		assertNotNull(space.take(event("next"), null, 10000));
		// None of the six events whose markers were taken is written.
		assertNull(space.read(event("taken"), null, 10));
		handler.stop();
	}

	@Test
	public void aScheduleKeptInTheSpaceSurvivesARestart() throws Exception {
		PublishLaterRequestHandler first = startHandler();
		PublishLaterRequestEntry request = publishLater(event("restarted"), 2000L, null);
		ActivelyScheduledEventPublication marker = new ActivelyScheduledEventPublication();
		marker.scheduleRequestId = request.id;
		// Reading the marker shows the first handler has picked up the request before it is
		// stopped.
		assertNotNull(space.read(marker, null, 10000));
		first.stop();
		PublishLaterRequestHandler second = startHandler();
		assertNotNull(space.take(event("restarted"), null, 10000));
		// The further three-second read shows the event was written once, not once by each
		// handler.
		assertNull(space.read(event("restarted"), null, 3000));
		second.stop();
	}
}
