package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import java.util.Calendar;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;

/**
 * The lease an entry asks for, from its own public fields: expireAt and relevantUntil (instants)
 * and expireAfter (milliseconds counted from createdAt, or from now without one). The earliest
 * wins; with none set the lease is Lease.FOREVER, and a result of 0 or less means the entry has
 * already expired.
 */
public final class LeaseTimeCalculator {

	private LeaseTimeCalculator() {
	}

	public static long calculateLeaseTime(Entry entry) {
		long now = System.currentTimeMillis();
		long until = Long.MAX_VALUE;
		for (String instant : new String[] { "expireAt", "relevantUntil" }) {
			Object value = fieldValue(entry, instant);
			if (value instanceof Calendar) {
				until = Math.min(until, ((Calendar) value).getTimeInMillis());
			}
		}
		Object expireAfter = fieldValue(entry, "expireAfter");
		if (expireAfter instanceof Long) {
			Object createdAt = fieldValue(entry, "createdAt");
			long from = createdAt instanceof Calendar ? ((Calendar) createdAt).getTimeInMillis() : now;
			until = Math.min(until, from + (Long) expireAfter);
		}
		return until == Long.MAX_VALUE ? Lease.FOREVER : until - now;
	}

	private static Object fieldValue(Entry entry, String name) {
		try {
			return entry.getClass().getField(name).get(entry);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}
}
