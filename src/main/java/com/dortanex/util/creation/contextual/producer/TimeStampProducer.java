/*
 * Ignores the field type and the context value, and returns a fresh Calendar set to now.
 */
package com.dortanex.util.creation.contextual.producer;

import java.util.Calendar;

/**
 * The current time.
 */
public class TimeStampProducer implements Producer {

	@Override
	public Object produce(Class<?> type, Object contextValue) {
		return Calendar.getInstance();
	}
}
