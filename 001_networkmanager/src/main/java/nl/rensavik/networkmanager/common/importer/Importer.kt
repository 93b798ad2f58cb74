/*
 * A named import job whose runImport reports its outcome as a Boolean.
 */
package nl.rensavik.networkmanager.common.importer

interface Importer {
    fun getName(): String
    fun runImport(): Boolean
}
