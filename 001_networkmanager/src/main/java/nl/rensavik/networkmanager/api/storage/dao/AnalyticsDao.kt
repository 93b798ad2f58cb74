package nl.rensavik.networkmanager.api.storage.dao

interface AnalyticsDao {
    /**
     * Stores one row with the global online count and the per-server counts as JSON.
     */
    fun insertServerAnalytics(onlineCount: Int, serverData: String)

    /**
     * Stores one row holding the whole network snapshot as JSON.
     */
    fun insertAdvancedAnalytics(data: String)

    fun deleteServerAnalyticsOlderThenDays(days: Int)

    fun deleteAdvancedAnalyticsOlderThenDays(days: Int)
}
