/*
 * Sorts ListStructure items by seq converted to Int, ascending; other element types throw
 * ClassCastException.
 */
package elvovik.manage.pms2

import elvovik.manage.pms2.model.ListStructure

class SeqComparator<T> : Comparator<T>{
    override fun compare(a: T, b: T): Int = a.let {
        val seqa = (a as ListStructure).seq.toInt()
        val seqb = (b as ListStructure).seq.toInt()
        compareValues(seqa, seqb)
    }
}
