/*
 * Upload progress callback that turns Fuel's byte counts into a whole percentage on the given
 * ProgressBar.
 */
package elvovik.manage.pms2

import android.os.Build
import android.widget.ProgressBar
import kotlin.jvm.functions.Function2

internal class CreateActivityFileUploadProgress(private val pb: ProgressBar) : Function2<Long, Long, Unit> {

    override fun invoke(readBytes: Long, totalBytes: Long) {
        // Fraction from 0 to 1; 512 of 2048 bytes shows 25.
        val progress = readBytes.toFloat() / totalBytes.toFloat()
        // Animated setProgress needs API 24, so 23 and below use the plain call.
        if (Build.VERSION.SDK_INT <= 23) {
            pb.setProgress((progress * 100).toInt())
        } else {
            pb.setProgress((progress * 100).toInt(), true)//api 24 or more
        }

    }
}
