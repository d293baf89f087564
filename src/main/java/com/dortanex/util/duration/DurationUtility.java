package com.dortanex.util.duration;

import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * ISO-8601 durations such as "PT10M" or "P5D".
 */
public final class DurationUtility {

	private DurationUtility() {
	}

	/**
	 * Months and years count from now. An invalid duration throws IllegalArgumentException.
	 */
	public static long asMilliseconds(String iso8601Duration) {
		return DATATYPE_FACTORY.newDuration(iso8601Duration).getTimeInMillis(Calendar.getInstance());
	}

	private static final DatatypeFactory DATATYPE_FACTORY;

	static {
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
