/*
 * Builds a data-entry form at runtime for one page of records, lets the user fill in a new record
 * or edit an existing one, and posts the collected values to a server. onCreate reads the edited
 * record and the page id from the intent and from the shared User singleton. constructView then
 * lays out one labelled input for each visible field description and gives each input the id
 * BASE_INPUT_ID plus its list index, so the input can be found again later. When the tick button
 * is pressed, createHashMapForAppendData walks the same list by the same index, validates and
 * gathers the values, and proceedResult hands them to addOrUpdate for the POST. File fields run
 * outside that loop: the picker result fills the shared attachment fields, fileUpload sends them,
 * and the URL the server returns lands in fileURL, which the save pass reads.
 */
package elvovik.manage.pms2

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

import org.apache.commons.io.FilenameUtils
import org.jetbrains.anko.*

import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.DecimalDigitsInputFilter
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.model.ComponentOption
import elvovik.manage.pms2.model.ListStructure
import elvovik.manage.pms2.utils.AppUtil

/**
 * The suppressions cover the unchecked cast of the selectedMap extra, the reuse of names such as i
 * inside nested loops, and branches whose value is inferred as Any.
 */
@Suppress("IMPLICIT_CAST_TO_ANY", "NAME_SHADOWING", "UNCHECKED_CAST")
class CreateActivity : BaseActivity() {

    /**
     * Shared singleton that supplies the page ids, the field structure, the read-only list, the
     * foreign-key maps and the audit key names read here, so it has to be filled before onCreate
     * runs.
     */
    val user = User.instance
    /**
     * Base id of the file block last tapped. It is set by the file views before the picker opens,
     * and onActivityResult uses it to find that block's name, status, progress and clip views.
     */
    var SELECTED_FILE_ID = 0
    /**
     * Field descriptions for the current page, ordered by seq. List index i is tied to view id
     * BASE_INPUT_ID + i both when the form is built and when it is read back, so both passes must
     * walk the same list in the same order.
     */
    var detailList: List<ListStructure> = emptyList()
    var requiredList: List<ListStructure> = emptyList()
    /**
     * Child page id when one is set, otherwise the master page id. It selects the fields and
     * read-only entries and is sent as page_id.
     */
    var pageID: String = ""
    var formType: String = ""
    /**
     * Holds the last value produced by getNow. Date inputs start with this text before the edited
     * record's value is applied.
     */
    var selectedDateInString: String = ""
    /**
     * True only when the form extra is exactly "edit". It chooses UPDATE over ADD, decides which
     * audit columns are stamped, and decides whether ori_ copies of the old values are sent.
     */
    var isEdit: Boolean = false
    /**
     * One single-entry map per built spinner, from match_key to that spinner's options. The save
     * pass uses it to turn the label the user sees back into the value to store.
     */
    var selectDropDown: ArrayList<HashMap<String, ArrayList<ComponentOption>>> = arrayListOf()
    /**
     * Column values of the record being edited, keyed by match_key. They prefill the inputs and
     * are echoed back to the server with an ori_ prefix when updating.
     */
    var selectedObject: HashMap<String, String> = hashMapOf()
    /**
     * Taken from the tID extra. In fileOpen an empty value sends the user to the picker instead of
     * downloading the stored file.
     */
    var tID: String = ""

    /**
     * Bytes of the picked document. A non-empty buffer means a pick is waiting to be uploaded,
     * which makes the clip button upload instead of open.
     */
    var buffer: ByteArray = byteArrayOf()
    var mimeType: String = ""
    /**
     * Display name of the attachment, taken from the picker or parsed from the stored URL. An
     * empty name means nothing is chosen yet, so tapping the name text opens the picker.
     */
    var fileName: String = ""
    /**
     * URL of the stored attachment, either parsed from the edited record or returned by a
     * successful upload. The save pass sends it for file fields, and resetAttachment leaves it
     * untouched, so an uploaded URL survives the reset that follows an upload.
     */
    var fileURL: String = ""
    var selectedFile: File? = null
    /**
     * Uri of the document picked in this session. While it is set, fileOpen shows that local
     * document instead of downloading.
     */
    var selectedFilePath: Uri? = null // "URI" is android class, not "URL"
    /**
     * Shared by every date and time picker on the form, so each new picker opens on the date and
     * time last chosen in any field.
     */
    var cal = Calendar.getInstance()
    /**
     * Set back to 10 on every resume.
     */
    var retry = 10
    var fileRetry = 10
    /**
     * Inputs get ids 3000 + i and labels 1500 + i for list index i. File blocks use multiples of
     * BASE_TITLE_ID * 7 instead, so they are not found at 3000 + i.
     */
    private val BASE_INPUT_ID = 3000
    internal val BASE_TITLE_ID = 1500
    /**
     * Request code that onActivityResult matches to recognise the document picker's result.
     */
    private val FILE_SELECT_CODE = 3

    /**
     * Clears the picked bytes, type and name so the next pick or upload starts fresh. fileURL and
     * selectedFilePath are kept as they are.
     */
    fun resetAttachment() {
        buffer = byteArrayOf()
        mimeType = ""
        fileName = ""
        selectedFile = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The selectedMap extra is required: if it is missing, the !! throws, and an extra of
        // another type fails the cast. An empty map makes text inputs fall back to their
        // default_value instead of record values.
        selectedObject = intent!!.extras.get("selectedMap") as HashMap<String, String>
        println("selectedObject $selectedObject")

        // Preferences file named after the package. Below it is used only as a cache of display
        // titles for the foreign-key pair.
        val sessionID = getSharedPreferences(packageName, MODE_PRIVATE)

        // Required extra; if it is absent, the !! throws before any view is built.
        formType = intent!!.getStringExtra("form")!!
        Log.d("page formType   ", formType)

        isEdit = "edit" == formType
        // A non-empty child page id takes priority over the master page id.
        pageID = if (user.childpageID.isNotEmpty()) user.childpageID else user.masterpageID
        // seq is parsed with toInt, so every seq on this page must be a whole number or the sort
        // throws NumberFormatException. For example, seq values "10", "2" and "1" sort as 1, 2,
        // 10, not in string order.
        detailList = user.structList.filter { it.page_id == pageID }.sortedWith(compareBy { it.seq.toInt() }) // initialised global detail list of this master/child page
        requiredList = detailList.filter { it.required == "Y" }  // list required only

        // Narrows the read-only list to this page for isReadOnly. When the full list is empty, the
        // previous selection is left as it was.
        if (user.readOnlyList.isNotEmpty()) {
            user.selectedreadOnlyList = user.readOnlyList.filter { it.page_id == pageID }.toMutableList()
        }

        // Keeps the soft keyboard closed when the form first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        tID = intent!!.getStringExtra("tID")!!

        println("elementMap $selectedObject")
        println("foreign Search Map " + user.fkSearchMap.toString())
        // Only the first foreign-key search entry is used; its key is the detail column and its
        // value is the master key.
        if (user.fkSearchMap.isNotEmpty()) {
            val key = user.fkSearchMap.entries.first().key // fkColumn  - sub-detail key
            val value = user.fkSearchMap.entries.first().value // fkColumnValue  - master key
            // show title instead of id to the user => replace fkColumnValue by title
            val fkColumnTitle = sessionID.getString(user.presentCacheKey + "-" + key, "")
            // Both lookups read cached titles stored under presentCacheKey, then "-", then the
            // column or value. A missing entry yields the empty-string default.
            val fkColumnValueTitle = sessionID.getString(user.presentCacheKey + "-" + value, "")

            // Filled only when empty, so a map already set elsewhere wins. The save pass adds this
            // pair to every request and skips it when the title key is empty.
            if (user.fkAppendMap.isEmpty())
                user.fkAppendMap = hashMapOf(Pair(fkColumnTitle, fkColumnValueTitle)) // fkColumn -> fkColumnValue (for foreign key)
            println("fkcolumn " + user.fkColumn)
            println("fkValue  " + user.fkValue)
        }
        println("foreign Append Map " + user.fkAppendMap.toString())
        // The builder reads detailList, the read-only selection, fkColumn and selectedObject, so
        // it runs only after all of them are set above.
        constructView()

    }

