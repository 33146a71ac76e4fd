/*
 * Times client resource reloads and logs one report per reload. begin creates a Session and makes
 * it the active one. The session wraps each reload listener so that tasks sent to its prepare and
 * apply executors are timed, while startZip and endZip time pack archive work on the calling
 * thread against whichever session is active. Timings go into per-name metrics that sum calls and
 * nanoseconds. After finish and the end of the last running wrapped task, the session logs its
 * totals once and stops being active.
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

import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ReloadDiagnostics {
    /**
     * On unless the fastlate.diagnostics property is "false" in any letter case; when the property
     * is unset, equalsIgnoreCase(null) returns false, so diagnostics stay on.
     */
    public static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("fastlate.diagnostics"));

    private static final AtomicLong IDS = new AtomicLong();
    /**
     * The session that startZip tags new samples with; null when no reload is being timed, and
     * cleared by reportIfReady of the session it points to.
     */
    private static volatile Session active;
    /**
     * Per-thread stack of open ZIP samples, so nested startZip/endZip pairs on one thread match
     * innermost first.
     */
    private static final ThreadLocal<Deque<Sample>> ZIP_SAMPLES =
            ThreadLocal.withInitial(ArrayDeque::new);

    private ReloadDiagnostics() {
    }

    public static Session begin() {
        var session = new Session();
        active = session;
        Fastlate.LOGGER.info("[Fastlate timing #{}] START resource reload", session.id);
        return session;
    }

    public static Session active() {
        return active;
    }

    public static void startZip(String operation) {
        var samples = ZIP_SAMPLES.get();
        // Drop samples left over from an earlier session on this thread.
        while (!samples.isEmpty() && samples.peek().session != active) samples.pop();
        samples.push(new Sample(active, System.nanoTime(), operation));
    }

    /**
     * Pops this thread's most recent sample; an endZip with no matching start finds nothing and
     * records nothing. The thread-local is removed once the stack is empty, so idle threads keep
     * no deque.
     */
    public static void endZip(String pack) {
        var samples = ZIP_SAMPLES.get();
        var sample = samples.poll();
        if (samples.isEmpty()) ZIP_SAMPLES.remove();
        if (sample == null) return;
        if (sample.session != null) {
            sample.session.record("ZIP " + pack + " " + sample.operation, System.nanoTime() - sample.start);
        }
    }

    private record Sample(Session session, long start, String operation) {
    }

    public static final class Session {
        private final long id = IDS.incrementAndGet();
        private final long start = System.nanoTime();
        private final ConcurrentHashMap<String, Metric> metrics = new ConcurrentHashMap<>();
        private final AtomicInteger runningTasks = new AtomicInteger();
        private final AtomicBoolean reported = new AtomicBoolean();
        private volatile boolean finished;
        /**
         * failure and elapsed are plain fields written before the volatile finished flag, so a
         * thread that reads finished as true also sees their values.
         */
        private Throwable failure;
        private long elapsed;

        public void record(String name, long nanos) {
            var metric = metrics.computeIfAbsent(name, ignored -> new Metric());
            metric.calls.increment();
            metric.nanos.add(nanos);
        }

        public PreparableReloadListener wrap(PreparableReloadListener listener) {
            // Adding the class name keeps listeners that share a display name in separate metrics.
            var name = listener.getName() + " (" + listener.getClass().getName() + ")";
            return (barrier, manager, prepareProfiler, applyProfiler, prepareExecutor, applyExecutor) -> {
                var started = System.nanoTime();
                try {
                    return listener.reload(barrier, manager, prepareProfiler, applyProfiler,
                            timed(prepareExecutor, "PREPARE tasks " + name),
                            timed(applyExecutor, "APPLY tasks " + name)).whenComplete((ignored, error) -> {
                        record("LISTENER elapsed incl. waits " + name, System.nanoTime() - started);
                        if (error != null) Fastlate.LOGGER.warn("[Fastlate timing #{}] Listener failed: {}", id, name, error);
                    });
                } catch (RuntimeException | Error error) {
                    record("LISTENER synchronous failure " + name, System.nanoTime() - started);
                    throw error;
                }
            };
        }

        /**
         * The counter and clock start only when the underlying executor runs the task, so time
         * spent in its queue is excluded. The finally block records even a task that throws, and
         * its reportIfReady call lets the last task to end after finish produce the report.
         */
        private Executor timed(Executor executor, String name) {
            return task -> executor.execute(() -> {
                runningTasks.incrementAndGet();
                var processStarted = System.nanoTime();
                try {
                    task.run();
                } finally {
                    record(name, System.nanoTime() - processStarted);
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

        // Reports once, after the reload finished and no wrapped task is still running.
        private void reportIfReady() {
            // compareAndSet lets only one thread through, even if finish and a final task get here
            // at the same time.
            if (!finished || runningTasks.get() != 0 || !reported.compareAndSet(false, true)) return;
            // A newer begin may already have replaced active, so only this session clears it.
            if (active == this) active = null;
            Fastlate.LOGGER.info("[Fastlate timing #{}] END status={} total={} ms; task times overlap, include blocking, exclude queue waits; listener elapsed includes waits; ZIP times overlap task times",
                    id, failure == null ? "OK" : "FAILED", elapsed / 1.0e6);
            // Metrics are listed by total nanoseconds, largest first; for example, 2_500_000 ns
            // prints as 2.5 ms.
            metrics.entrySet().stream()
                    .sorted(Comparator.comparingLong((Map.Entry<String, Metric> entry) -> entry.getValue().nanos.sum()).reversed())
                    .forEach(entry -> Fastlate.LOGGER.info("[Fastlate timing #{}] {}: {} ms, calls={}",
                            id, entry.getKey(), entry.getValue().nanos.sum() / 1.0e6,
                            entry.getValue().calls.sum()));
            if (failure != null) Fastlate.LOGGER.warn("[Fastlate timing #{}] Reload failed", id, failure);
        }
    }

    private static final class Metric {
        final LongAdder calls = new LongAdder();
        final LongAdder nanos = new LongAdder();
    }
}
