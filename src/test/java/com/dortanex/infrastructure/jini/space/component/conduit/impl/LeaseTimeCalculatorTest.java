/*
 * Checks how LeaseTimeCalculator turns an entry's own time fields into a lease length in
 * milliseconds. With no time set it expects Lease.FOREVER. Otherwise it expects the earliest of
 * expireAt, relevantUntil and createdAt plus expireAfter, counted from now, and zero or less once
 * that moment has passed. Times are built from the current clock, so results are compared within a
 * second rather than exactly.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorRequest;

import java.util.Calendar;

import net.jini.core.lease.Lease;

import org.junit.Test;

public class LeaseTimeCalculatorTest {

	private static Calendar inMs(long ms) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis() + ms);
		return time;
	}

	private static void assertAbout(long expected, long actual) {
		assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 1000);
	}

	@Test
	public void theEarliestOfTheEntrysOwnTimesGivesTheLease() {
		DetermineNextEvaluatorRequest request = new DetermineNextEvaluatorRequest();
		assertEquals(Lease.FOREVER, LeaseTimeCalculator.calculateLeaseTime(request));
		request.expireAt = inMs(60000);
		assertAbout(60000, LeaseTimeCalculator.calculateLeaseTime(request));
		request.relevantUntil = inMs(30000);
		assertAbout(30000, LeaseTimeCalculator.calculateLeaseTime(request));
		request.createdAt = inMs(-5000);
		request.expireAfter = 10000L;
		// createdAt five seconds ago plus an expireAfter of ten seconds ends five seconds from
		// now. That is earlier than the 30 s relevantUntil and the 60 s expireAt, so about 5000 is
		// expected.
		assertAbout(5000, LeaseTimeCalculator.calculateLeaseTime(request));
	}

	@Test
	public void expireAfterCountsFromCreationAndAnExpiredEntryGetsNoLease() {
		ApprovalConcludedEvent event = new ApprovalConcludedEvent();
		event.expireAfter = 3600000L;
		// No createdAt is set here, yet an hour's expireAfter gives about an hour, so the count
		// starts from now.
		assertAbout(3600000, LeaseTimeCalculator.calculateLeaseTime(event));
		event.createdAt = inMs(-3600000 - 1000);
		assertTrue(LeaseTimeCalculator.calculateLeaseTime(event) <= 0);
		event.expireAfter = null;
		event.expireAt = inMs(-1);
		assertTrue(LeaseTimeCalculator.calculateLeaseTime(event) <= 0);
	}
}
