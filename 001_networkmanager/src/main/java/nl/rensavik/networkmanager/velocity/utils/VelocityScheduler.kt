/*
 * Adapts the shared scheduler base to the Velocity proxy. Each run method hands its runnable to
 * the proxy scheduler through buildTask(...).schedule() and also calls the matching SchedulerBase
 * method with the same arguments. Repeating and delayed tasks get an id from an atomic counter,
 * and their ScheduledTask is stored in a concurrent map under that id so that stopRepeating and
 * cancelAllTasks can cancel them later. Ids start at 0 and only ever increase. runSync and
 * runAsync both go through the same proxy scheduler.
 */
package nl.rensavik.networkmanager.velocity.utils

import com.velocitypowered.api.scheduler.ScheduledTask
import nl.rensavik.networkmanager.common.utils.SchedulerBase
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class VelocityScheduler(private val plugin: NMVelocityPlugin) : SchedulerBase(plugin) {
    /**
     * Each execute call schedules the runnable once, with no delay, on the proxy scheduler;
     * async() hands this out.
     */
    private val executor: Executor =  Executor { r: Runnable -> plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, r).schedule() }
    private val taskCounter = AtomicInteger()
    private val tasks: MutableMap<Int, ScheduledTask> = ConcurrentHashMap()

    /**
     * With sameThread true the runnable runs on the caller's thread before this returns; otherwise
     * it is scheduled. SchedulerBase is called afterwards in both branches.
     */
    override fun runAsync(runnable: Runnable, sameThread: Boolean) {
        if (sameThread) {
            runnable.run()
        } else {
            plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).schedule()
        }
        super.runAsync(runnable, sameThread)
    }

    override fun runAsync(runnable: Runnable) = runAsync(runnable, false)

    /**
     * Same steps as runAsync; nothing here pins the runnable to a particular thread.
     */
    override fun runSync(runnable: Runnable, sameThread: Boolean) {
        if (sameThread) {
            runnable.run()
        } else {
            plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).schedule()
        }
        super.runSync(runnable, sameThread)
    }

    override fun runSync(runnable: Runnable) = runSync(runnable, false)

    /**
     * The id is taken before scheduling, so the returned value is the map key. The first run has
     * no delay, and later runs come every `seconds` seconds.
     */
    override fun runRepeating(runnable: Runnable, seconds: Int): Int {
        val id = taskCounter.getAndIncrement()
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).repeat(seconds.toLong(), TimeUnit.SECONDS).schedule()
        super.runRepeating(runnable, seconds)
        tasks[id] = task
        return id
    }

    /**
     * The first run waits `delay` seconds, then repeats every `seconds` seconds; for example,
     * delay 5 and seconds 60 give runs at 5 s, 65 s and 125 s.
     */
    override fun runRepeating(runnable: Runnable, delay: Int, seconds: Int): Int {
        val id = taskCounter.getAndIncrement()
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable)
            .delay(delay.toLong(), TimeUnit.SECONDS).repeat(seconds.toLong(), TimeUnit.SECONDS).schedule()
        super.runRepeating(runnable, delay, seconds)
        tasks[id] = task
        return id
    }

    /**
     * The period is read in the given unit instead of seconds.
     */
    override fun runRepeating(runnable: Runnable, period: Int, timeUnit: TimeUnit): Int {
        val id = taskCounter.getAndIncrement()
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).repeat(period.toLong(), timeUnit).schedule()
        super.runRepeating(runnable, period, timeUnit)
        tasks[id] = task
        return id
    }

    /**
     * Builds the task exactly as runRepeating does.
     */
    override fun runRepeatingAsync(runnable: Runnable, seconds: Int): Int {
        val id = taskCounter.getAndIncrement()
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).repeat(seconds.toLong(), TimeUnit.SECONDS).schedule()
        super.runRepeatingAsync(runnable, seconds)
        tasks[id] = task
        return id
    }

    override fun runRepeatingAsync(runnable: Runnable, delay: Int, seconds: Int): Int {
        val id = taskCounter.getAndIncrement()
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable)
            .delay(delay.toLong(), TimeUnit.SECONDS).repeat(seconds.toLong(), TimeUnit.SECONDS).schedule()
        super.runRepeatingAsync(runnable, delay, seconds)
        tasks[id] = task
        return id
    }

    /**
     * Ids that are not in the map are ignored.
     */
    override fun stopRepeating(taskId: Int) {
        if (tasks.containsKey(taskId)) {
            super.stopRepeating(taskId)
            tasks[taskId]!!.cancel()
        }
    }

    override fun runDelayed(runnable: Runnable, `when`: Date): Int {
        super.runDelayed(runnable, `when`)
        // The difference is truncated to whole seconds: a date 2500 ms ahead gives 2, so the task
        // runs after 2 s.
        val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(`when`.time - Date().time)
        // Dates in the past run without delay
        return runDelayed(runnable, if (seconds < 0) 0 else seconds)
    }

    /**
     * The delay is in whole seconds.
     */
    override fun runDelayed(runnable: Runnable, seconds: Long): Int {
        val id = taskCounter.getAndIncrement()
        super.runDelayed(runnable, seconds)
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).delay(seconds, TimeUnit.SECONDS).schedule()
        tasks[id] = task
        return id
    }

    override fun runDelayed(runnable: Runnable, delay: Long, timeUnit: TimeUnit): Int {
        val id = taskCounter.getAndIncrement()
        super.runDelayed(runnable, delay, timeUnit)
        val task = plugin.bootstrap.proxy.scheduler.buildTask(plugin.bootstrap, runnable).delay(delay, timeUnit).schedule()
        tasks[id] = task
        return id
    }

    override fun async(): Executor = executor

    /**
     * Cancels every task stored so far, including ones already stopped; the map itself is left as
     * it is.
     */
    fun cancelAllTasks() {
        tasks.values.forEach { bungeeTask -> bungeeTask.cancel() }
    }
}
