/*
 * Supplies the multipart parts for a Fuel upload; the list is fixed at construction, so each
 * request sends all of the same parts.
 */
package elvovik.manage.pms2

import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.Request
import java.net.URL
import kotlin.jvm.functions.Function2

internal class CreateActivityFileUploadParts(private val dataParts: List<DataPart>) : Function2<Request, URL, List<DataPart>> {

    /**
     * The same parts are returned for every request, whatever the URL.
     */
    override fun invoke(request: Request, url: URL): List<DataPart> {
        return dataParts
    }
}
