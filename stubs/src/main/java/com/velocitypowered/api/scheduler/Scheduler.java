// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/**
 * Runs plugin tasks off the caller's thread, now, later or repeatedly.
 */
public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        /**
         * Wait this long before the first run (default: run at once).
         */
        TaskBuilder delay(long time, TimeUnit unit);

        /**
         * Run again every period after the first run (default: run once).
         */
        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
