/*
 * Adjusts Java thread priorities by thread name across every live thread in the JVM: the render
 * thread is raised to the maximum, the server thread to 7, and threads whose names contain one of
 * the background keywords are lowered to 2. onClientTick runs a sweep at most once every 60 ticks,
 * and only while the Apple Silicon tuning option is on; partitionLiveThreads can also be called
 * directly. Threads that are handled are remembered in a weak set, so later sweeps skip them and
 * dead threads drop out of the set. The number of threads actually demoted is exposed as a running
 * count.
 */
package com.braneria.macos;

import com.braneria.config.BraneRiaConfig;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppleSiliconThreadOrchestrator {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/Threads");

    /**
     * Membership means a thread has already been handled. Threads that match no rule are never
     * added, so every sweep examines them again.
     */
    private static final Set<Thread> TUNED_THREADS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The starting value lets the first call pass the 60-tick gap. For example, tick 0 gives 0 -
     * (-100) = 100, which is at least 60.
     */
    private static int lastSweepTick = -100;
    private static int tunedBackgroundCount = 0;

    /**
     * Each entry is matched as a substring of the lower-cased thread name, and any single match
     * counts as a background thread.
     */
    private static final String[] E_CORE_THREAD_KEYWORDS = {
            "io-worker",
            "download",
            "xaero",
            "sound physics",
            "sound engine",
            "voice",
            "telemetry",
            "narrator",
            "realms"
    };

    private AppleSiliconThreadOrchestrator() {
    }

    public static void onClientTick(int tickCount) {
        BraneRiaConfig cfg = BraneRiaConfig.get();
        if (!cfg.enableAppleSiliconPCoreTuning) {
            return;
        }
        // Sweep once every 60 ticks (~3 seconds) to capture newly spawned pool threads.
        if (tickCount - lastSweepTick < 60) {
            return;
        }
        lastSweepTick = tickCount;
        partitionLiveThreads();
    }

    public static void partitionLiveThreads() {
        try {
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            while (root.getParent() != null) {
                root = root.getParent();
            }

            // The extra 32 slots leave room for threads started between activeCount and enumerate,
            // because enumerate quietly drops any threads that do not fit in the array.
            Thread[] threads = new Thread[root.activeCount() + 32];
            int count = root.enumerate(threads, true);

            for (int i = 0; i < count; i++) {
                Thread t = threads[i];
                if (t == null || !t.isAlive() || TUNED_THREADS.contains(t)) continue;

                String name = t.getName();
                if (name == null) continue;

                String lower = name.toLowerCase(Locale.ROOT);

                // Raise the render thread to maximum priority
                if (lower.equals("render thread")) {
                    if (t.getPriority() != Thread.MAX_PRIORITY) {
                        t.setPriority(Thread.MAX_PRIORITY);
                    }
                    TUNED_THREADS.add(t);
                } else if (lower.equals("server thread")) {
                    // min(10 - 1, 5 + 2) evaluates to 7.
                    int target = Math.min(Thread.MAX_PRIORITY - 1, Thread.NORM_PRIORITY + 2);
                    if (t.getPriority() != target) {
                        t.setPriority(target);
                    }
                    TUNED_THREADS.add(t);
                } else if (isBackgroundPoolThread(lower)) {
                    // Demote I/O and background pool threads to a low priority
                    int target = Thread.MIN_PRIORITY + 1; // 2
                    // Priority is only ever lowered here, and the counter grows only when a
                    // demotion actually happens.
                    if (t.getPriority() > target) {
                        t.setPriority(target);
                        tunedBackgroundCount++;
                    }
                    TUNED_THREADS.add(t);
                }
            }
        } catch (Throwable t) {
            // Any failure abandons the rest of this sweep. Threads added to the set before the
            // failure stay there.
            LOGGER.debug("Thread partition sweep skipped: {}", t.getMessage());
        }
    }

    private static boolean isBackgroundPoolThread(String lowerName) {
        for (String kw : E_CORE_THREAD_KEYWORDS) {
            if (lowerName.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    public static int getTunedBackgroundCount() {
        return tunedBackgroundCount;
    }
}
