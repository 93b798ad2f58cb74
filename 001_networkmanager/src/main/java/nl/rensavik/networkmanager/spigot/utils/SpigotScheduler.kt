/*
 * Adapts the shared scheduler to the Bukkit scheduler, turning seconds and TimeUnit spans into
 * ticks and calling the base method with the same arguments. Delayed and repeating tasks get an id
 * from a counter and are kept under it in a map, which stopRepeating and cancelAllTasks use to
 * cancel them. runAsync and runSync return and keep no id.
 */
package nl.rensavik.networkmanager.spigot.utils

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import nl.rensavik.networkmanager.common.utils.SchedulerBase
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit
import org.bukkit.scheduler.BukkitTask

/**
 * Schedules on the server's scheduler. Delays and periods given as plain numbers are seconds, as
 * on the proxy (the shared code relies on that: its house keeper runs "every minute" with 60);
 * the server counts in ticks of 1/20 second.
 */
class SpigotScheduler(private val plugin: NetworkManager) : SchedulerBase(plugin) {
    /**
     * Each execute call starts its own asynchronous Bukkit task.
     */
    private val executor: Executor = Executor { r: Runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, r) }
    /**
     * Ids start at 0 and rise by one per kept task. The atomic counter gives concurrent callers
     * distinct ids.
     */
    private val taskCounter = AtomicInteger()
    /**
     * Entries stay until stopRepeating or cancelAllTasks removes them, so a delayed task that has
     * already run keeps its entry.
     */
    private val tasks: MutableMap<Int, BukkitTask> = ConcurrentHashMap()

    /**
     * With sameThread true the runnable runs on the caller's thread.
     */
    override fun runAsync(runnable: Runnable, sameThread: Boolean) {
        // With sameThread the runnable has finished before this method returns.
        if (sameThread) {
            runnable.run()
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable)
        }
        super.runAsync(runnable, sameThread)
    }

    override fun runAsync(runnable: Runnable) = runAsync(runnable, false)

    /**
     * Off the caller's thread the runnable goes to the server thread.
     */
    override fun runSync(runnable: Runnable, sameThread: Boolean) {
        if (sameThread) {
            runnable.run()
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable)
        }
        super.runSync(runnable, sameThread)
    }

    override fun runSync(runnable: Runnable) = runSync(runnable, false)

    override fun runRepeating(runnable: Runnable, seconds: Int): Int {
        super.runRepeating(runnable, seconds)
        // The first run waits one full period, e.g. 60 seconds gives a delay and period of 1200
        // ticks.
        return keep(Bukkit.getScheduler().runTaskTimer(plugin, runnable, ticks(seconds), ticks(seconds)))
    }

    override fun runRepeating(runnable: Runnable, period: Int, timeUnit: TimeUnit): Int {
        super.runRepeating(runnable, period, timeUnit)
        // At 50 ms per tick with integer division, 1 second gives 20 ticks, 120 ms gives 2, and
        // anything under 50 ms gives 0.
        val ticks = timeUnit.toMillis(period.toLong()) / 50
        return keep(Bukkit.getScheduler().runTaskTimer(plugin, runnable, ticks, ticks))
    }

    override fun runRepeating(runnable: Runnable, delay: Int, seconds: Int): Int {
        super.runRepeating(runnable, delay, seconds)
        return keep(Bukkit.getScheduler().runTaskTimer(plugin, runnable, ticks(delay), ticks(seconds)))
    }

    override fun runRepeatingAsync(runnable: Runnable, seconds: Int): Int {
        super.runRepeatingAsync(runnable, seconds)
        return keep(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, ticks(seconds), ticks(seconds)))
    }

    override fun runRepeatingAsync(runnable: Runnable, delay: Int, seconds: Int): Int {
        super.runRepeatingAsync(runnable, delay, seconds)
        return keep(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, ticks(delay), ticks(seconds)))
    }

    override fun stopRepeating(taskId: Int) {
        // An unknown or already stopped id returns without calling the base method.
        val task = tasks.remove(taskId) ?: return
        super.stopRepeating(taskId)
        task.cancel()
    }

    /**
     * Dates in the past run without delay.
     */
    override fun runDelayed(runnable: Runnable, `when`: Date): Int {
        super.runDelayed(runnable, `when`)
        // E.g. a date 2.5 seconds ahead gives 2500 ms, which the TimeUnit overload turns into 50
        // ticks.
        val millis = (`when`.time - System.currentTimeMillis()).coerceAtLeast(0)
        return runDelayed(runnable, millis, TimeUnit.MILLISECONDS)
    }

    override fun runDelayed(runnable: Runnable, seconds: Long): Int {
        super.runDelayed(runnable, seconds)
        // E.g. 3 seconds becomes 60 ticks.
        return keep(Bukkit.getScheduler().runTaskLater(plugin, runnable, seconds * 20))
    }

    override fun runDelayed(runnable: Runnable, delay: Long, timeUnit: TimeUnit): Int {
        super.runDelayed(runnable, delay, timeUnit)
        // Rounded down to whole ticks as in runRepeating, so a delay under 50 ms runs on the next
        // tick.
        return keep(Bukkit.getScheduler().runTaskLater(plugin, runnable, timeUnit.toMillis(delay) / 50))
    }

    override fun async(): Executor = executor

    /**
     * Cancels every delayed and repeating task scheduled through this scheduler.
     */
    fun cancelAllTasks() {
        tasks.values.forEach { it.cancel() }
        tasks.clear()
    }

    /**
     * Every delayed and repeating method returns the id made here.
     */
    private fun keep(task: BukkitTask): Int {
        val id = taskCounter.getAndIncrement()
        tasks[id] = task
        return id
    }

    private fun ticks(seconds: Int): Long = seconds * 20L
}
