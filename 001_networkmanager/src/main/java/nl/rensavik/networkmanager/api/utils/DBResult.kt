package nl.rensavik.networkmanager.api.utils

/**
 * The rows of a query, read one after another. DBResult(false) is the empty result of a query that
 * found nothing or failed.
 */
class DBResult private constructor(rows: List<DBDocument>, val success: Boolean) : Iterator<DBDocument> {
    private val iterator = rows.iterator()

    constructor(rows: List<DBDocument>) : this(rows, true)

    constructor(success: Boolean) : this(emptyList(), success)

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): DBDocument = iterator.next()
}
