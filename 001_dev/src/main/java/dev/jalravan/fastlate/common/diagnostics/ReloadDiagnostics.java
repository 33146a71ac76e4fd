/*
 * Collects timing metrics for a resource reload and logs them once the reload and every wrapped
 * task still running have ended. begin creates a Session and makes it the active one. wrap
 * decorates a listener so its elapsed time and the run time of each task on its prepare and apply
 * executors are summed per name. startZip and endZip bracket zip reads on a per-thread stack and
 * charge each read to the session that was active when it started. The report is printed by
 * whichever call to finish or task completion first sees both conditions met.
 */
package dev.jalravan.fastlate.common.diagnostics;

import dev.jalravan.fastlate.common.Fastlate;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_3302;

public final class ReloadDiagnostics {
	/**
	 * Diagnostics stay on unless the system property is set to false in any letter case; an unset
	 * property leaves them enabled.
	 */
	public static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("fastlate.diagnostics"));
	private static final AtomicLong IDS = new AtomicLong();
	private static volatile Session active;
	private static final ThreadLocal<Deque<Sample>> ZIP_SAMPLES = ThreadLocal.withInitial(ArrayDeque::new);

	private ReloadDiagnostics() {
	}

	public static Session begin() {
		Session session = new Session();
		// Replaces any earlier session as the target for zip samples; the older one still reports,
		// but clears active only if it is still the active one.
		active = session;

		Fastlate.LOGGER.info("[Fastlate timing #{}] START resource reload", session.id);
		return session;
	}

	public static Session active() {
		return active;
	}

	public static void startZip(String operation) {
		Deque<Sample> samples = ZIP_SAMPLES.get();
		// Drop samples left over from an earlier session on this thread
		while (!samples.isEmpty() && samples.peek().session != active) {
			samples.pop();
		}

		// Samples nest last-in first-out, so an inner zip call started during an outer one ends
		// first; a null active session makes endZip drop the timing.
		samples.push(new Sample(active, System.nanoTime(), operation));
	}

	public static void endZip(String pack) {
		Deque<Sample> samples = ZIP_SAMPLES.get();
		// poll takes the most recently pushed sample; with no sample it returns null and nothing
		// is recorded.
		Sample sample = samples.poll();

		// Removing the thread-local once its stack is empty leaves no deque attached to the thread
		// between reloads.
		if (samples.isEmpty()) {
			ZIP_SAMPLES.remove();
		}

		if (sample == null) {
			return;
		}

		if (sample.session != null) {
			sample.session.record("ZIP " + pack + " " + sample.operation, System.nanoTime() - sample.start);
		}
	}

	private record Sample(Session session, long start, String operation) {
	}

	public static final class Session {
		/**
		 * Ids count up from 1 across sessions and tag every log line of one reload.
		 */
		private final long id = IDS.incrementAndGet();
		private final long start = System.nanoTime();
		private final ConcurrentHashMap<String, Metric> metrics = new ConcurrentHashMap<>();
		/**
		 * Number of wrapped tasks executing right now; the report waits until it drops to zero.
		 */
		private final AtomicInteger runningTasks = new AtomicInteger();
		/**
		 * Stops the report from printing twice when finish and a task completion race.
		 */
		private final AtomicBoolean reported = new AtomicBoolean();
		private volatile boolean finished;
		/**
		 * failure and elapsed are written before the volatile finished flag, so a thread that
		 * reads finished as true also sees them.
		 */
		private Throwable failure;
		private long elapsed;

		public void record(String name, long nanos) {
			// Calls with one name add up: two calls of 3 ms and 5 ms give calls=2 and 8 ms.
			Metric metric = metrics.computeIfAbsent(name, ignored -> new Metric());
			metric.calls.increment();
			metric.nanos.add(nanos);
		}

		public class_3302 wrap(class_3302 listener) {
			String name = listener.method_22322() + " (" + listener.getClass().getName() + ")";
			return (barrier, manager, prepareProfiler, applyProfiler, prepareExecutor, applyExecutor) -> {
				long started = System.nanoTime();
				try {
					return listener.method_25931(barrier, manager, prepareProfiler, applyProfiler,
							timed(prepareExecutor, "PREPARE tasks " + name),
							timed(applyExecutor, "APPLY tasks " + name))
							.whenComplete((ignored, error) -> {
								// Measured up to completion of the returned future, so it includes
								// time spent waiting on the barrier.
								record("LISTENER elapsed incl. waits " + name, System.nanoTime() - started);
								if (error != null) {
									Fastlate.LOGGER.warn("[Fastlate timing #{}] Listener failed: {}", id, name, error);
								}
							});
				} catch (RuntimeException | Error error) {
					// A listener that throws before returning a future still gets its time
					// recorded, then the error is rethrown unchanged.
					record("LISTENER synchronous failure " + name, System.nanoTime() - started);
					throw error;
				}
			};
		}

		private Executor timed(Executor executor, String name) {
			return task -> executor.execute(() -> {
				// Counting starts when the task begins running, so queue time is not measured.
				runningTasks.incrementAndGet();
				long started = System.nanoTime();
				try {
					task.run();
				} finally {
					record(name, System.nanoTime() - started);
					runningTasks.decrementAndGet();
					reportIfReady();
				}
			});
		}

		public void finish(Throwable error) {
			elapsed = System.nanoTime() - start;
			failure = error;
			finished = true;
			reportIfReady();
		}

		private void reportIfReady() {
			// Reports only when finish was called, no task is running and this caller is the first
			// to flip reported.
			if (!finished || runningTasks.get() != 0 || !reported.compareAndSet(false, true)) {
				return;
			}

			if (active == this) {
				active = null;
			}

			Fastlate.LOGGER.info("[Fastlate timing #{}] END status={} total={} ms; task times overlap, include blocking, exclude queue waits; listener elapsed includes waits; ZIP times overlap task times",
					id,
					failure == null ? "OK" : "FAILED",
					elapsed / 1_000_000.0D);

			// Entries are printed largest total time first.
			metrics.entrySet().stream()
					.sorted(Comparator.<Map.Entry<String, Metric>>comparingLong(entry -> entry.getValue().nanos.sum()).reversed())
					.forEach(entry -> Fastlate.LOGGER.info("[Fastlate timing #{}] {}: {} ms, calls={}",
							id,
							entry.getKey(),
							entry.getValue().nanos.sum() / 1_000_000.0D,
							entry.getValue().calls.sum()));

			if (failure != null) {
				Fastlate.LOGGER.warn("[Fastlate timing #{}] Reload failed", id, failure);
			}
		}
	}

	private static final class Metric {
		final LongAdder calls = new LongAdder();
		final LongAdder nanos = new LongAdder();
	}
}
