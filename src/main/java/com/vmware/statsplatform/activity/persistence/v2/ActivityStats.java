/*
 * Keeps named counters in one shared instance; any thread adds to them without locks, and
 * logAndResetStats writes and zeroes them at most once per five minutes.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ActivityStats {
	private static final ActivityStats instance = new ActivityStats();

	private ConcurrentHashMap<String,Long> stats = new ConcurrentHashMap<String,Long>();
	private long lastPrintStats = System.currentTimeMillis();

    private static final Logger logger = Logger.getLogger(ActivityStats.class);

	public static ActivityStats getInstance() {
		return instance;
	}

	public void increment(String statId, long count) {
		if (statId == null)
			return;

		// Lock-free add: putIfAbsent seeds a missing key with count; otherwise replace succeeds
		// only if the value is unchanged since read, else the loop retries. With 7 stored and
		// count 3, replace(7, 10) applies.
		for (;;) {
			Long current = stats.putIfAbsent(statId, count);
			if (current == null || stats.replace(statId, current, current + count))
				return;
		}
	}

	public void logAndResetStats() {
		if (logger.isInfoEnabled()) {
			// print stats
			try {
				long now = System.currentTimeMillis();

				double ms = now - lastPrintStats;
				// Elapsed minutes are rounded, so 270000 ms (4.5) prints while 269999 ms (4.49998,
				// rounds to 4) is skipped and the counters keep growing.
				if (Math.round(ms/(60*1000)) >= 5) {
					NumberFormat formatter = new  DecimalFormat("#0.00");

					StringBuilder sb = new StringBuilder("ActivityStats: elapsed time: ");
					sb.append(formatter.format(ms));
					for (Map.Entry<String, Long> stat : stats.entrySet()) {
						String statId = stat.getKey();
						// Counters are reset to 0 as they are read for logging. Their keys are kept,
						// so they keep appearing at 0.
						Long value = stats.replace(statId, 0L);
						sb.append(", ActivityStat - ").append(statId).append(" : ");
						sb.append(value == null ? "null" : formatter.format(value));
					}

					logger.info(sb.toString());
					lastPrintStats = now;
				}
			} catch(Exception e) {
				logger.error("Failed to log stats", e);
			}
		}
	}
}
