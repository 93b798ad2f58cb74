// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks for real: "sync" tasks one at a time on a single server thread, async tasks on a
 * pool. Delays and periods are in ticks of 50 ms. A task that throws is logged; a repeating one
 * keeps repeating.
 */
public class BukkitScheduler {

    private static final long TICK_MILLIS = 50L;
    private static final Logger LOGGER = Logger.getLogger("Bukkit");

    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Bukkit async task");
        thread.setDaemon(true);
        return thread;
    });

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, asyncPool, false, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, task, serverThread, true, delayTicks, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return schedule(plugin, task, serverThread, true, delayTicks, periodTicks);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, task, asyncPool, false, delayTicks, -1L);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return schedule(plugin, task, asyncPool, false, delayTicks, periodTicks);
    }

    /**
     * Unlike Bukkit, this stub never checks that the plugin is enabled, so tasks are accepted
     * after it is disabled.
     */
    private BukkitTask schedule(Plugin plugin, Runnable task, ScheduledExecutorService executor, boolean sync, long delayTicks, long periodTicks) {
        int id = nextTaskId.getAndIncrement();
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        };
        long delay = Math.max(0L, delayTicks) * TICK_MILLIS;
        // A period of zero or less runs the task only once here, while Bukkit treats a period of
        // zero as one tick and repeats.
        Future<?> future = periodTicks > 0L
                ? executor.scheduleAtFixedRate(guarded, delay, periodTicks * TICK_MILLIS, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delay, TimeUnit.MILLISECONDS);
        return new BukkitTask(id, plugin, sync, future);
    }
}
