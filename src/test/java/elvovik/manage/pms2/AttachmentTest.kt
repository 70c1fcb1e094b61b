/*
 * Robolectric tests of attachments against the record server. One picks a document and uploads it,
 * then saves the record. One downloads a stored file into Downloads and opens it, and one shows
 * the toast for a missing file. DocumentProvider serves one fixed text file, so the pick result
 * has a display name and content. The tests use ServerTest helpers for opening screens, clicking
 * and waiting.
 */
package elvovik.manage.pms2

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import elvovik.manage.pms2.backend.User
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import recordserver.RecordServer
import java.io.File
import java.net.URL

/** A picked document: one text file with a display name, as a document provider serves it. */
class DocumentProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    /**
     * Returns one row with the display name whatever the uri or projection, and the form then
     * shows that name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("notes.txt")) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open writes a new temp file that holds DOCUMENT and hands it out read-only.
        val file = File.createTempFile("notes", ".txt").apply { writeBytes(AttachmentTest.DOCUMENT) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    /**
     * Writes change nothing: insert gives null and update and delete report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

class AttachmentTest : ServerTest() {
    companion object {
        /**
         * Contains a CRLF, so the byte-for-byte comparison also catches changed line endings on
         * the way up or down.
         */
        val DOCUMENT = "Delivery notes\r\nline two".toByteArray()
    }

    @Before
    fun grantStorage() {
        // Grants storage permissions, so the activities can read picked files and write downloads.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
    }

    @Test
    fun pickedDocumentIsUploadedAndItsUrlSavedWithTheRecord() {
        Robolectric.setupContentProvider(DocumentProvider::class.java, "documents")
        val list = openOrders()
        click(list, R.id.btnAdd)
        val form = start(CreateActivity::class.java, nextStarted(list))
        // The form's P_ORDER columns in seq order; seq is text, so it is turned into Int to sort
        // by number.
        val columns = User.instance.structList.filter { it.page_id == "P_ORDER" }.sortedBy { it.seq.toInt() }
        // Attachment ids come in blocks of 1500*7 = 10500 for each column, counted from 1: with
        // ATTACHMENT third, the block is 31500. block + 2 is the name text that opens the picker,
        // and block + 3 starts the upload.
        val block = 1500 * 7 * (columns.indexOfFirst { it.column_name == "ATTACHMENT" } + 1)
        click(form.findViewById<View>(block + 2))
        // The pick is started for a result, so the test answers it itself below.
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // the document comes as a pipe's stream does: nothing reported available ahead of reading
        shadowOf(form.contentResolver).registerInputStream(Uri.parse("content://documents/notes"),
                object : java.io.ByteArrayInputStream(DOCUMENT) { override fun available() = 0 })
        // Answers the pick with the document URI: its name comes from the provider's query and its
        // bytes from the registered stream.
        shadowOf(form).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/notes")))
        TestUtil.idle()
        assertEquals("notes.txt", form.findViewById<android.widget.TextView>(block + 2).text.toString())

        click(form.findViewById<View>(block + 3))
        // Saving has to wait for the upload's success, since only then has the activity stored the
        // file's URL.
        waitFor("upload") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.file_upload_success) }
        (form.findViewById<View>(3000 + columns.indexOfFirst { it.column_name == "ORDER_NO" }) as EditText).setText("SO-901")
        click(form, R.id.btnTick)
        // Saving runs in the background, so the test waits until the row reaches RecordServer.
        waitFor("record stored") { RecordServer.rows("P_ORDER").any { it["orders.ORDER_NO"] == "SO-901" } }
        val url = RecordServer.rows("P_ORDER").first { it["orders.ORDER_NO"] == "SO-901" }.getValue("orders.ATTACHMENT")
        // The stored value is a URL ending in .txt, and fetching it returns exactly DOCUMENT's
        // bytes, so the content went through unchanged.
        assertTrue(url, url.endsWith(".txt"))
        assertArrayEquals(DOCUMENT, URL(url).readBytes())
    }

    /**
     * Opens the detail view of the order row at position; the tests rely on row 0 linking spec.txt
     * and row 1 linking missing.txt.
     */
    private fun openDetail(position: Int): DetailviewActivity {
        val list = openOrders()
        val rv = list.findViewById<RecyclerView>(R.id.subpage_list)
        // findViewHolderForAdapterPosition gives null until the row is laid out, and the !! fails
        // the test at this point.
        click(rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.placeHolder))
        return start(DetailviewActivity::class.java, nextStarted(list))
    }

    /**
     * Clicks the first TextView whose text equals text exactly; first throws
     * NoSuchElementException when none does.
     */
    private fun clickText(activity: android.app.Activity, text: String) =
            click(TestUtil.views(activity.window.decorView).first { it is android.widget.TextView && it.text.toString() == text })

    @Test
    fun storedFileLinkDownloadsToDownloadsAndOpensAViewer() {
        val detail = openDetail(0)
        clickText(detail, "spec.txt")
        // The viewer starts only after the download, so once it has started the file has been
        // written.
        val view = nextStarted(detail)
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file lands in public Downloads under its link text, the folder set up in
        // grantStorage.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "spec.txt")
        assertEquals("Order specification", file.readText())
    }

    @Test
    fun missingFileShowsFileNotFound() {
        val detail = openDetail(1)
        clickText(detail, "missing.txt")
        // A 404 shows file_not_found; the check below requires every dialog, the download dialog
        // included, to be closed.
        waitFor("file_not_found") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.file_not_found) }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
