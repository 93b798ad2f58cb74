package nl.rensavik.networkmanager.api

import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

interface Scheduler {
    /**
     * future() runs its suppliers on this executor, so it must accept tasks for as long as futures
     * are requested.
     */
    fun async(): Executor

    /**
     * Runs a runnable async.
     *
     * @param runnable the runnable
     * @param force whether to force running it
     */
    fun runAsync(runnable: Runnable, force: Boolean)

    /**
     * Runs a runnable async.
     *
     * @param runnable the runnable
     */
    fun runAsync(runnable: Runnable)

    /**
     * Syncs a runnable with the main thread.
     *
     * @param runnable the runnable
     * @param force whether to force running it
     */
    fun runSync(runnable: Runnable, force: Boolean)

    /**
     * Syncs a runnable with the main thread.
     *
     * @param runnable the runnable
     */
    fun runSync(runnable: Runnable)

    /**
     * Runs a runnable repeatedly with a fixed delay.
     *
     * @param runnable the runnable
     * @param ticks Delay and period in ticks
     */
    fun runRepeating(runnable: Runnable, ticks: Int): Int

    /**
     * Runs a runnable repeatedly with a fixed delay.
     *
     * @param runnable the runnable
     * @param period the delay and period time unit amount
     * @param timeUnit the delay and period time unit
     */
    fun runRepeating(runnable: Runnable, period: Int, timeUnit: TimeUnit): Int

    /**
     * Runs a runnable repeatedly with a fixed delay.
     *
     * @param runnable the runnable
     * @param delay Delay in ticks
     * @param period Period in ticks
     */
    fun runRepeating(runnable: Runnable, delay: Int, period: Int): Int

    /**
     * The id has the same Int type that the runRepeating overloads return.
     */
    fun stopRepeating(id: Int)

    /**
     * Runs a runnable later.
     *
     * @param runnable the runnable
     * @param date the date
     */
    fun runDelayed(runnable: Runnable, date: Date): Int

    fun runDelayed(runnable: Runnable, delay: Long): Int

    fun runDelayed(runnable: Runnable, delay: Long, timeUnit: TimeUnit): Int

    /**
     * Runs a runnable repeatedly with a fixed delay.
     *
     * @param runnable the runnable
     * @param ticks Delay and period in ticks
     */
    fun runRepeatingAsync(runnable: Runnable, ticks: Int): Int

    /**
     * Runs a runnable repeatedly with a fixed delay.
     *
     * @param runnable the runnable
     * @param delay Delay in ticks
     * @param period Period in ticks
     */
    fun runRepeatingAsync(runnable: Runnable, delay: Int, period: Int): Int

    /**
     * Schedules a task to be ran
     *
     * @param T the returning object
     * @param supplier the supplier
     */
    fun <T> future(supplier: Callable<T>): CompletableFuture<T> = CompletableFuture.supplyAsync({
        // Callable may throw checked exceptions but the supplyAsync lambda cannot, so every
        // exception is caught here.
        try {
            supplier.call()
        } catch (e: Exception) {
            // Unchecked exceptions pass through unchanged and complete the future exceptionally as
            // they are.
            if (e is RuntimeException) {
                throw e
            }
            // Checked exceptions are wrapped in CompletionException, keeping the original as the
            // cause.
            throw CompletionException(e)
        }
    }, async())
}
