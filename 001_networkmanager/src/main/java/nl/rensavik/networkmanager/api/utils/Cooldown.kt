package nl.rensavik.networkmanager.api.utils

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A cooldown of a number of seconds for one player and key. It runs from start(); starting it
 * again for the same player and key replaces the earlier one.
 */
class Cooldown(private val uuid: UUID, private val key: String, private val seconds: Int) {

    fun start() {
        val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds.toLong())
        cooldowns.computeIfAbsent(uuid) { ConcurrentHashMap() }[key] = end
    }

    companion object {
        /**
         * End times in epoch milliseconds, per player and key.
         */
        private val cooldowns: MutableMap<UUID, MutableMap<String, Long>> = ConcurrentHashMap()

        @JvmStatic
        fun isInCooldown(uuid: UUID, key: String): Boolean {
            val end = cooldowns[uuid]?.get(key) ?: return false
            if (end > System.currentTimeMillis()) return true
            // Expired entries are dropped on the first check after they run out.
            cooldowns[uuid]?.remove(key, end)
            return false
        }

        /**
         * Whole seconds left, rounded up so a running cooldown never reports 0; 0 when none runs.
         */
        @JvmStatic
        fun getTimeLeft(uuid: UUID, key: String): Long {
            val end = cooldowns[uuid]?.get(key) ?: return 0
            val left = end - System.currentTimeMillis()
            return if (left <= 0) 0 else (left + 999) / 1000
        }
    }
}
