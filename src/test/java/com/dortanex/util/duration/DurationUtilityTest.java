/*
 * Checks that DurationUtility.asMilliseconds reads ISO-8601 durations, including fractional
 * seconds and mixed days and hours, and throws IllegalArgumentException for other text.
 */
package com.dortanex.util.duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DurationUtilityTest {

	@Test
	public void isoDurationsInMilliseconds() {
		assertEquals(600000L, DurationUtility.asMilliseconds("PT10M"));
		assertEquals(1500L, DurationUtility.asMilliseconds("PT1.5S"));
		assertEquals(5 * 24 * 3600000L + 6 * 3600000L, DurationUtility.asMilliseconds("P5DT6H"));
		long month = DurationUtility.asMilliseconds("P1M");
		// A month has no fixed length, so only a range of 28 to 31 days is required.
		assertTrue(month >= 28 * 24 * 3600000L && month <= 31 * 24 * 3600000L);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aBadDurationIsRefused() {
		DurationUtility.asMilliseconds("ten minutes");
	}
}
