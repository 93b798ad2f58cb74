/*
 * Holds named priority values from -100 to 100, spaced 50 apart, with NORMAL at 0.
 */
package nl.rensavik.networkmanager.api.event

interface PostOrders {
    companion object {
        const val FIRST = -100
        const val EARLY = -50
        const val NORMAL = 0
        const val LATE = 50
        const val LAST = 100
    }
}
