package com.solleLio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct for each call. The counter starts from the clock so
 * codes of PendingIntents that outlived an earlier process are not handed out again.
 */
public final class PendingIdGenerator
{
	private static final AtomicInteger counter =
			new AtomicInteger((int)(System.currentTimeMillis() / 1000));

	public static int next()
	{
		return counter.incrementAndGet();
	}
}
