package com.dortanex.infrastructure.jini.space;

/**
 * Sleeps after a failed pass so that a loop does not spin while the space or the transaction
 * manager is unavailable: 100 ms at first, doubling on each retry that follows closely on the last
 * one, up to 10 seconds. After a quiet spell it starts again at 100 ms.
 */
public class RetryDelayer {

	private static final long FIRST_DELAY_MS = 100;
	private static final long LONGEST_DELAY_MS = 10000;

	private long delay;
	private long lastRetryEnded;

	public void indicateRetry() {
		boolean closeOnLast = System.currentTimeMillis() - lastRetryEnded < LONGEST_DELAY_MS;
		delay = closeOnLast ? Math.min(delay * 2, LONGEST_DELAY_MS) : FIRST_DELAY_MS;
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		lastRetryEnded = System.currentTimeMillis();
	}
}
