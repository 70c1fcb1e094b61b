/*
 * Shows one record as a read-only detail screen whose layout is built in code with Anko. Each
 * onResume reads the record map, sub-page ids and tID from the launching intent and picks the page
 * id from the shared User singleton. It then fills detailList in getListStructure and builds the
 * view in constructView, in that order. Field values are drawn by column type: file links download
 * through Fuel after a permission check and open in a viewer, and option types show their labels.
 * Sub-page links store navigation state on User and open SubPageList, and the edit button opens
 * CreateActivity with the same record map.
 */
package elvovik.manage.pms2

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import java.io.File
import java.net.URL

import org.apache.commons.io.FilenameUtils
import org.apache.commons.validator.routines.UrlValidator
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.button
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.model.ListStructure

/**
 * onResume fills the fields from the intent and from User, and constructView and the click
 * handlers read them. retry is shared by every download started from this activity instance,
 * because each failed attempt lowers it and nothing shown here raises it again.
 */
class DetailviewActivity : BaseActivity() {
    /**
     * Starts from user.canEditPage for the current page and is forced to false when the intent
     * carries previewOnly; it decides whether the edit button is visible.
     */
    var canEdit = false

    /**
     * Gets the clicked link's view id, which constructView sets to (row index + 1500) * 10; for
     * row 2 that is 15020.
     */
    var selectedID =0   //id of the clicked file link

    /**
     * Shared singleton, so the page ids, structure lists and link values written here are what the
     * next screen reads.
     */
    internal val user = User.instance

    /**
     * Columns to show, with no repeated match_key on the preview path, ordered by seq;
     * getListStructure rebuilds it on each resume.
     */
    var detailList = mutableListOf<ListStructure>()
    var pageID = ""

    /**
     * The record keyed by match_key, with string values; it is replaced from the "selectedMap"
     * extra on every resume.
     */
    var selectedObject = HashMap<String, String>()

    /**
     * Page ids to offer as sub-page links under the field list; empty when the intent gives none.
     */
    var subPageIDList= arrayListOf<String>()

    /**
     * Record id from the "tID" intent extra; it builds attachOfServerLink and becomes the
     * foreign-key value handed to a sub-page.
     */
    var tID =""

    /**
     * Number of extra download attempts left after a failure; with 3, a file that keeps failing is
     * requested four times in all.
     */
    var retry = 3;

