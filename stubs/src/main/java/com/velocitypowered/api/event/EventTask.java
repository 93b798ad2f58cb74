// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event;

/**
 * Work a handler hands back to the event manager. The event is not passed on to later handlers
 * (nor completed) until the task has run.
 */
public final class EventTask {
    private final Runnable task;

    private EventTask(Runnable task) {
        this.task = task;
    }

    public static EventTask async(Runnable task) {
        return new EventTask(task);
    }

    /**
     * Runs the task on the calling thread; used by the event manager.
     */
    public void execute() {
        task.run();
    }
}
