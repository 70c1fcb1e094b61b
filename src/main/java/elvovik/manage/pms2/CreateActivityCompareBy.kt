/*
 * Orders ListStructure items ascending by their seq value converted with toInt, for use as a sort
 * comparator.
 */
package elvovik.manage.pms2

import java.util.Comparator
import kotlin.comparisons.compareValues
import elvovik.manage.pms2.model.ListStructure

class CreateActivityCompareBy<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as ListStructure).seq.toInt(), (p1 as ListStructure).seq.toInt())
    }
}
