/*
 * Checks that formatTime renders seconds as zero-padded mm:ss, so 1559 becomes 25:59, and that
 * parseTime turns each such string back into the same seconds.
 */
package com.soltatec.boxintervals;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeUtilsTest {

	@Test
	public void formatTimeGivesMinutesAndSecondsThatParseTimeReadsBack() {
		assertEquals("03:00", TimeUtils.formatTime(180));
		assertEquals("00:05", TimeUtils.formatTime(5));
		assertEquals("25:59", TimeUtils.formatTime(1559));
		for (int seconds : new int[] { 0, 9, 61, 600, 1559 }) {
			assertEquals(seconds, TimeUtils.parseTime(TimeUtils.formatTime(seconds)));
		}
	}
}
