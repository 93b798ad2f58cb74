// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.scheduler;

/**
 * A task handed to the scheduler.
 */
public interface ScheduledTask {
    Object plugin();

    /**
     * Stops the task: a pending run does not happen and a repeating task does not run again.
     */
    void cancel();
}