    /**
     * A field is read-only when its match_key appears in this page's read-only list, or when it is
     * the foreign-key column. Both branches end in the same foreign-key test, and the list lookup
     * can only add matches.
     */
    private fun isReadOnly(e: ListStructure): Boolean {
        return if (user.selectedreadOnlyList.size > 0) {
            val filtered =  user.selectedreadOnlyList.filter { it.matchKey == e.match_key }
            if (filtered.size > 0)
                true
            else
                user.fkColumn.isNotEmpty() && e.match_key == user.fkColumn

        } else {
            user.fkColumn.isNotEmpty() && e.match_key == user.fkColumn
        }
    }

    /**
     * Formats the current time with the pattern yyyy-MM-dd HH:mm:ss in the default time zone. As a
     * side effect it stores the result in selectedDateInString. The save pass uses it for creation
     * and update timestamps.
     */
    fun getNow(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val currentDate = Calendar.getInstance()
        selectedDateInString = sdf.format(currentDate.time)
        return selectedDateInString
    }

    /**
     * retry goes back to 10 each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        retry = 10
    }

    /**
     * Takes one of three paths. A document picked in this session goes straight to a viewer. With
     * an empty transaction id the picker opens instead. Otherwise the file at urlString is
     * downloaded into the public Downloads folder and then opened.
     */
    fun fileOpen(urlString: String) {
        println("selectedFilePath " + selectedFilePath)
        if (selectedFilePath != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            val mime = MimeTypeMap.getSingleton()
            val ext = MimeTypeMap.getFileExtensionFromUrl(fileName)
            val type = mime.getMimeTypeFromExtension(ext)
            intent.setDataAndType(selectedFilePath, type ?: "*/*")
            // Assigning NO_HISTORY replaces any earlier flags, and the other two are added on top.
            // The read grant lets the viewer open a content Uri that belongs to another provider.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } else {
            // With no transaction id the record has nothing stored on the server yet, so the user
            // is sent to pick a file.
            if (tID.isEmpty()) {
                checkPermissionsAndOpenFilePicker()
            } else {
                // Indeterminate progress dialog. Every branch below dismisses it: empty URL, empty
                // name, exception, download failure and download success.
                val dialog = MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content(R.string.downloading)
                    .progress(true, 0).build()
                dialog.show()
                println("urlfile download link  : " + urlString)

                if (urlString.isNotEmpty()) {
                    try {
                        // This local name shadows the fileName field for the rest of the block.
                        // getName keeps the last path segment, so a URL whose path is /docs/a.pdf
                        // gives a.pdf, and a path ending in a slash gives an empty name, which
                        // just closes the dialog.
                        val fileName = FilenameUtils.getName(URL(urlString).file) // e.g "test.jpg"
                        println("urlfile download fiel  : " + fileName)
                        if (fileName.isNotEmpty()) {
                            println("urlfile name   : " + fileName)
                            // Downloads go to the shared public Downloads directory, which is
                            // created first when it does not exist.
                            val storageRef = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString())
                            if (!storageRef.exists()) {
                                storageRef.mkdirs() // Create the root path
                            }
                            val file = File(storageRef.absolutePath, fileName)
                            // The request runs asynchronously. The dialog stays up until the
                            // response callback below dismisses it.
                            Fuel.download(urlString)
                                .destination { response, url -> file }
                                .requestProgress { readBytes, totalBytes ->
                                    (readBytes.toFloat() / totalBytes.toFloat()) * 100
                                }
                                .response { request, response, result ->
                                    when (result) {
                                        is Result.Failure -> {
                                            // A failed download shows file_not_found, drops any
                                            // pending pick and closes the dialog.
                                            println("urlfile download fail  : " + request + response)
                                            print(result.getException())
                                            val errorMsg = response.responseMessage
                                            print(errorMsg)
                                            val text = resources.getString(R.string.file_not_found)
                                            val duration = Toast.LENGTH_SHORT

                                            val toast = Toast.makeText(this, text, duration)
                                            toast.show()
                                            toast.show()
                                            resetAttachment()
                                            dialog.dismiss()
                                        }
                                        is Result.Success -> { // Successfully downloaded to file specified by file
                                            // contentLength is taken from the response headers and
                                            // only logged.
                                            val bytesCopied = response.contentLength
                                            println("urlfile download success  : " + response + request)
                                            print(bytesCopied)
                                            // Intent for opening the file
                                            val path: Uri = Uri.fromFile(file)
                                            println("selectedFilePath " + selectedFilePath)
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            val mime = MimeTypeMap.getSingleton()
                                            val ext = MimeTypeMap.getFileExtensionFromUrl(fileName)
                                            val type = mime.getMimeTypeFromExtension(ext)
                                            println("intent " + intent)
                                            println("path " + path)
                                            println("type " + type)
                                            intent.setDataAndType(path, type ?: "*/*")
                                            // Verify that the intent will resolve to an activity
                                            val pm: PackageManager = packageManager
                                            // resolveActivity returns null when no installed app
                                            // handles the type. In that case an alert is shown
                                            // instead of calling startActivity, which would throw
                                            // ActivityNotFoundException.
                                            if (intent.resolveActivity(pm) != null) {
                                                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                startActivity(intent)
                                            } else {
                                                alert("Unable to open the file", resources.getString(R.string.app_name)).show() // present dialog
                                            }
                                            dialog.dismiss()
                                        }
                                    }
                                }
                        } else dialog.dismiss()
                    } catch (e: Exception) {
                        // A malformed urlString throws from URL() and ends here, with the same
                        // message and reset as a failed download.
                        val text = resources.getString(R.string.file_not_found)
                        val duration = Toast.LENGTH_SHORT

                        val toast = Toast.makeText(this, text, duration)
                        toast.show()
                        toast.show()
                        resetAttachment()
                        dialog.dismiss()
                    }
                } else dialog.dismiss()
            }
        }
    }

    /**
     * Uploads the picked bytes as a multipart POST and, on success, stores the URL text the server
     * returns in fileURL. selectedFileID is the id of a block's name text, that is block id + 2,
     * and the other views are found by offsets from it.
     */
    fun fileUpload(selectedFileID: Int) {
        val uploadApiFileURL = resources.getString(R.string.api) + resources.getString(R.string.call_file_upload)
        // Extension of the picked name. For example, "Scan.PDF" gives "pdf", which becomes the
        // temp file suffix, giving a name like upload plus digits plus ".pdf".
        val fileExt = fileExt(fileName)
        println("upfile extension :" + fileExt)
        println("upfile filename:" + fileName)
        // Created in the default temporary directory. The buffer is written there because the
        // multipart part is sent from a File.
        val file = File.createTempFile("upload", ".$fileExt", null)
        val bos = FileOutputStream(file) // write the selected bytes to the temp file
        println("upfile buffer : " + buffer.size)
        println(file)
        println(file.absolutePath)
        println(file.extension)
        println(file.totalSpace)
        bos.write(buffer)
        bos.close()

        println("user.preference   sub-company id " + user.preference.sub_company_id)

        // Form fields sent alongside the file. addOrUpdate sends the same company and preference
        // values.
        val formData: List<Pair<String, Any>> = listOf(
            "company_id" to user.compId,
            "language" to LocaleHelper.getLang(this),
            "sub_company_id" to user.preference.sub_company_id,
            "sub_company_desc" to user.preference.sub_company_desc,
            "security_cd" to user.preference.security_cd
        )

        println("file add ")
        var fileID = selectedFileID
        // selectedFileID + 4 is block id + 6, the progress bar. For example, block 10500 passes
        // 10502, so the bar is 10506; a view of another type there would fail the cast.
        val progressbar = findViewById<View>(selectedFileID + 4) as ProgressBar
        progressbar.visibility = View.VISIBLE
        println("upfile upload formData : " + formData)
        val dataParts = listOf(FileDataPart(file, name = "file"))
        println("upfile dataParts: " + dataParts)

        // A boundary built from the current milliseconds is placed in the Content-Type base
        // header.
        val boundary = "===${System.currentTimeMillis()}==="
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
            "Accept-Charset" to "UTF-8",
            "Connection" to "Keep-Alive",
            "Cache-Control" to "no-cache")

        // baseHeaders belongs to the shared FuelManager, so these headers stay in force for later
        // requests until another call replaces them. addOrUpdate sets its own before posting.
        FuelManager.instance.baseHeaders = headers
        Fuel.upload(uploadApiFileURL, Method.POST, formData)
            .add(*dataParts.toTypedArray())
            .timeout(10000)      //milliseconds
            .timeoutRead(100000) //milliseconds
            .requestProgress { readBytes, totalBytes ->
                progressbar.progressTintList = ColorStateList.valueOf(progressbar.resources.getColor(R.color.colorPrimary, theme))
                // Progress is the percentage of bytes sent, colored with the primary color. For
                // example, 512 of 2048 bytes gives 25.
                val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                println("upfile upload progress : $progress")
                progressbar.progress = progress.toInt()
            }.responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        println("upfile upload failure  : ")
                        println("upfile upload request : " + request.toString())
                        println("upfile upload response : " + response.toString())
                        println("upfile upload result : " + result.toString())
                        println("exception " + result.getException())
                        // On failure the bar is hidden and the pick is dropped, so the user must
                        // pick again, then the exception message is shown.
                        progressbar.visibility = View.GONE
                        resetAttachment()
                        val exception = result.getException()
                        println("upfile upload error  : $exception")
                        alert(exception.message.toString(), this.resources.getString(R.string.app_name)).show()
                    }
                    is Result.Success -> {
                        println("upfile upload success")
                        println("upfile upload response : " + response.toString())
                        val data = result.get()
                        println("upfile upload file Data : $data")
                        // Amounts to taking the response body as the new fileURL, which the save
                        // pass then sends for file fields.
                        fileURL = if (data != fileURL) data else fileURL
                        progressbar.visibility = View.GONE
                        // the upload id points two views after the file block id
                        fileID = selectedFileID - 2
                        val button = findViewById<View>(fileID + 3) as Button
                        // The clip button is hidden because nothing is pending after the upload.
                        button.visibility = View.GONE
                        val link = findViewById<View>(fileID + 2) as TextView
                        link.text = ""
                        val textView = findViewById<View>(fileID + 5) as TextView
                        textView.text = resources.getString(R.string.file_upload)
                        val text = resources.getString(R.string.file_upload_success)
                        val duration = Toast.LENGTH_SHORT
                        println("upfile upload success  : $data")

                        val toast = Toast.makeText(this, text, duration)
                        toast.show()
                        toast.show()
                        // Clearing fileName after success means a later tap on the name opens the
                        // picker again, while fileURL keeps the uploaded address for the save.
                        resetAttachment()
                    }
                }
            }

    }


    // Posts the collected field values to add or update the record
    fun addOrUpdate(hashMap: LinkedHashMap<String, String>) {
        // Sends the page, company and preference fields plus mode UPDATE or ADD, followed by each
        // field value in the map's iteration order after AppUtil.encode.
        println("user.preference.sub_company_id  " + user.preference.sub_company_id)
        var formData = mutableListOf<Pair<String, Any>>(
            "company_id" to user.compId,
            "login_name" to user.email,
            "page_id" to pageID,  // page id
            "language" to LocaleHelper.getLang(this),
            "sub_company_id" to (user.preference.sub_company_id),
            "sub_company_desc" to user.preference.sub_company_desc,
            "security_cd" to user.preference.security_cd,
            "mode" to if (isEdit) "UPDATE" else "ADD"
        )
        // store in form formData (body)
        for((reqKey, reqValue) in hashMap) {
            // The encoded value is asserted non-null, so a null from encode throws before the
            // request is built.
            var reqValue = AppUtil.encode(reqValue)!!
            formData.add(Pair(reqKey, reqValue))
        }
        // Replaces any multipart headers that fileUpload left on the shared FuelManager.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        val appendDataApiURL = resources.getString(R.string.api) + resources.getString(R.string.call_append_data)
        // Anko's indeterminate dialog blocks the form while the POST is in flight. Both result
        // branches hide it.
        val dialog = this.indeterminateProgressDialog( R.string.loading, title = R.string.app_name)
        dialog.show()
        // Asynchronous, so the activity stays open until the callback runs. On failure the user
        // sees the message and the collected map is cleared on any button. On success the server's
        // text appears in a non-cancelable alert whose button returns RESULT_OK with status
        // success and closes the activity.
        Fuel.post(appendDataApiURL, formData).responseString { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    dialog.hide()
                    println(" input field append data post request  " + request)
                    println(" input field append data post response  " + response)
                    val exception = result.getException() // append data post result
                    println(" input field append data post error  $exception")
                    MaterialDialog.Builder(this)
                        .title(R.string.attention)
                        .content(exception.message.toString())
                        .positiveText(R.string.next).onAny { dialog, which ->
                            hashMap.clear()
                        }.show()
                }
                is Result.Success -> {
                    dialog.hide()
                    // Destructures the result into its value and its error, which is null for a
                    // success.
                    val (data, error) = result
                    println("input field append data post data " + data)
                    println("input field append data post response " + response)
                    println("input field append data post error " + error)
                    // Only a non-null body produces the alert. Otherwise the dialog is hidden and
                    // the form stays on screen.
                    if (data != null) {
                        val alert = alert(data, "Success") {
                            isCancelable = false
                            positiveButton(R.string.next) {
                                hashMap.clear()
                                val returnIntent = Intent()
                                returnIntent.putExtra("status", "success")
                                setResult(Activity.RESULT_OK, returnIntent)
                                finish()
                            }
                        }
                        alert.show()
                    }
                }
            }

        }


    }

    /**
     * Back never closes directly; it asks for confirmation through popup first.
     */
    override fun onBackPressed() {
        popup()
    }

    /**
     * Confirmation dialog shared by the back press and the close button. The content string is
     * rendered as HTML because of the true flag.
     */
    private fun popup() {
        MaterialDialog.Builder(this)
            .title(R.string.attention)
            .content(R.string.lost_changes, true)
            .positiveText(R.string.next)
            .negativeText(R.string.cancel)
            .onAny { dialog, which ->
                val selected = which.name
                // Only the positive button finishes the activity. Negative or any other button
                // leaves the form as it is, with its input kept.
                when (selected) {
                    "POSITIVE" -> {
                        finish()
                    }
                    else -> {
                    }
                }
            }
            .show()
    }


    /**
     * Reads every field by list index and returns its values keyed by match_key, or an empty map
     * when any required field is unfilled. Fields without a view at 3000 + i, which are hidden
     * fields and file blocks, get computed values instead: audit timestamps and users, the
     * transaction id and the attachment URL.
     */
    @Suppress("NAME_SHADOWING")
    private fun createHashMapForAppendData(): HashMap<String, String> {
        var hashMap: HashMap<String, String> = HashMap()
        var i = 0
        // The loop runs i from 0 to lastIndex, and an empty list skips it entirely.
        var index = detailList.lastIndex // all list - 1
        var processMap: HashMap<String, String> = hashMapOf() // temp hashmap for storing
        // Set by any missing required value. The scan still continues so that every missing field
        // gets its red mark in one pass.
        var ifMissing = false // check error status
        if (index >= 0) {
            do {
                println(i)
                val detail = detailList[i]
                val inputType = detail.column_type // match the input type event on target, return UI
                // Same id scheme as constructView: field i's input is 3000 + i. Hidden fields and
                // file blocks never get that id, so the lookup returns null for them.
                val ui: View? = findViewById(BASE_INPUT_ID + i)
                val required = detail.required == "Y"
                Log.d("inputType", detail.column_type)
                Log.d("match~", detail.match_key)
                Log.d("element required", detail.required)
                Log.d("isHidden" , detail.isHidden)
                if (ui == null) {
                    Log.d("default", "nil view ")
                    if (isEdit) { // default value for edit only
                        // Key tests use contains, so a match_key counts as an audit column when it
                        // includes the configured key anywhere. For example, with updateDateKey
                        // "UPD_DATE", the key "t.UPD_DATE" matches. In each chain the first
                        // matching branch wins.
                        if (detail.match_key.contains(user.updateDateKey)) {
                            processMap.put(detail.match_key, getNow())
                        } else if (detail.match_key.contains(user.updateUserKey)) {
                            processMap.put(detail.match_key, user.email)
                        } else if (detail.match_key.contains(user.createUserKey)) {
                            // Creation user and creation date are copied unchanged from the edited
                            // record. first() throws NoSuchElementException when selectedObject
                            // has no such key.
                            val result = selectedObject.entries.filter { it.key == detail.match_key }.first().value
                            processMap.put(detail.match_key, result)
                        } else if (detail.match_key.contains(user.createDateKey)) {
                            val result = selectedObject.entries.filter { it.key == detail.match_key }.first().value
                            processMap.put(detail.match_key, result)
                        }
                    } else {
                        // In add mode only the creation columns are stamped, with the current time
                        // and the user's email.
                        if (detail.match_key.contains(user.createDateKey)) {
                            processMap.put(detail.match_key, getNow())
                        } else if (detail.match_key.contains(user.createUserKey)) {
                            processMap.put(detail.match_key, user.email)
                        }
                    }
                    // The transaction id column is checked in both modes and filled only when
                    // user.tID is non-empty. Because it is not part of the chains above, it can
                    // overwrite an audit value for the same key.
                    if (detail.match_key.contains(user.transIDKey)) {
                        Log.d("user.tID", user.tID)
                        if (user.tID.isNotEmpty())
                            processMap.put(detail.match_key, user.tID)
                    }
                    // File blocks land here because their views use block ids rather than 3000 +
                    // i. The field gets fileURL, whether it was parsed from the record or returned
                    // by an upload; an empty URL leaves the key out.
                    if (inputType == "filemag" || inputType == "filephoto") {
                        Log.d("filemag ui ", ui.toString())
                        println("append file " + fileName)
                        if (fileURL.isNotEmpty())
                            processMap.put(detail.match_key, fileURL)
                    }

                } else {
                    Log.d("column ui ", ui.toString())
                    when (inputType) {
                        // Texts
                        "textfield", "textarea", "blob", "address", "decimal",
                        "int", "url", "display_label", "url", "autonum", "computerfield" -> {
                            // A non-empty value is stored and the tint reset to grey, which undoes
                            // a red mark from an earlier failed save.
                            if (ui is EditText) {
                                val editext = ui as EditText
                                if (editext.text.isNotEmpty()) {
                                    println("go this field")
                                    processMap.put(detail.match_key, editext.text.toString())
                                    editext.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.grey_600, theme))
                                } else if (required) { // check required
                                    println("go that field")
                                    editext.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.red_400, theme))
                                    editext.error = resources.getString(R.string.error_field_required)
                                    // An empty required transaction id field is filled from
                                    // user.tID instead of failing, though it stays marked red.
                                    // Only a key without transIDKey counts as missing; with an
                                    // empty user.tID the transaction key is simply left out.
                                    if (detail.match_key.contains(user.transIDKey)) {
                                        Log.d("user.tID", user.tID)
                                        if (user.tID.isNotEmpty())
                                            processMap.put(detail.match_key, user.tID)
                                    } else {
                                        ifMissing = true
                                    }
                                }
                            }
                        }
                        // Dropdown Table
                        "dropdown", "radio", "dropdown_bt", "currency" -> {
                            if (ui is Spinner) {
                                val dropdown = ui
                                if (required) {
                                    // The placeholder at position 0 is detected by comparing the
                                    // shown label with the please_select string.
                                    if (dropdown.selectedItem.equals(this.resources.getString(R.string.please_select))) {
                                        ifMissing = true
                                        // The required error is applied to the spinner's selected
                                        // view on the next layout pass, and a later valid save
                                        // clears it the same way.
                                        dropdown.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                                            // mark the unselected dropdown
                                            (ui.selectedView as? TextView)?.error = ui.resources.getString(R.string.error_field_required)
                                        })
                                    } else {
                                        dropdown.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                                            // clear the mark of a selected dropdown
                                            (ui.selectedView as? TextView)?.error = null
                                        })
                                        if (selectDropDown.isNotEmpty()) {
                                            for (i in selectDropDown) { // global hash list (cause detail can be null)
                                                if (i.isNotEmpty()) {
                                                    for (obj in i) { // key-value tuple inside hashmap
                                                        if (obj.key == detail.match_key) {
                                                            // Maps the shown label back to its stored value
                                                            // through the options recorded when the spinner was
                                                            // built. For example, an option with key "Open" and
                                                            // value "O" stores "O" under the field's match_key.
                                                            val selectedValue = obj.value.filter { it.key == dropdown.selectedItem }.first().value // get value
                                                            Log.d("dropdown entry values", selectedValue)
                                                            processMap.put(detail.match_key, selectedValue)
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                } else { // optional
                                    Log.d("selected index", dropdown.selectedItemPosition.toString())
                                    Log.d("selected values", dropdown.selectedItem.toString())
                                    // Optional dropdowns skip validation and go straight to the
                                    // same label-to-value lookup.
                                    if (selectDropDown.isNotEmpty()) {
                                        for (i in selectDropDown) { // global hash list (cause detail can be null)
                                            if (i.isNotEmpty()) {
                                                for (obj in i) { // key-value tuple inside hashmap
                                                    if (obj.key == detail.match_key) {
                                                        val selectedValue = obj.value.filter { it.key == dropdown.selectedItem }.first().value // get value
                                                        processMap.put(detail.match_key, selectedValue)
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        // Date Time & Checkbox
                        "datetime", "date" -> {
                            println(ui)
                            if (ui is EditText) {
                                val editext = ui
                                println("reservation date " + editext.text.toString())
                                // Date text is sent exactly as shown: yyyy-MM-dd or yyyy-MM-dd
                                // HH:mm:ss from the pickers, or the edited record's own value.
                                if (editext.text.isNotEmpty()) {
                                    println("go this")
                                    processMap.put(detail.match_key, editext.text.toString()) // transfer to parameter
                                    editext.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.grey_600, theme))
                                } else { // check required
                                    println("go that")
                                    // An empty optional date is left out of the map, so the server
                                    // receives no key for it.
                                    if (required) { // fail
                                        println("go damn")
                                        ifMissing = true
                                        editext.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.red_400, theme))
                                        editext.error = resources.getString(R.string.error_field_required)
                                    }
                                }
                            }
                        }
                        "checkbox" -> {
                            if (ui is CheckBox) {
                                val checkBox = ui as CheckBox
                                // Checkboxes are always sent, as "Y" or "N", so an unticked box
                                // overwrites the stored value.
                                processMap.put(detail.match_key, if (checkBox.isChecked) "Y" else "N") // transfer to parameter
                            }
                        }
                        else -> {
                        }
                    }
                }
                // Stops after the last index; i++ then moves to the next field.
                if (i == index) break
                i++
            } while (true)
        }
        println(" process ifMissing  $ifMissing")
        println(" process Map ${processMap.toString()}")

        // The foreign-key pair from onCreate is added last, so it overrides any value collected
        // for the same key. An empty title key is skipped.
        if (user.fkAppendMap.isNotEmpty()) { // Only applicable for the foreign key field append value
            val key = user.fkAppendMap.entries.first().key // fkColumn
            println("user.fkAppendMap " + user.fkAppendMap.toString())
            if (key.isNotEmpty())
                processMap.put(key, user.fkAppendMap.entries.first().value)
        }

        // All or nothing: if any required field is missing, the caller gets an empty map and sends
        // nothing, while the red marks stay on screen.
        if (!ifMissing) {
            hashMap.putAll(processMap)
        }
        return hashMap
    }

    /**
     * Copies into a LinkedHashMap in the HashMap's iteration order, which is not the order the
     * values were collected, and passes it to addOrUpdate.
     */
    private fun proceedResult(hashMap: HashMap<String, String>) {
        var hashMapReq: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
        for (obj in hashMap) { // map to map
            println("hashmap - " + obj)
            hashMapReq.put(obj.key, obj.value)
        }
        addOrUpdate(hashMapReq)
    }

    /**
     * Builds the screen with Anko's DSL: an empty bottom panel, a top panel with the title and the
     * close and save buttons, and between them a scrollable column with one block per visible
     * field. The ids set here are what createHashMapForAppendData, fileUpload and onActivityResult
     * look up.
     */
    private fun constructView() {
        // main container get all views
        relativeLayout {
            backgroundColor = Color.WHITE
            // panel on bottom
            linearLayout() {
                // Referenced by id so the content area can sit above it.
                id = R.id.bottom_panel
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }.lparams {
                width = matchParent
                height = wrapContent
                alignParentBottom()
            }
            // panel on top
            relativeLayout {
                id = R.id.top_panel
                textView {
                    id = R.id.textView2
                    // The title reflects isEdit: one string for editing an existing record,
                    // another for new data.
                    text = if (isEdit) resources.getString(R.string.edit_exisitng_data) else resources.getString(R.string.edit_new_data)
                    textSize = 24f
                }.lparams() {
                    centerVertically()
                    centerHorizontally()
                }

                // Close button
                button {
                    id = R.id.btnClose
                    textColor = Color.BLACK
                    foreground = getDrawable(R.drawable.close)
                    backgroundResource = R.drawable.rip // ripple effect
                }.lparams{
                    width = dip(24)
                    height = dip(24)
                    centerVertically()
                    alignParentLeft()
                }.setOnClickListener {
                    // Close asks before leaving, the same as the back press.
                    popup() // leave remind
                }

                // Save button
                button {
                    id = R.id.btnTick
                    textColor = Color.BLACK
                    foreground = getDrawable(R.drawable.tick)
                    backgroundResource = R.drawable.rip
                }.lparams{
                    width = dip(24)
                    height = dip(24)
                    centerVertically()
                    alignParentRight()
                }.setOnClickListener {
                    // An empty map means validation failed or nothing was collected, and then
                    // nothing is sent.
                    var hashMap = createHashMapForAppendData()
                    if (hashMap.isNotEmpty()) {
                        println("Kotlin Combined before ori: " + hashMap)
                        if (isEdit) {
                            println("selected objectt = " + selectedObject)
                            if (hashMap.isNotEmpty()) {
                                var removePreviousMap = hashMap.filterKeys { !it.contains(user.updateDateKey, ignoreCase = true) }
                                removePreviousMap = removePreviousMap.filterKeys { !it.contains(user.updateUserKey, ignoreCase = true) }
                                removePreviousMap = removePreviousMap.filterKeys { !it.contains(user.createDateKey, ignoreCase = true) }
                                removePreviousMap = removePreviousMap.filterKeys { !it.contains(user.createUserKey, ignoreCase = true) }
                                removePreviousMap = removePreviousMap.filterKeys { !it.contains(user.fileKey, ignoreCase = true) }
                                removePreviousMap = removePreviousMap.filterKeys { !it.contains(user.attachmentKey, ignoreCase = true) }
                                removePreviousMap = removePreviousMap.filterKeys { !it.contains(user.mAttachmentKey, ignoreCase = true) } // keys filtered from hashmap
                                Log.d("entries remaining ", removePreviousMap.toString())
                                // Every original value is added under ori_ plus its key, so the
                                // server gets old and new values side by side. For example,
                                // selectedObject {t.NAME=abc} adds ori_t.NAME=abc.
                                selectedObject.forEach { (k, v) ->
                                    println("entry : $k=$v")
                                    hashMap.put("ori_$k", v)
                                }
                            }
                        }
                        println("Kotlin Map combined (final) : " + hashMap)
                        // Reached only with a non-empty map, which then goes out as an ADD or
                        // UPDATE request.
                        proceedResult(hashMap)
                    } else {
                        println("Kotlin Map empty")
                    }
                }
                view {
                    backgroundColorResource = R.color.lightGrey
                }.lparams{
                    width = matchParent
                    height = dip(1)
                    alignParentBottom()
                }
            }.lparams() {
                width = matchParent
                height = dip(44)
                alignParentTop()
                setMargins(dip(8), dip(16), dip(8), dip(8))
            }

            // vertical item - either landscape or portrait
            verticalLayout {
                id = R.id.main_content
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.TOP
                backgroundColor = Color.TRANSPARENT
                scrollView {
                    id = 123
                    isScrollContainer = false
                        verticalLayout {
                            isFocusableInTouchMode = true
                            isFocusable = true
                            if (detailList.isNotEmpty()) {
                                var i = 0 // first list
                                var index = detailList.lastIndex // all list - 1
                                if (index >= 0) {
                                    // Same index loop as the save pass; the i used for each id
                                    // here must match the i used when reading back.
                                    do {
                                        val detail = detailList[i] // fist list (first element)
                                        println("list element $detail")
                                        val title = detail.col_description
                                        val inputType = detail.column_type
                                        val required = detail.required == "Y"
                                        // Hidden fields get no view at all, so the save pass
                                        // treats them as view-less and fills in defaults.
                                        val isHidden = detail.isHidden == "Y"
                                        val symbol = if (required) "*" else "" // Field - Required
                                        // Input id for list index i; for example, i = 4 gives
                                        // 3004, and its label gets 1504.
                                        val ui_id = BASE_INPUT_ID + i // input(first) , (start from 3000)
                                        var stringVarField = "" // temp var
                                        println("list element input type $inputType , ${detail.match_key} ")
                                        println("isHidden $isHidden")

                                        if (!isHidden) {
                                            when (inputType) {
                                                // Date Time
                                                "datetime", "date" -> {
                                                    // Label
                                                    textView {
                                                        id = BASE_TITLE_ID + i
                                                        text = "$title$symbol"
                                                        setTypeface(null, Typeface.BOLD)
                                                    }.lparams() {
                                                        width = matchParent
                                                        height = wrapContent
                                                        bottomMargin = dip(8)
                                                        leftMargin = dip(4)
                                                    }
                                                    val isDateTime = "datetime" == inputType
                                                    editText {
                                                        id = ui_id // e.g 3000
                                                        // TYPE_NULL keeps the soft keyboard from appearing,
                                                        // so the pickers are the way to enter a value.
                                                        setRawInputType(InputType.TYPE_NULL) // TYPE_NULL is readonly
                                                        setTextIsSelectable(true)
                                                        hint = resources.getString(R.string.placeholder_date)
                                                        setSingleLine()
                                                        isFocusableInTouchMode = true
                                                        // Starts from selectedDateInString and is then
                                                        // overwritten by the edited record's value when its
                                                        // key matches.
                                                        setText(selectedDateInString) // default & refresh with current date time
                                                        if (selectedObject.isNotEmpty()) {
                                                            for ( (k, v) in selectedObject) {
                                                                if (k == detail.match_key)
                                                                    setText(v)
                                                            }
                                                        }
                                                        this.setEnabled(!isReadOnly(detail))
                                                        // Opens the date picker each time the field gains
                                                        // focus. A datetime field then chains a 24-hour time
                                                        // picker and writes yyyy-MM-dd HH:mm:ss, while a
                                                        // date field writes yyyy-MM-dd.
                                                        setOnFocusChangeListener { view, focusChange ->
                                                            val editText = (view as EditText)
                                                            if (focusChange) {
                                                                DatePickerDialog(this@CreateActivity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                                                                    cal.set(year, month, dayOfMonth)
                                                                    if (isDateTime) {
                                                                        TimePickerDialog(this@CreateActivity, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                                                                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                                                            cal.set(Calendar.MINUTE, minute)
                                                                            editText.setText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.time))
                                                                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
                                                                    } else {
                                                                        editText.setText(SimpleDateFormat("yyyy-MM-dd").format(cal.time))
                                                                    }
                                                                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                                                            }
                                                        }
                                                        // Required fields get a teal underline and optional
                                                        // ones grey; the save pass later turns them red or
                                                        // back to grey.
                                                        backgroundTintList = ColorStateList.valueOf(resources.getColor(if (required) R.color.teal else R.color.grey_600, theme))
                                                    }.lparams() {
                                                        width = matchParent
                                                        height = wrapContent
                                                    }
                                                }
                                                // Textview
                                                "textfield", "textarea", "blob", "address", "decimal", "int",
                                                "url", "display_label", "url", "computerfield", "autonum" -> {
                                                    println("textfield haha")
                                                    // Label
                                                    textView {
                                                        id = BASE_TITLE_ID + i
                                                        text = "$title$symbol"
                                                        setTypeface(null, Typeface.BOLD)
                                                        // Transaction id fields are created but hidden, so
                                                        // the save pass can still read them and fall back to
                                                        // user.tID.
                                                        visibility = if (detail.match_key.contains(user.transIDKey)) View.GONE else View.VISIBLE
                                                    }.lparams() {
                                                        width = wrapContent
                                                        height = wrapContent
                                                        bottomMargin = dip(8)
                                                        leftMargin = dip(4)
                                                    }
                                                    val editTextView = editText {
                                                        id = ui_id
                                                        when (inputType) {
                                                            "display_label", "autonum", "computerfield" -> {
                                                                // These three types are always disabled; the text
                                                                // color still distinguishes read-only fields.
                                                                this.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                                                this.setEnabled(false)
                                                                if (isReadOnly(detail)) textColor = getColor(R.color.readOnly)
                                                                else textColor = Color.BLACK
                                                            }
                                                            "textarea", "blob", "address" -> {
                                                                if (isReadOnly(detail)) textColor = getColor(R.color.readOnly)
                                                                else textColor = Color.BLACK
                                                                this.setEnabled(!isReadOnly(detail))
                                                                println(" X isEnabled " + this.isEnabled)
                                                                this.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                                                            }
                                                            "decimal" -> {
                                                                this.setEnabled(!isReadOnly(detail))
                                                                if (isReadOnly(detail)) textColor = getColor(R.color.readOnly)
                                                                else textColor = Color.BLACK
                                                                this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                                                                setSingleLine()
                                                                // max_size and precision must be numeric strings, or
                                                                // parseInt throws while the form is being built.
                                                                val max_size = Integer.parseInt(detail.max_size)
                                                                val precision = Integer.parseInt(detail.precision)
                                                                filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(max_size, precision))
                                                            }
                                                            "int" -> {
                                                                this.setEnabled(!isReadOnly(detail))
                                                                if (isReadOnly(detail)) textColor = getColor(R.color.readOnly)
                                                                else textColor = Color.BLACK
                                                                this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                                                                setSingleLine()
                                                                val max_size = Integer.parseInt(detail.max_size)
                                                                // Integers reuse the decimal filter with precision
                                                                // 1, while the focus-out formatter below still shows
                                                                // them with no decimals.
                                                                val precision = 1
                                                                filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(max_size, precision))
                                                            }
                                                            else -> {
                                                                this.setEnabled(!isReadOnly(detail))
                                                                if (isReadOnly(detail)) textColor = getColor(R.color.readOnly)
                                                                else textColor = Color.BLACK
                                                                this.inputType = InputType.TYPE_CLASS_TEXT
                                                                setSingleLine()
                                                                // A length limit applies only when max_size is set;
                                                                // an empty max_size means no limit.
                                                                if (detail.max_size.isNotEmpty()) {
                                                                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(Integer.parseInt(detail.max_size)))
                                                                }
                                                            }

                                                        }
                                                        setHint(R.string.placeholder_text)
                                                        isFocusableInTouchMode = true
                                                        // Edit data overrides defaults: when selectedObject
                                                        // is non-empty, default_value is never used, even
                                                        // for keys the record lacks.
                                                        if (selectedObject.isNotEmpty()) {
                                                            for ( (key, value) in selectedObject) {
                                                                if (key == detail.match_key) {
                                                                    if ("textarea" == inputType || "blob" == inputType) { // text-area not retrieve carriage return
                                                                        // Stored text uses "<br >" for line breaks, which
                                                                        // are turned back into newlines for editing.
                                                                        stringVarField = value.replace("<br >", "\n", false)
                                                                        setText(stringVarField)
                                                                    } else {
                                                                        stringVarField = value
                                                                        setText(stringVarField)

                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            setText(detail.default_value)
                                                        }
                                                        backgroundTintList = ColorStateList.valueOf(resources.getColor(if (required) R.color.teal else R.color.grey_600, theme))
                                                        this.visibility = if (detail.match_key.contains(user.transIDKey)) View.GONE else View.VISIBLE
                                                    }.lparams() {
                                                        width = matchParent
                                                        height = wrapContent
                                                    }
                                                    // The foreign-key column always shows user.fkValue,
                                                    // overriding both edit data and defaults.
                                                    if (detail.match_key == user.fkColumn) {
                                                        editTextView.setText(user.fkValue)
                                                    }
                                                    // Only for int & decimal
                                                    if ("decimal" == inputType || "int" == inputType) {
                                                        // On losing focus, a parseable number is rewritten
                                                        // with fixed decimals in the US locale, so the
                                                        // separator is a dot. With precision 2 a decimal 7.5
                                                        // becomes 7.50, and an int 7.6 becomes 8; text that
                                                        // does not parse is left as typed.
                                                        editTextView.setOnFocusChangeListener { view, focusChange ->
                                                            val editText = (view as EditText)
                                                            if (!focusChange) { // click out for done editing
                                                                if (editText.text.isNotEmpty()) {
                                                                    stringVarField = editText.text.toString()
                                                                    val number = stringVarField.toDoubleOrNull()
                                                                    if (number != null) {
                                                                        val precision = if ("int" == detail.column_type) 0 else Integer.parseInt(detail.precision)
                                                                        editText.setText(String.format(Locale.US, "%.${precision}f", number))
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                                // Dropdown Table
                                                "dropdown", "radio", "dropdown_bt", "currency" -> {
                                                    // Label
                                                    textView {
                                                        id = BASE_TITLE_ID + i
                                                        text = "$title$symbol"
                                                        setTypeface(null, Typeface.BOLD)
                                                    }.lparams() {
                                                        width = wrapContent
                                                        height = wrapContent
                                                        bottomMargin = dip(8)
                                                        leftMargin = dip(4)
                                                    }
                                                    spinner {
                                                        id = ui_id
                                                        val stringlist = ArrayList<String>()
                                                        val value_list = ArrayList<String>()
                                                        // Position 0 is a placeholder with an empty value,
                                                        // so labels and values stay index-aligned from the
                                                        // start.
                                                        stringlist.add(this.resources.getString(R.string.please_select)) // add first item (placeholder)
                                                        value_list.add("") // item 0 for placeholder (no value)
                                                        for (i in user.listComponentMap) { // check each array list of hashmap
                                                            if (i.key == detail.match_key) {
                                                                if (i.values.isNotEmpty()) {
                                                                    for (obj2 in i.values) {
                                                                        if (obj2.key == detail.match_key) {
                                                                            var thisDropDownOnly = hashMapOf<String, ArrayList<ComponentOption>>()
                                                                            thisDropDownOnly.put(detail.match_key, obj2.values)
                                                                            for (i in obj2.values) {
                                                                                // Options with an empty value are skipped in both
                                                                                // lists, which keeps them aligned for the indexOf
                                                                                // lookup below.
                                                                                if (i.value.isNotEmpty()) {
                                                                                    stringlist.add(i.key) // dropdown view
                                                                                    value_list.add(i.value) // dropdown (key-value)
                                                                                }
                                                                            }
                                                                            // Recorded for the save pass's label-to-value
                                                                            // lookup.
                                                                            selectDropDown.add(thisDropDownOnly)
                                                                        }
                                                                    }
                                                                    // A matching entry with no options hides the
                                                                    // spinner; without any matching entry it stays
                                                                    // visible with only the placeholder.
                                                                    visibility = View.VISIBLE // show
                                                                } else {
                                                                    visibility = View.GONE // not show
                                                                }
                                                                this.setSelection(0)
                                                            }
                                                        }
                                                        // create simple adapter - this is the label for dropdown list
                                                        val adapter = ArrayAdapter(this.popupContext, android.R.layout.simple_spinner_item, stringlist)
                                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                                        setAdapter(adapter)

                                                        // For this one booking status key the first real
                                                        // option after the placeholder is preselected; edit
                                                        // data below can still override it.
                                                        if (detail.match_key == "m_client_booking.M_BOOKING_STATUS") {
                                                            setSelection(1)
                                                            println("default value =" + detail.default_value)
                                                            println(selectedObject)
                                                        }
                                                        // edit mode already have selected item = spinner selected item
                                                        if (selectedObject.isNotEmpty()) {
                                                            var selectedValue = ""
                                                            for ( (k, v) in selectedObject) {
                                                                if (k == detail.match_key) {
                                                                    selectedValue = v
                                                                    break
                                                                }
                                                            }
                                                            if (selectedValue.isNotEmpty()) {
                                                                // Finds the stored value in value_list and selects
                                                                // the same index in the label list. For example,
                                                                // values "", "A", "B" with stored "B" select
                                                                // position 2.
                                                                setSelection(value_list.indexOf(selectedValue)) // dropdown select by position of string list
                                                            }
                                                        }
                                                        // Read-only spinners are both disabled and
                                                        // unclickable.
                                                        this.setEnabled(!isReadOnly(detail))
                                                        this.isClickable = !isReadOnly(detail)
                                                    }.lparams{
                                                        width = matchParent
                                                        height = wrapContent
                                                        topMargin = dip(8)
                                                        bottomMargin = dip(8)
                                                    }
                                                }

                                                "checkbox" -> {
                                                    textView {
                                                        id = (BASE_TITLE_ID + i)
                                                        text = title + symbol
                                                        setTypeface(null, Typeface.BOLD)
                                                    }.lparams{
                                                        width = matchParent
                                                        height = wrapContent
                                                        bottomMargin = dip(8)
                                                        leftMargin = dip(4)
                                                    } //label
                                                    // Ticked only when the edited record holds exactly
                                                    // "Y" for this key; any other value, or no record,
                                                    // leaves it unticked.
                                                    val status = if (selectedObject.isNotEmpty()) {
                                                        var outcome = false
                                                        for ( (k, v) in selectedObject) {
                                                            if (k == detail.match_key) {
                                                                Log.d("checkbox value",v)
                                                                if( v == "Y") {
                                                                    outcome = true
                                                                }
                                                                break
                                                            }

                                                        }
                                                        outcome
                                                    }else{false}
                                                    val checkBoxView = checkBox {
                                                        id = ui_id
                                                        setText("CheckBox")
                                                    }.lparams{
                                                        width = wrapContent
                                                        height = dip(23)
                                                    } //field
                                                    Log.d("checkbox value",status.toString())
                                                    checkBoxView.isChecked = status
                                                    // Each change shows a short toast with the new
                                                    // checked state.
                                                    checkBoxView.setOnCheckedChangeListener { buttonView, isChecked ->
                                                        val toast = Toast.makeText(this@CreateActivity, buttonView.isChecked.toString(), Toast.LENGTH_SHORT)
                                                        toast.show()
                                                        toast.show()
                                                    }
                                                }
                                                // Display Label
                                                "display_label" -> {
                                                    textView {
                                                        id = BASE_TITLE_ID + i
                                                        text = title
                                                        setTypeface(null, Typeface.BOLD)
                                                    }.lparams() {
                                                        width = matchParent
                                                        height = wrapContent
                                                        bottomMargin = dip(8)
                                                        leftMargin = dip(4)
                                                    } //label
                                                    // Shows the edited record's value for this key, or
                                                    // the no_data string when that value is empty.
                                                    textView {
                                                        id = ui_id
                                                        if (selectedObject.isNotEmpty()) {
                                                            for ((k, v) in selectedObject) { // hashmap here
                                                                if (k == detail.match_key) {
                                                                    Log.d("display value", v)
                                                                    this.text =
                                                                        if (v.isNotEmpty()) v else this.resources.getString(
                                                                            R.string.no_data
                                                                        )
                                                                }
                                                            }
                                                        }
                                                    }.lparams(){
                                                        width = matchParent
                                                        height = wrapContent
                                                        bottomMargin = dip(8)
                                                    }
                                                }
                                                "filemag", "filephoto" -> {
                                                    // Block base id, 1500 × 7 × (i + 1): 10500 for i = 0
                                                    // and 21000 for i = 1. Offsets +1 to +6 name the
                                                    // inner views, and fileUpload and onActivityResult
                                                    // rely on them.
                                                    val fileID = BASE_TITLE_ID * 7 * (i+1) // get the file id for file link, file text to download and reset button
                                                    Log.d("file id ", fileID.toString())
                                                    // Existing attachment URL from the edited record, or
                                                    // empty when the record has none.
                                                    var filePath = selectedObject.entries.filter { it.key == detail.match_key }.firstOrNull()?.value ?: ""
                                                    Log.d("file value ", filePath)
                                                    linearLayout {
                                                        id = BASE_TITLE_ID * 7 * (i +1)
                                                        padding = dip(2)
                                                        orientation = LinearLayout.VERTICAL
                                                        backgroundColor = resources.getColor(R.color.grey_100, theme)
                                                        textView {
                                                            id = BASE_TITLE_ID + i
                                                            text = title + symbol
                                                            setTypeface(null, Typeface.BOLD)
                                                        }
                                                        relativeLayout {
                                                            id = BASE_TITLE_ID * 7 * (i +1) + 1
                                                            textView() {
                                                                id = BASE_TITLE_ID * 7 * (i +1) + 2

                                                                if (filePath.isNotEmpty()) {
                                                                    try {
                                                                        val url = URL(filePath)
                                                                        println("urlfile value : " + filePath)
                                                                        // Parsing the stored URL also sets the shared
                                                                        // fileURL and fileName fields, so a record whose URL
                                                                        // parses is treated as already having a file.
                                                                        fileURL = url.toString() // append data url, not with params
                                                                        val urlFileName = FilenameUtils.getName(url.file) // e.g "test.jpg"
                                                                        filePath.replace(urlFileName, "")
                                                                        if (urlFileName.isNotEmpty()) {
                                                                            fileName = urlFileName
                                                                            println(" fileName local  : " + fileName)
                                                                            text = urlFileName
                                                                        } else {
                                                                            text = resources.getString(R.string.file_select)
                                                                        }
                                                                    } catch (e: Exception) {
                                                                        text = resources.getString(R.string.file_select)
                                                                    }
                                                                } else {
                                                                    text = resources.getString(R.string.file_select)
                                                                }
                                                            }.lparams(){
                                                                width = wrapContent
                                                                height = wrapContent
                                                                centerVertically()
                                                            }.setOnClickListener {
                                                                // Records the block before the picker can open,
                                                                // since the result callback finds its views from
                                                                // this id.
                                                                SELECTED_FILE_ID = fileID
                                                                // With no name yet the picker opens. Otherwise
                                                                // fileOpen shows the local pick or downloads the
                                                                // stored file.
                                                                if (fileName.isEmpty()) { // not selected yet
                                                                    checkPermissionsAndOpenFilePicker()
                                                                } else {
                                                                    fileOpen(filePath)
                                                                }
                                                            }
                                                            button {
                                                                id = BASE_TITLE_ID * 7 * (i +1) + 3
                                                                foreground = getDrawable(R.drawable.if_clip_115756)
                                                                backgroundResource = R.drawable.rip
                                                                // The clip button is shown only when the stored URL
                                                                // yields a file name; onActivityResult shows it
                                                                // after a pick.
                                                                if (filePath.isNotEmpty()) {
                                                                    try {
                                                                        val fileName = FilenameUtils.getName(URL(filePath).file) // e.g "test.jpg"
                                                                        if (fileName.isNotEmpty()) {
                                                                            this.visibility = View.VISIBLE
                                                                        } else {
                                                                            this.visibility = View.GONE
                                                                        }
                                                                    } catch (e: Exception) {
                                                                        this.visibility = View.GONE
                                                                    }
                                                                }else{
                                                                    this.visibility = View.GONE
                                                                }
                                                            }.lparams{
                                                                width = dip(24)
                                                                height = dip(24)
                                                                centerVertically()
                                                                alignParentRight()
                                                            }.setOnClickListener {
                                                                SELECTED_FILE_ID = fileID
                                                                // Pending bytes mean upload, and block + 2 is passed
                                                                // because fileUpload expects the name-text id. With
                                                                // nothing pending the current file is opened
                                                                // instead.
                                                                if (buffer.isNotEmpty()) {
                                                                    fileUpload(fileID + 2)
                                                                } else {
                                                                    fileOpen(filePath)
                                                                }
                                                            }
                                                        }.lparams{
                                                            width = matchParent
                                                            height = dip(32)
                                                        }
                                                        relativeLayout {
                                                            id = BASE_TITLE_ID * 7 * (i +1) + 4
                                                            textView {
                                                                id = BASE_TITLE_ID * 7 * (i +1) + 5
                                                                this.setTextColor(this.resources.getColor(R.color.teal, theme))
                                                                println("urlfile link  : " + filePath)
                                                                // The status text reads file_choose when a stored
                                                                // file name exists, and file_no otherwise or when
                                                                // the URL does not parse.
                                                                if (filePath.isNotEmpty()) {
                                                                    try {
                                                                        val fileName = FilenameUtils.getName(URL(filePath).file) // e.g "test.jpg"
                                                                        if (fileName.isNotEmpty()) {
                                                                            text = resources.getString(R.string.file_choose)
                                                                        } else {
                                                                            text = resources.getString(R.string.file_no)
                                                                        }
                                                                    } catch (e: Exception) {
                                                                        text = resources.getString(R.string.file_no)
                                                                    }
                                                                } else {
                                                                    text = resources.getString(R.string.file_no)
                                                                }
                                                            }.lparams(){
                                                                width = wrapContent
                                                                height = wrapContent
                                                                topMargin = dip(4)
                                                            }
                                                            horizontalProgressBar {
                                                                id = BASE_TITLE_ID * 7 * (i +1) + 6
                                                                progressTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary, theme))
                                                                visibility = View.GONE
                                                            }.lparams{
                                                                width = matchParent
                                                                height = wrapContent
                                                                // The progress bar sits below the status text and
                                                                // stays hidden until an upload starts.
                                                                below(BASE_TITLE_ID * 7 * (i +1) + 5) //file text
                                                            }
                                                        }.lparams{
                                                            width = matchParent
                                                            height = dip(32)
                                                        }.setOnClickListener {
                                                            // Tapping the status row always opens the picker,
                                                            // even when a file already exists.
                                                            SELECTED_FILE_ID = fileID
                                                            checkPermissionsAndOpenFilePicker()
                                                        }
                                                    }
                                                }
                                                else -> {
                                                }
                                            } // when

                                        }

                                        if (i == index) break
                                        i++
                                    }while(true)
                                }
                            }
                        }
                    }
            }.lparams {
                width = matchParent
                height = matchParent
                padding = dip(8) // padding of the root layout
                above(R.id.bottom_panel)
                below(R.id.top_panel)
            }

        }
    }

    /**
     * From Android M on, storage permissions are requested through the permissions library, and
     * the picker opens only once they are granted. Older versions open the picker at once.
     */
    fun checkPermissionsAndOpenFilePicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val options = Permissions.Options().setSettingsDialogTitle(resources.getString(R.string.app_name)).setRationaleDialogTitle(resources.getString(R.string.attention))
            Permissions.check(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), resources.getString(R.string.request_file_permission), options, object : PermissionHandler() {
                override fun onGranted() {
                    openFilePicker()
                }
            })
        } else {
            openFilePicker()
        }
    }

    /**
     * Extension of a name or URL, or null when there is no dot. The query is cut first, then the
     * text after the last dot is cut at any % or /, then lowercased; for example,
     * "a/photo.JPG?x=1" gives "jpg".
     */
    private fun fileExt(url: String?): String? {
        var url = url
        // url!! throws for a null argument.
        if (url!!.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"))
        }
        return if (url.lastIndexOf(".") == -1) {
            null
        } else {
            var ext: String = url.substring(url.lastIndexOf(".") + 1)
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext.toLowerCase()
        }
    }

    private fun openFilePicker() { // allow for images, pdf and drawings etc.
        resetAttachment()
        val intent: Intent
        intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(
                intent, FILE_SELECT_CODE
            )
        } catch (exc: Exception){
        }
    }

    /**
     * Copies the stream into this file; use closes both streams even when the copy throws.
     */
    fun File.copyInputStreamToFile(inputStream: InputStream) {
        inputStream.use { input ->
            this.outputStream().use { fileOut ->
                input.copyTo(fileOut)
            }
        }
    }

    /**
     * Handles the picker result: it stores the Uri, type and full bytes, then, for content Uris,
     * shows the display name in the block recorded in SELECTED_FILE_ID and reveals its clip button
     * so the user can upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, and a null Intent, are ignored.
        if (requestCode == FILE_SELECT_CODE && data != null) {
            try {
                val uri: Uri? = data.data
                if (data.data == null) {
                    return
                }
                selectedFilePath = uri // file storage path
                println("selectedFilePath : " + selectedFilePath)
                // getType is asserted non-null, so a Uri without a known type throws here; the
                // outer catch then shows the message.
                mimeType = this.contentResolver.getType(uri!!)!!
                val inputStream: InputStream = this.getContentResolver().openInputStream(uri)!!
                buffer = byteArrayOf() // clear first
                // The whole stream: available() may report less than the file holds.
                buffer = inputStream.readBytes()
                println("file buffer : " + buffer.size)
                mimeType = this.contentResolver.getType(uri)!!
                // A file: Uri takes its path as the name and does not update the block's views;
                // only content Uris do that below.
                if (uri.toString().startsWith("file:")) { // file scheme
                    fileName = uri.path!!

                } else { // content provider
                    val cursor: Cursor? = this.contentResolver.query(uri, null, null, null, null)
                    try {
                        // now available to file, byteBuffer, filePath
                        if (cursor != null && cursor.moveToFirst()) {
                            // DISPLAY_NAME is the user-visible name, for example report.pdf, shown
                            // in the block's name text.
                            var columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            fileName = cursor.getString(columnIndex)
                            println("file name : " + fileName)
                            Log.d("file SELECTED_FILE_ID", SELECTED_FILE_ID.toString())
                            // Views are found by offsets from the block recorded on click: +2 is
                            // the name, +5 the status, +6 the progress bar and +3 the clip button.
                            val linkText = findViewById<View>(SELECTED_FILE_ID + 2) as TextView
                            linkText.text = fileName
                            val attachmentStatus = findViewById<View>(SELECTED_FILE_ID + 5) as TextView
                            attachmentStatus.text = resources.getString(R.string.file_upload)
                            val progressbar =
                                findViewById<View>(SELECTED_FILE_ID + 6) as ProgressBar
                            progressbar.visibility = View.GONE
                            val button = findViewById<View>(SELECTED_FILE_ID + 3) as Button
                            button.visibility = View.VISIBLE
                        } else {
                            println("error")
                        }
                    } catch (exc: Exception) {
                        exc.printStackTrace()
                        MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content(exc.localizedMessage)
                            .positiveText(R.string.next).show()
                    } finally {
                        // Both the cursor and the stream are closed here for content Uris, whether
                        // or not the views were updated.
                        cursor?.close()
                        inputStream.close()
                    }
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
                MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content(exc.localizedMessage)
                    .positiveText(R.string.next).show()
            }
        }
    }
}
