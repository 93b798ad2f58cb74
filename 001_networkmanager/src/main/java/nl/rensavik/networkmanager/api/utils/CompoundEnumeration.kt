/*
 * Chains several enumerations into one, yielding every element of the first, then of the next, and
 * so on, with null entries skipped.
 */
package nl.rensavik.networkmanager.api.utils

import java.util.Enumeration
import java.util.NoSuchElementException

class CompoundEnumeration<E>(private val enums: Array<Enumeration<E>?>) : Enumeration<E> {
    private var index = 0
    /**
     * Moves index past null or exhausted enumerations and stops on the first with elements left,
     * so repeated calls lose nothing.
     */
    private fun next(): Boolean {
        while (index < enums.size) {
            val enumeration = enums[index]
            if (enumeration?.hasMoreElements() == true) {
                return true
            }
            index++
        }
        return false
    }

    override fun hasMoreElements(): Boolean {
        return next()
    }

    override fun nextElement(): E {
        if (!next()) throw NoSuchElementException()
        val enumeration = enums[index]
        return enumeration!!.nextElement()
    }

}
