/*
 * Destination callback for a Fuel download that always returns the file given at construction, so
 * the downloaded body is written to that one file.
 */
package elvovik.manage.pms2

import com.github.kittinunf.fuel.core.Response
import java.io.File
import java.net.URL
import kotlin.jvm.functions.Function2

internal class CreateActivityFileOpenDestination(private val destinationFile: File) : Function2<Response, URL, File> {

    /**
     * Ignores the response and URL, so every download goes to destinationFile.
     */
    override fun invoke(response: Response, url: URL): File {
        return destinationFile
    }
}
