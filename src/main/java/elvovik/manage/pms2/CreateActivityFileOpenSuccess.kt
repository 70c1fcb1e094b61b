/*
 * Handles a finished download by opening the file in another app. It builds a content URI for the
 * file through FileProvider, types the URI by the file name's extension, and starts an ACTION_VIEW
 * intent once the download dialog has closed.
 */
package elvovik.manage.pms2

import android.content.Intent
import android.os.Environment
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import java.io.File
import kotlin.jvm.functions.Function1

internal class CreateActivityFileOpenSuccess(private val owner:CreateActivityFileOpenResponse) : Function1<ByteArray, Unit> {

    override fun invoke(bytes: ByteArray) {
        // Expects the downloaded file in the public Downloads folder under the same fileName.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + owner.fileName)
        val target = Intent(Intent.ACTION_VIEW)
        // getUriForFile throws IllegalArgumentException when no FileProvider with this authority
        // covers the file's directory.
        val t = FileProvider.getUriForFile(owner.context, owner.context.applicationContext.packageName + ".my.package.name.provider", file)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(owner.fileName))
        target.setDataAndType(t, mime ?: "*/*")
        // Assigning flags replaces any set earlier, so NO_HISTORY has to come before the addFlags
        // calls.
        target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The read grant lets the receiving app open the content URI, which it could not read
        // otherwise.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The progress dialog closes before the viewer starts.
        owner.downloadDialog.dismiss()
        owner.context.startActivity(target)

    }
}
