/*
 * Bounded, thread-safe queue of LogEvent entries. Producers call offer, which drops the entry once
 * 1,000,000 are held, and a consumer empties everything queued with drainTo.
 */
package org.openjfx.programmerfx.util;

import java.util.Collection;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.openjfx.programmerfx.logReader.model.LogEvent;

public class myEvent {

	private static final int MAX_LOG_ENTRIES = 1_000_000;

	private final BlockingDeque<LogEvent> log = new LinkedBlockingDeque<>(MAX_LOG_ENTRIES);

	public void drainTo(Collection<? super LogEvent> collection) {
		log.drainTo(collection);
	}

	public void offer(LogEvent record) {
		log.offer(record);
	}

}
