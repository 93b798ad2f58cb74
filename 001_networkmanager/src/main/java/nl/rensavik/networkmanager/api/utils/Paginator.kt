/*
 * Splits a queue of rows into pages, removing rows from the queue as it goes, with any row longer
 * than 55 characters counted as two lines.
 */
package nl.rensavik.networkmanager.api.utils

import java.util.Queue

object Paginator {

    fun createList(input: Queue<String>, rowsPerPage: Int): List<List<String>> {
        val rowWidth = 55
        val list: MutableList<List<String>> = ArrayList()
        while (input.size > 0) {
            val page: MutableList<String> = ArrayList()
            var j = 0
            // With rowsPerPage 3 and a long row first, j is 2 after it and 3 after the next row,
            // so that page holds two rows; j also advances once the queue is empty.
            while (j < rowsPerPage) {
                if (input.size > 0) {
                    val row = input.remove()
                    page.add(row)
                    // A long row takes up two lines of the page
                    if (row.length > rowWidth) j++
                }
                j++
            }
            list.add(page)
        }
        return list
    }
}
