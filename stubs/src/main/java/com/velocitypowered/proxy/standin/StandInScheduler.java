// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on worker threads; a timer thread starts delayed and repeating runs. A run that
 * throws is logged, and a repeating task keeps repeating. The system property
 * {@code standin.scheduler.speed} (read when the scheduler is made, 1 by default) makes its clock
 * run that many times faster than real time: delays and periods are divided by it.
 */
public final class StandInScheduler implements Scheduler {
    private static final Logger LOGGER = Logger.getLogger("StandInScheduler");

    private final long speed = Long.getLong("standin.scheduler.speed", 1);

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "standin-scheduler-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        // Any object is accepted as the plugin here; Velocity rejects an instance that is not a
        // registered plugin with IllegalArgumentException.
        return new Builder(plugin, runnable);
    }

    public void shutdown() {
        timer.shutdownNow();
        workers.shutdown();
    }

    private final class Builder implements TaskBuilder {
        private final Object plugin;
        private final Runnable runnable;
        private long delayMillis;
        private long repeatMillis;

        private Builder(Object plugin, Runnable runnable) {
            this.plugin = plugin;
            this.runnable = runnable;
        }

        @Override
        public TaskBuilder delay(long time, TimeUnit unit) {
            this.delayMillis = unit.toMillis(time) / speed;
            return this;
        }

        @Override
        public TaskBuilder repeat(long time, TimeUnit unit) {
            // Unlike in Velocity, times are divided by the speed. At speed 100, a 50 ms period
            // becomes 0 and is raised to 1 ms so the task still repeats, while a 50 ms delay
            // becomes 0 and the task starts at once.
            this.repeatMillis = time > 0 ? Math.max(1, unit.toMillis(time) / speed) : 0;
            return this;
        }

        @Override
        public ScheduledTask schedule() {
            Task task = new Task(plugin, runnable);
            if (repeatMillis > 0) {
                task.future = timer.scheduleAtFixedRate(task::start, delayMillis, repeatMillis, TimeUnit.MILLISECONDS);
            } else if (delayMillis > 0) {
                task.future = timer.schedule(task::start, delayMillis, TimeUnit.MILLISECONDS);
            } else {
                task.start();
            }
            return task;
        }
    }

    private final class Task implements ScheduledTask {
        private final Object plugin;
        private final Runnable runnable;
        private volatile Future<?> future;
        private volatile boolean cancelled;

        private Task(Object plugin, Runnable runnable) {
            this.plugin = plugin;
            this.runnable = runnable;
        }

        private void start() {
            if (cancelled) {
                return;
            }
            workers.execute(() -> {
                if (cancelled) {
                    return;
                }
                try {
                    runnable.run();
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "A task of " + plugin + " threw an exception", e);
                }
            });
        }

        @Override
        public Object plugin() {
            return plugin;
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }
}