    /**
     * No content view is set here; onResume builds it, so the layout is rebuilt each time the
     * activity returns to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        println("DetailViewActivity")

        super.onCreate(savedInstanceState)
    }
    override fun onResume() {
        super.onResume()

        Log.d("sub page ", "onResume")
        // A child page wins over the master page: childpageID "P2" with masterpageID "P1" gives
        // "P2", and an empty childpageID gives "P1".
        pageID = if(user.childpageID.isNotEmpty() ) user.childpageID else user.masterpageID
        Log.d("sub pageID ", pageID)
        Log.d("sub pageID 2", user.masterpageID)
        Log.d("sub pageID 3", user.childpageID)


        println("selectedObj on resume"+selectedObject.toString())

        // The "selectedMap" extra is required, because a missing extra makes the cast to a
        // non-null HashMap throw before the try block below.
        selectedObject = intent!!.getSerializableExtra("selectedMap") as HashMap<String, String>
        println("page selectedObject   "+selectedObject.toString())

        // The "subdetail" extra is also expected; reading size on a missing list throws here,
        // outside the try.
        val sub = intent!!.getStringArrayListExtra("subdetail")
        tID = intent!!.getStringExtra("tID")
        println("tID = "+tID)

        user.attachOfServerLink = user.server + "/" + user.compId+"/"+tID

        subPageIDList = if(sub.size > 0) sub else arrayListOf()

        canEdit = user.canEditPage(pageID)

        if(user.fkSearchMap.isEmpty()) Log.d("foreign key map= ", user.fkSearchMap.toString())

        // previewOnly is checked after canEditPage so that it can override a granted edit right.
        if(intent.getBooleanExtra("previewOnly", false)){

            canEdit = false
        }

        // getListStructure must run first because constructView loops over detailList. finish()
        // inside either call only schedules closing, so the code keeps going, and any exception is
        // printed while the activity stays open.
        try {
            getListStructure()
            constructView()
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    internal fun downloadFile(url: String) {
        if (!url.isEmpty()) {
            try {
                val filename = FilenameUtils.getName(URL(url).getFile())
                if (!filename.isEmpty()) {
                    println("urlfile name   : " + user.attachOfServerLink + filename)
                    // file_no is the placeholder text constructView shows when there is no file,
                    // so a link with that name is not fetched.
                    if (filename != resources.getString(R.string.file_no)) {

                        // progress(true, 0) makes an indeterminate spinner; both the success and
                        // failure callbacks dismiss it.
                        val progressDialog = MaterialDialog.Builder(this)
                                .title(R.string.app_name)
                                .content(R.string.downloading)
                                .progress(true, 0)
                                .build()

                        progressDialog.show()

                        println("download url :" + url)

                        // mkdirs runs only when the Downloads folder is missing; the target file
                        // is Downloads/filename.
                        val folder = File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).toString())//check the folder in phone

                        if (!folder.exists())
                            folder.mkdirs()

                        val file = File(folder.absolutePath, filename)

                        // The destination lambda ignores the response and always writes to the
                        // fixed file; the progress callback does nothing.
                        Fuel.download(url)
                                .destination { _, _ -> file }
                                .progress{ readBytes, totalBytes ->

                                }
                                .response { request, response, result ->
                                    result.success {
                                        // Builds the same path as the download destination, so the
                                        // viewer opens the file that was just written.
                                        val file = File(Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOWNLOADS).toString() + "/" + filename)//file path

                                        val intent = Intent(Intent.ACTION_VIEW)

                                        // FileProvider.getUriForFile throws unless a provider with
                                        // exactly this authority is registered and its paths cover
                                        // the Downloads file.
                                        val contentUri  = FileProvider.getUriForFile(this@DetailviewActivity, applicationContext.packageName + ".my.package.name.provider", file)

                                        val url = MimeTypeMap.getFileExtensionFromUrl(filename)

                                        var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(url)

                                        if (mimeType == null) {
                                            mimeType = "*/*"
                                        }

                                        intent.setDataAndType(contentUri, mimeType)
                                        // setFlags replaces any earlier flags before the two
                                        // addFlags calls. NO_HISTORY keeps the viewer out of the
                                        // back stack, and the read grant lets it open the content
                                        // URI.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                        progressDialog.dismiss()

                                        startActivity(intent)


                                    }
                                    result.failure { ex ->
                                        println("result = $result")
                                        // A retry shows a dialog of its own.
                                        progressDialog.dismiss()

                                        Log.e(
                                                "api error",
                                                ex.localizedMessage
                                        )
                                        // While retry is above zero it is decreased and the same
                                        // url is requested again. Only after the attempts run out
                                        // is a toast shown: 500, 503 and 511 give server_unreach,
                                        // 404 gives file_not_found, and other codes show nothing.
                                        if (retry == 0) {
                                            if (ex.response.statusCode != 503
                                                    && ex.response.statusCode != 500
                                                    && ex.response.statusCode != 511) {

                                                if (ex.response.statusCode == 404) {

                                                    val text = resources.getString(R.string.file_not_found)
                                                    val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                                                    toast.show()
                                                    toast.show()
                                                    progressDialog.dismiss()
                                                }
                                            } else {

                                                val text = R.string.server_unreach
                                                val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                                                toast.show()
                                                toast.show()
                                            }
                                        } else {
                                            retry -= 1;
                                            downloadFile(url)
                                        }
                                    }
                                }


                    }

                }

            } catch (e: Exception) { //any failure is reported as file not found

                // Reached when URL(url) rejects the string, for example a stored value with no
                // link in it, or when anything else in the setup throws.
                val text = resources.getString(R.string.file_not_found)
                val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                toast.show()
                toast.show()

            }
        }
    }

    /**
     * From API 23 on, asks at run time for read and write external storage through the Permissions
     * library, using the given rationale and dialog titles. The download starts only in onGranted,
     * so a refusal starts nothing. Older versions grant these at install time, so the download
     * starts right away.
     */
    internal fun checkPermissionsAndThenDownload(filePath: String) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            val permissionList = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)


            Permissions.check(this/*context*/, permissionList, resources.getString(R.string.request_file_permission)/*rationale*/, Permissions.Options()
                    .setSettingsDialogTitle(resources.getString(R.string.app_name)).setRationaleDialogTitle(resources.getString(R.string.attention)), object : PermissionHandler() {
                override fun onGranted() {
                    downloadFile(filePath)
                }
            })

        } else {
            downloadFile(filePath)
        }


    }


    /**
     * Resets user.selectedListStructure to this page's columns sorted by seq, replacing any
     * sub-page list a sub-page click stored. seq must parse as an integer or toInt throws.
     */
    override fun onBackPressed() {
        val sub = user.structList.filter { it.page_id == pageID }
        user.selectedListStructure =  ArrayList(sub.sortedWith(compareBy{it.seq.toInt()}))
        super.onBackPressed()
    }

    /**
     * With a non-empty preview list, keeps the first entry for each match_key and sorts by seq;
     * otherwise takes this page's columns from structList. Example: A(seq 2), B(seq 1), A(seq 3)
     * keeps A(2) and B(1) and orders them B, A.
     */
    private fun getListStructure() {
        val list = user.previewStructList

        println("list = "+list)

        println("list == "+list)

        detailList.clear()

        if(list.isNotEmpty()) {

            val seen = HashSet<String>()
            val filteredList = ArrayList<ListStructure>()

            list.forEach {
                if(seen.add(it.match_key)) {
                    filteredList.add(it)
                }
            }

            detailList = filteredList.toMutableList()
            if(detailList.size > 1){
                detailList.sortBy { it.seq.toInt() }
            }
        }else {

            var sub = user.structList.filter { it.page_id == pageID }

            detailList = (sub.sortedWith(compareBy{it.seq.toInt()})).toMutableList()
        }

        // An empty result closes the screen, but constructView still runs afterward.
        if(detailList.size == 0) finish()

        for (i in selectedObject.entries) {
        }
    }

    /**
     * Lays out a top panel with the title and the close and edit buttons, a scrolling body with
     * one block per column plus sub-page links, and an empty bottom bar. The title comes from the
     * values of the first one or two columns in user.selectedListStructure.
     */
    private fun constructView() {

        // Narrows the shared structure list to the current page and sorts it by seq; the title
        // code below indexes entries 0 and 1 of this list.
        val sub = user.selectedListStructure.filter { it.page_id == pageID }
        user.selectedListStructure =  ArrayList(sub.sortedWith(compareBy{it.seq.toInt()}))

        if(user.selectedListStructure.isEmpty()) finish()

        relativeLayout{
            backgroundColor = Color.WHITE

            // Empty bar fixed to the bottom; the main content is placed above it.
            linearLayout {
                orientation = LinearLayout.HORIZONTAL
                id = R.id.bottom_panel
                gravity = Gravity.RIGHT

            }.lparams (width = matchParent, height = wrapContent) {

                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            }

            relativeLayout {
                id = R.id.top_panel

                textView{
                    id = R.id.textView2

                    var titleText = ""
                    // first throws NoSuchElementException when the record lacks the key, and
                    // onResume's catch stops the build. An empty first value falls back to the
                    // second column's raw value. Otherwise an option map for the key turns the
                    // value into its label, leaving the title empty if no option matches, and with
                    // no map the raw value is shown.
                    var title = selectedObject.entries.first { it.key == user.selectedListStructure[0].match_key }

                    if(title.value.isEmpty()) {

                        title = selectedObject.entries.first { it.key == user.selectedListStructure[1].match_key }
                        titleText = title.value

                    } else {

                        val componentMap = user.listComponentMap.firstOrNull{it.key ==user.selectedListStructure[0].match_key}
                        if (componentMap != null) {
                            componentMap.values.firstOrNull{
                                it.key == user.selectedListStructure[0].match_key
                            }?.let { list ->

                                println("optionList :"+list.toString())

                                list.values.firstOrNull { it.value == title.value }?.let{
                                    titleText = it.key
                                }
                            }
                        } else {
                            titleText = title.value
                        }

                    }

                    text = titleText

                    println("title.value length "+title.value.length)

                    // longer titles get a smaller font
                    val size = (title.value.length * (-0.25) + 24f).toFloat()

                    // The size is computed from the stored value's length, not the shown label's:
                    // 20 characters give 24 - 5 = 19sp, and 40 give 14sp.
                    textSize = size

                }.lparams {
                    centerHorizontally()
                    bottomMargin = dip(8)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }

                button{
                    id = R.id.btnClose
                    foreground = getDrawable(R.drawable.close)
                    backgroundResource = R.drawable.rip
                    setOnClickListener {
                        finish()
                    }
                }.lparams(width = dip(24), height = dip(24)) {
                    alignParentTop()
                    alignParentLeft()
                }

                // Shown only when canEdit is true. The click builds the key "tablename.transIDKey"
                // from this page's entry, e.g. "orders.id", and reads the record id from
                // selectedObject under it. It then opens CreateActivity in edit mode with that id,
                // the record map and the launching intent's fromSubMenu. If no page or key
                // matches, tID is sent as "".
                button{
                    id = R.id.btnTick
                    textColor = Color.BLACK
                    foreground = getDrawable(R.drawable.edit)
                    backgroundResource = R.drawable.rip
                    visibility = if (!canEdit) View.GONE else View.VISIBLE
                    setOnClickListener {
                        var dbTID = ""
                        user.pageList.firstOrNull{it.page_id == pageID}?.let{
                            dbTID = it.tablename+"."+user.transIDKey
                            println("tableNameKey :"+dbTID)
                        }
                        println("pageID :"+pageID)

                        var dataTID = ""

                        selectedObject.entries.firstOrNull {
                            it.key == dbTID
                        }?.let {
                            println("dataTID :"+ "")
                            dataTID = it.value
                        }

                        var intent = Intent(this@DetailviewActivity, CreateActivity::class.java)
                        intent.putExtra("fromSubMenu", getIntent().getStringExtra("fromSubMenu"))
                        intent.putExtra("form", "edit")
                        intent.putExtra("tID", dataTID)
                        intent.putExtra("selectedMap",  selectedObject)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                }.lparams(width = dip(24), height = dip(24)) {
                    alignParentTop()
                    alignParentRight()
                }
                // 1dp grey divider along the bottom edge of the top panel.
                view {
                    backgroundColorResource = R.color.lightGrey
                }.lparams {
                    width = matchParent
                    height = dip(1)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
            }.lparams{
                width = matchParent
                height = dip(64)
                alignParentTop()
                topMargin = dip(36)
                bottomMargin = dip(8)
                leftMargin = dip(24)
                rightMargin = dip(24)
            }


            verticalLayout{
                id = R.id.main_content
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.TOP

                scrollView{
                    isVerticalScrollBarEnabled = false

                    verticalLayout{

                        // ***column list page section***

                        if( detailList.size > 0){

                            // Each column gets a block with a label, a value view chosen by
                            // column_type and a dot separator.
                            for(i in 0 .. detailList.size-1) {
                                println(i)

                                val desc = detailList[i].col_description
                                val desctype = detailList[i].column_type

                                var fileName = ""
                                verticalLayout {

                                    textView {
                                        // Ids follow the row index: for row 2 the label is 1502,
                                        // the file link 15020 and the dot 4502.
                                        id = i + 1500
                                        text = if (desc.isEmpty()) resources.getString(R.string.no_data) else desc
                                        setTypeface(null, Typeface.BOLD)
                                        // The label is hidden when match_key contains the literal
                                        // "TID", while the value views below test user.transIDKey.
                                        visibility = if(detailList[i].match_key.contains("TID")) View.GONE else View.VISIBLE

                                    }.lparams(width = matchParent, height = wrapContent) {
                                        bottomMargin = dip(8)
                                    }

                                        println("match key "+detailList[i].match_key)//Name

                                        // A missing key gives an empty value, which most branches
                                        // show as the no_data text.
                                        var value = selectedObject.entries.firstOrNull { it.key == detailList[i].match_key }?.value ?: ""

                                        when(desctype) {
                                            "filemag", "filephoto" -> {

                                                val filePath = value

                                                val list = Regex("<\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]>").split(filePath)

                                                println("urlfile value  : " + value)

                                                fileName = if( list.size > 1) {

                                                    println("extracted  is valid  ; "+list.first())
                                                    list.first()

                                                } else if(list.size == 1){

                                                    val urlValid = UrlValidator()
                                                    val vailid = urlValid.isValid(value)
                                                    if (vailid) {
                                                        println("url is valid")
                                                        var url = URL(value)
                                                        println("url : " + url)
                                                        fileName = FilenameUtils.getName(url.getFile())
                                                        println("fileName : " + fileName)

                                                        var newurl = value.replace(fileName, "")
                                                        println("filePath  : " + newurl)
                                                        user.attachOfServerLink = newurl
                                                        if(fileName.isEmpty()) fileName = resources.getString(R.string.file_no)

                                                        fileName

                                                    } else {
                                                        println("url is invalid")
                                                        resources.getString(R.string.file_no)
                                                    }

                                                } else resources.getString(R.string.file_no)

                                                textView{

                                                    // file link ids are derived from the label id
                                                    id = (i + 1500) * 10
                                                    text = fileName
                                                    textColor = resources.getColor(R.color.colorPrimaryDark, theme)

                                                    setOnClickListener {
                                                        // The click passes the stored value's link, not the
                                                        // display name, to the download.
                                                        this@DetailviewActivity.selectedID = it.id
                                                        checkPermissionsAndThenDownload(Regex("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]").find(value)?.value ?: value)
                                                    }

                                                }.lparams ( width = matchParent) {

                                                    width = matchParent
                                                    bottomMargin = dip(8)
                                                }

                                            }

                                            "autonum" -> {

                                                // Besides showing the number, each render writes the
                                                // value to user.tID, so the last autonum column
                                                // drawn sets it.
                                                textView{

                                                    text = if(value.isNotEmpty()) value else resources.getString(R.string.no_data)
                                                    println("value : "+value)
                                                    user.tID = value


                                                    visibility = if(detailList[i].match_key.contains(user.transIDKey)) View.GONE else View.VISIBLE

                                                }.lparams(width = matchParent){
                                                    bottomMargin = dip(8)
                                                }


                                            }

                                            "dropdown", "radio", "dropdown_bt", "currency" -> {//data option type

                                                // Collects the options for this column from
                                                // listComponentMap entries whose outer and inner
                                                // keys both equal match_key. factor holds labels
                                                // (map keys) and desc the stored values, at matching
                                                // positions.
                                                val factor = arrayListOf<String>()
                                                val desc = arrayListOf<String>()

                                                for (componentEntry in user.listComponentMap) {
                                                    if (componentEntry.key == detailList[i].match_key) {
                                                        Log.d("componentEntry list ", componentEntry.toString())
                                                        if (componentEntry.values.isNotEmpty()) {
                                                            for (entry in componentEntry.values) {
                                                                if (entry.key == detailList[i].match_key) {

                                                                    Log.d("entry list ", entry.values.toString())

                                                                    HashMap<String, Any>().put(detailList[i].match_key, entry.values)

                                                                    for (ent in entry.values) {

                                                                        factor.add(ent.key)
                                                                        desc.add(ent.value)
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // show the option label instead of the stored value
                                                val index = desc.indexOf(value)

                                                // The first option whose stored value matches gives
                                                // the label, e.g. options {"Open"→"1", "Closed"→"2"}
                                                // turn a value of "2" into "Closed"; a value that
                                                // matches no option is shown as is.
                                                if(index != -1) {

                                                    value = factor.get(index)
                                                }


                                                textView{

                                                    text = if (value.isNotEmpty()) value else resources.getString(R.string.no_data)
                                                }.lparams(width = matchParent){
                                                    bottomMargin = dip(8)
                                                }

                                            }

                                            else -> {

                                                textView{

                                                    text = if (value.isNotEmpty()) value else resources.getString(R.string.no_data)
                                                    // Columns whose key contains transIDKey keep their
                                                    // block but show no value text or dot.
                                                    visibility = if(detailList[i].match_key.contains(user.transIDKey)) View.GONE else View.VISIBLE

                                                }.lparams(width = matchParent){
                                                    bottomMargin = dip(8)
                                                }

                                            }

                                        }


                                        imageView{
                                            id = i + 4500
                                            imageResource = R.drawable.dot
                                            scaleType = ImageView.ScaleType.FIT_START
                                            adjustViewBounds = true
                                            visibility = if(detailList[i].match_key.contains(user.transIDKey)) View.GONE else View.VISIBLE
                                        }.lparams{
                                            topMargin = dip(8)
                                            bottomMargin = dip(8)

                                        }
                                }.lparams(width = matchParent) {
                                    bottomMargin = dip(8)
                                }

                            }// end of for loop

                        }else {
                            // Runs when the list is empty, in addition to the finish() in
                            // getListStructure.
                            finish()
                        }
                        //sub page section
                        if (0 < subPageIDList.size) {
                            // Each sub-page gets a bold title (the page description, or the raw id
                            // when pageList has no entry), a link text and a dot separator.
                            for (thisSubpageId in subPageIDList) {

                                verticalLayout {


                                    textView {
                                        val page = user.pageList.firstOrNull {
                                            it.page_id == thisSubpageId
                                        }
                                        if (page != null) {
                                            text = page.description
                                        } else {
                                            text = thisSubpageId
                                        }
                                        setTypeface(null, Typeface.BOLD)

                                    }.lparams(width = matchParent) {
                                        bottomMargin = dip(8)
                                    }

                                    textView {
                                        text = resources.getString(R.string.go_subpage)
                                        textColor = resources.getColor(R.color.blue, theme)

                                        // Stores the sub-page id as user.childpageID even when
                                        // nothing opens. If the sub-page has columns and a
                                        // pageList entry, it stores the sorted column list, the
                                        // title and fkSearchMap of tablename to tID. It also sets
                                        // fromSubMenu "N" on this activity's intent and starts
                                        // SubPageList with request code 100.
                                        setOnClickListener {

                                            user.childpageID = thisSubpageId

                                            fun isMatchingPageID(l: ListStructure) = (l.page_id == thisSubpageId)
                                            val listStructureArrayList  = ArrayList<ListStructure>(user.structList.filter(::isMatchingPageID)
                                            .sortedWith(compareBy{it.seq.toInt()}))

                                            if(listStructureArrayList.isNotEmpty()) {

                                                user.selectedListStructure = listStructureArrayList
                                                user.pageList.firstOrNull{it.page_id == thisSubpageId}?.let {

                                                    user.subdetailTitle = it.description
                                                    user.fkSearchMap = hashMapOf( it.tablename to tID)
                                                    println("have value ah : "+user.fkSearchMap)
                                                    val subPageIntent = Intent(applicationContext, SubPageList::class.java)
                                                    this@DetailviewActivity.intent.putExtra("fromSubMenu", "N")
                                                    startActivityForResult(subPageIntent, 100)
                                                }
                                            }
                                        }

                                    }.lparams(width = matchParent) {
                                        bottomMargin = dip(8)
                                    }

                                    imageView {
                                        imageResource = R.drawable.dot
                                        scaleType = ImageView.ScaleType.FIT_START
                                        adjustViewBounds = true
                                    }.lparams {
                                        topMargin = dip(8)
                                        bottomMargin = dip(8)

                                    }
                                }.lparams(width = matchParent) {
                                    bottomMargin = dip(8)
                                }
                            }

                        }
                        // end of sub page section
                    }

                }
            }.lparams(width = matchParent, height = matchParent) {
                // The body fills the space between the top panel and the bottom bar, with 24dp
                // side margins to match the top panel.
                above(R.id.bottom_panel)
                below(R.id.top_panel)
                bottomMargin = dip(8)
                leftMargin = dip(24)
                rightMargin = dip(24)
            }
        }
    }
}
