/*
 * Wraps each Scheduler call with one debug line through the plugin. No override queues work, and
 * every member that returns a task id gives back -1. Arguments are printed as given, and a
 * TimeUnit is shown by its lower-cased enum name, so runDelayed(r, 5, TimeUnit.SECONDS) logs
 * "Scheduler: delayed task after 5 seconds". A caller that needs a real id to stop a task later
 * must take it from the subclass's own scheduling, not from these members.
 */
package nl.rensavik.networkmanager.common.utils

import java.util.Date
import java.util.concurrent.TimeUnit
import nl.rensavik.networkmanager.api.Scheduler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * Shared part of the platform schedulers. The platform subclass does the scheduling itself and
 * then calls these members, which only trace the request in the debug log; they never run the
 * runnable. The Int-returning members give -1 because the task ids belong to the subclass.
 */
abstract class SchedulerBase(private val networkManager: NetworkManagerPluginBase) : Scheduler {
    /**
     * With force true the log line gains " on the calling thread"; force is read only for that
     * text here.
     */
    override fun runAsync(runnable: Runnable, force: Boolean) {
        networkManager.debug { "<red>|  <gray>Scheduler: async task${if (force) " on the calling thread" else ""}" }
    }

    override fun runSync(runnable: Runnable, force: Boolean) {
        networkManager.debug { "<red>|  <gray>Scheduler: sync task${if (force) " on the calling thread" else ""}" }
    }

    /**
     * ticks is printed without a unit, so 20 gives "repeating task every 20".
     */
    override fun runRepeating(runnable: Runnable, ticks: Int): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: repeating task every $ticks" }
        return -1
    }

    /**
     * Unlike the tick overloads, this one names its unit, e.g. 30 and TimeUnit.MINUTES log "every
     * 30 minutes".
     */
    override fun runRepeating(runnable: Runnable, period: Int, timeUnit: TimeUnit): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: repeating task every $period ${timeUnit.name.lowercase()}" }
        return -1
    }

    override fun runRepeating(runnable: Runnable, delay: Int, period: Int): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: repeating task after $delay, every $period" }
        return -1
    }

    override fun runRepeatingAsync(runnable: Runnable, ticks: Int): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: async repeating task every $ticks" }
        return -1
    }

    override fun runRepeatingAsync(runnable: Runnable, delay: Int, period: Int): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: async repeating task after $delay, every $period" }
        return -1
    }

    /**
     * Only the id is logged; no task is cancelled by this member.
     */
    override fun stopRepeating(id: Int) {
        networkManager.debug { "<red>|  <gray>Scheduler: stopped repeating task $id" }
    }

    /**
     * The Date is printed in its own toString form, not in any sender's date format.
     */
    override fun runDelayed(runnable: Runnable, date: Date): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: delayed task at $date" }
        return -1
    }

    override fun runDelayed(runnable: Runnable, delay: Long): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: delayed task after $delay" }
        return -1
    }

    override fun runDelayed(runnable: Runnable, delay: Long, timeUnit: TimeUnit): Int {
        networkManager.debug { "<red>|  <gray>Scheduler: delayed task after $delay ${timeUnit.name.lowercase()}" }
        return -1
    }
}
