/*
 * Kept as a single shared object because it holds no state, so one instance serves every download.
 */
package elvovik.manage.pms2

import kotlin.jvm.functions.Function2

internal object CreateActivityFileOpenProgress : Function2<Long, Long, kotlin.Unit> {

    /**
     * Download progress callback that does nothing with the byte counts.
     */
    override fun invoke(readBytes: Long, totalBytes: Long) {

    }
}
