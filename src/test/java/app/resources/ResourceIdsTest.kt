/*
 * Reads each table's static int fields by reflection, sorts them by field name, and asserts that
 * the ids are distinct and increase in that same order.
 */
package app.resources

import org.junit.Assert.assertEquals
import org.junit.Test

class ResourceIdsTest {
    @Test
    fun idsAreUniqueAndRiseInTheOrderOfTheNames() {
        for (table in listOf(DrawableIds::class.java, LayoutIds::class.java)) {
            val ids = table.declaredFields.sortedBy { it.name }.map { it.getInt(null) }
            assertEquals(table.simpleName, ids.distinct().sorted(), ids)
        }
    }
}
