/*
 * Builds a filter form for the current page, one labelled input per searchable column, restores
 * the last saved filter into it and returns the user's choices to the caller. onCreate sets pageID
 * and searchKey, parses any saved filter string into selectedObject, then getSearchStructure and
 * addView build the form. Each input gets id BASE_INPUT_ID plus its position in searchList.
 * addtoFilterHash and the reset handler look fields up by the same positions, so all three must
 * walk searchList in one order. Filter collects the values, saves their string form under
 * searchKey and finishes with the map and any chosen sub-company.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.jetbrains.anko.*
import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.DecimalDigitsInputFilter
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.extension.toDate
import elvovik.manage.pms2.model.ComponentOption
import elvovik.manage.pms2.model.SearchStructure
import elvovik.manage.pms2.model.SubCompany

/**
 * Finishes with RESULT_OK and the "filterHashMap" and "subcom" extras only through the Filter
 * button. The close button finishes without calling setResult, so the caller then gets the default
 * result.
 */
class FilterActivity : BaseActivity(){

    /**
     * Shared User instance that supplies page ids, search structures, component option maps,
     * sub-companies and the parts of searchKey. Nothing here writes back to it.
     */
    private val user: User = User.instance
    /**
     * Searchable columns of pageID, in the order they are laid out. An element's position in this
     * list is the offset of its input id, so the list must not change between addView and a later
     * addtoFilterHash or reset.
     */
    var searchList: List<SearchStructure> = emptyList()
    /**
     * Filled only for admins. Its key is the text shown in the sub-company spinner, and its value
     * is what is returned as "subcom".
     */
    var subCompanyList: List<SubCompany> = ArrayList()
    /**
     * The child page id when one is set, otherwise the master page id. It selects the search
     * structure and the page properties, and it forms part of searchKey.
     */
    var pageID = ""
    var formType = ""
    /**
     * Decides both whether addView builds the sub-company spinner and whether addtoFilterHash
     * reads it. addtoFilterHash casts the view with SUB_COMPANY_DROPDOWN to Spinner, so both must
     * see the same value.
     */
    var isAdmin: Boolean = false
    /**
     * Last saved filter, parsed in onCreate and read by addView for initial field values. Keys are
     * a match_key, or a match_key plus "_FR" or "_TO" for range dates, whose values are stored as
     * MM/dd/yyyy text.
     */
    var selectedObject = HashMap<String, String>()
    /**
     * One map per spinner built in addView, each mapping a match_key to that spinner's options;
     * addtoFilterHash uses it to turn the shown option key back into its value. Entries are only
     * ever appended, so building the form again adds more entries for the same keys.
     */
    var selectDropDown = ArrayList<HashMap<String, ArrayList<ComponentOption>>>()
    /**
     * Empty unless an admin's spinner text matches a sub-company key; it then holds that
     * sub-company's value, sent back as "subcom".
     */
    var selectSubCompanyStringID = ""
    var test = false
    /**
     * Input ids are BASE_INPUT_ID plus the position in searchList, and a range date's to-box has
     * twice that id. The first element gets 3000 and 6000; the third gets 3002 and 6004.
     */
    val BASE_INPUT_ID = 3000
    /**
     * Label ids are BASE_TITLE_ID plus the same position, so the third label is 1502. Nothing here
     * looks labels up by id.
     */
    val BASE_TITLE_ID = 1500
    /**
     * Fixed id of the admin sub-company spinner, used by addtoFilterHash to find it again.
     */
    val SUB_COMPANY_DROPDOWN = 999111
    /**
     * Replaced with the current time each time a date box gains focus, so every picker opens on
     * today's date rather than on the box's text.
     */
    var cal = Calendar.getInstance()

    /**
     * Must run after onCreate has set pageID and before addView, since addView and every reader of
     * the form walk searchList.
     */
    fun getSearchStructure(){
        // Keeps only the structure rows of this page.
        var tempList = user.structSearch.filter {
            it.page_id == pageID
        }
        // Drops every column whose match_key contains "TID" anywhere. Such columns get no input
        // and take no position in the id sequence.
        searchList = tempList.filter {
            !it.match_key.contains("TID")
        }
    }

    /**
     * True only for the column types "datetime" and "date"; any other text, or null, gives false.
     */
    private fun ifDateField(input: String?): Boolean {
        var field = false
        when(input){
            "datetime", "date" -> field = true
        }
        return field
    }

    /**
     * Reads the form and returns a map from a match_key, or a match_key with "_FR" or "_TO", to
     * the entered value. Empty fields add nothing, so an untouched form gives an empty map. For
     * admins it also sets selectSubCompanyStringID as a side effect. It reads views, so it must
     * run on the UI thread.
     */
    private fun addtoFilterHash() : HashMap<String, String> {
        var hashMap = HashMap<String, String>()
        var index = 0

        // The index goes up once per element, whether or not a view exists, to stay in step with
        // the ids addView gave out.
        for (structure in searchList) {
            println(" serarch = " + structure)
            val column_type = structure.column_type
            val view = findViewById<View>(BASE_INPUT_ID + index)

            when{
                // No view has this id when the column type matched none of the cases in addView,
                // so the column adds nothing.
                view == null -> {
                    Log.d("column ui ", "null")
                }
                else -> {
                    Log.d("column ui ", view.toString())

                    if(view is EditText) {
                        // A range date adds up to two keys, each converted from the shown
                        // yyyy-MM-dd text to MM/dd/yyyy. A date field without a range falls to the
                        // else branch and is stored as shown, in yyyy-MM-dd.
                        if(ifDateField(column_type) && structure.enabled_range == "Y") {
                            // The to-date field of a range uses twice the id of the from-date field
                            val view2 = findViewById<View>((BASE_INPUT_ID + index) * 2)

                            // Both boxes are trimmed and an empty side is left out, so a range
                            // with only a from-date adds only the "_FR" key.
                            val valueFromDate = view.text.toString().trim()
                            val valueToDate = (view2 as EditText).text.toString().trim()
                            println("from date : $valueFromDate, to date : $valueToDate")

                            if (valueFromDate.isNotEmpty()) {
                                // parse throws if the text is not yyyy-MM-dd. The box takes no
                                // typed input, so its text comes only from the picker or the
                                // restored value, both of which use that form.
                                hashMap.put(structure.match_key + "_FR",
                                        SimpleDateFormat("MM/dd/yyyy").format(SimpleDateFormat("yyyy-MM-dd").parse(valueFromDate))
                                )
                            }
                            if (valueToDate.isNotEmpty()) {
                                hashMap.put(structure.match_key + "_TO",
                                        SimpleDateFormat("MM/dd/yyyy").format(SimpleDateFormat("yyyy-MM-dd").parse(valueToDate))
                                )
                            }
                        } else {
                            when {
                                // Other text fields are stored untrimmed, so a value made only of
                                // spaces is still added.
                                view.text.isNotEmpty() ->
                                    hashMap.put(structure.match_key, view.text.toString())
                            }
                        }
                    } else if(view is Spinner) {
                        // selectedItem is the shown option key. It is null when the spinner's
                        // adapter has no items, and the column then adds nothing.
                        if(view.selectedItem != null){
                            Log.d("selected values", "" + view.selectedItemPosition.toString())
                            if(selectDropDown.isNotEmpty()){
                                // Every stored map is searched, so when a match_key occurs in
                                // several maps, a later match overwrites an earlier one under the
                                // same key.
                                for(listElement in selectDropDown) {
                                    if (listElement.isNotEmpty()) {
                                        for (entry in listElement) {
                                            Log.d("entry values", entry.toString()   )

                                            if(entry.key == structure.match_key){
                                                // Finds the option whose key equals the shown text.
                                                // For example, a spinner showing "Open" with an
                                                // option Open→O stores O under the column's
                                                // match_key.
                                                val selectedSpinnerValues = entry.value.filter {
                                                    it.key == view.selectedItem
                                                }
                                                // A map without the selected text gives an empty
                                                // value, which adds nothing.
                                                val keyValue = selectedSpinnerValues.firstOrNull()?.value ?: ""
                                                if(keyValue.isNotEmpty()) {
                                                    println("key =  " + keyValue)
                                                    println("value =  " + keyValue)

                                                    hashMap.put(structure.match_key, keyValue)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            index += 1
        }

        // Runs only for admins, for whom addView built the spinner with this id.
        if (isAdmin) {
            var selectSubCompany = findViewById<View>(SUB_COMPANY_DROPDOWN) as Spinner
            if (selectSubCompany.selectedItem != null) {
                // The last sub-company whose key equals the shown text wins. When none matches,
                // selectSubCompanyStringID keeps its earlier value.
                for (element in subCompanyList){
                    if(element.key == selectSubCompany.selectedItem.toString()){
                        selectSubCompanyStringID = element.value
                        Log.d("view.selecty ", selectSubCompanyStringID)
                    }
                }
            }
        }
        return hashMap
    }

    /**
     * Hands the result to the caller. The map goes in as the "filterHashMap" extra (HashMap is
     * Serializable), and the sub-company value, empty unless an admin choice set it, goes in as
     * "subcom".
     */
    private fun proceedResult(hash: HashMap<String, String>){
        val ret = Intent()
        ret.putExtra("filterHashMap", hash)
        println("filterHashmap = " + hash)

        ret.putExtra("subcom", selectSubCompanyStringID)

        println("subcom = " + selectSubCompanyStringID)
        // setResult is called before finish so that the caller receives the data.
        setResult(Activity.RESULT_OK, ret)
        finish()
    }

    /**
     * Runs when Filter is tapped: collects the form, saves it for the next visit and returns it to
     * the caller.
     */
    private fun doSearchInParallel() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // addtoFilterHash reads the views on this, the UI thread. The launched coroutine waits for it on a
        // Dispatchers.Default thread, then saves the map, and the result is returned on the UI thread.
        val one=GlobalScope.async(Dispatchers.Unconfined){addtoFilterHash()}
        GlobalScope.launch(Dispatchers.Default) {
            val combined=one.await()
            println("Kotlin Combined : $combined")
            // Stores the map's toString form, e.g. {A=1, B=2}, which onCreate parses back. An
            // empty map is stored as "{}", which onCreate reduces to an empty string and skips.
            // apply writes in the background.
            prefs.edit().putString(searchKey, combined.toString()).apply()
            // proceedResult calls setResult and finish, so the call is moved back to the UI
            // thread.
            runOnUiThread { proceedResult(combined) }
        }

    }

    /**
     * Order matters: pageID must be set before searchKey and getSearchStructure, and
     * selectedObject must be filled before addView reads it for initial values.
     */
    override fun  onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent must carry a "form" extra; without it getStringExtra gives null, which the
        // non-null formType does not accept.
        formType = intent.getStringExtra("form")

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // A non-empty child page id wins over the master page id.
        pageID =  if (user.childpageID.length > 0 ) {
                        user.childpageID
                    } else {
                        user.masterpageID
                    }

        // This value is replaced below by user.isAdmin(pageID), so the page-level answer is the
        // one that counts.
        isAdmin = when(user.admin_flag) {
            "Y" -> true
            else -> false
        }

        var pageMapping = user.pageList.filter{
            it.page_id == pageID
        }
        Log.d("page property  table ", pageMapping.toString())

        var properties = user.pageList.filter{
            it.page_id == pageID
        }

        // getOrNull(0) gives null when the page has no entry in pageList, and the share_table test
        // then yields false.
        var property = properties.getOrNull(0)

        var shareTable = if(property?.share_table == "Y") {
            true
        } else {
            false
        }

        // Decides whether the sub-company spinner is shown and read.
        isAdmin = user.isAdmin(pageID)
        Log.d("column isAdmin ", isAdmin.toString())

        if(isAdmin){
            subCompanyList = user.subCompanyList

        }

        if(user.isAdmin(pageID)) {
            subCompanyList = user.subCompanyList
        }

        // The saved filter is kept per page, company and user, with the parts joined as
        // "search_field_" + page + "-" + company + "-" + email. The key is stored in the companion
        // object, where doSearchInParallel and the reset handler read it.
        searchKey = "search_field_" + pageID + "-" + user.compId + "-" + user.email

        // Gives an empty string when nothing is saved under this key, which skips the parsing
        // below.
        val stringObject = prefs.getString(searchKey, "")

        println("stringObject :" + stringObject)
        // The saved filter is restored only when the caller passes "filtermap" as true; otherwise
        // every column field starts empty.
        val hasFilter = intent.getBooleanExtra("filtermap", false)
        println("has filter =" + hasFilter)

            // The saved filter is the toString() form of the filter map, e.g. "{key=value, key2=value2}"
            if (stringObject.isNotEmpty() && hasFilter) {
                // Every brace is removed, including any inside a value.
                val replaced = stringObject.replace("{", "")
                val replaced2 = replaced.replace("}", "")
                if(replaced2.isNotEmpty()) {
                    // A piece starts at each ", " that is followed by a key and "=", so commas
                    // and "=" inside a value stay in it. Keys and values are trimmed, so
                    // "{A=1, B=2}" gives A→1 and B→2.
                    val pairs = replaced2.split(Regex(", (?=[^,=]+=)"))
                    // A key seen twice keeps its last value.
                    for (pair in pairs){
                        // limit = 2 splits at the first "=" only, so "A=x=y" gives A→"x=y". Each
                        // piece needs at least one "=" for keyvalue[1] to exist.
                        val keyvalue = pair.split("=", limit = 2)
                        val key = keyvalue[0].trim()
                        val value = keyvalue[1].trim()
                        selectedObject.put(key, value)
                    }
                }
            }

            getSearchStructure()
            addView()
    }

    /**
     * Builds the whole screen with the Anko layout DSL: a bottom bar with Filter and Reset, a top
     * bar with a title and a close button, and a scrolling form between them. Fields are created
     * in searchList order with the ids the readers expect, and their initial values come from
     * selectedObject. It must run after getSearchStructure, and each run appends option maps to
     * selectDropDown.
     */
    fun  addView() {

        // An Anko layout started on the Activity becomes its content view.
        relativeLayout{

            backgroundColor = Color.WHITE

            linearLayout {

                orientation = LinearLayout.HORIZONTAL

                // The bottom bar is declared first, so the main content can be placed above it by
                // this id.
                id = R.id.bottom_panel

                gravity = Gravity.CENTER

                button {
                    id = R.id.btnOK
                    text = resources.getString(R.string.filter)
                    textColor = resources.getColor(R.color.grey_100, theme)
                    backgroundResource = R.drawable.button_ok

                    setOnClickListener {
                        // Filter reads the form, saves it and closes with a result.
                        doSearchInParallel()
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    marginEnd = dip(16)
                }

                button {
                    id = R.id.btnReset
                    text = resources.getString(R.string.reset)
                    textColor = resources.getColor(R.color.grey_100, theme)
                    backgroundResource = R.drawable.button_reset

                    setOnClickListener {
                        // Reset walks searchList with the same id offsets as addView, empties the
                        // text and date boxes and moves each spinner to its first option. It keeps
                        // the form open, leaves the sub-company spinner and selectedObject as they
                        // are, and clears the saved filter string.
                        var lastID = searchList.size - 1
                        if (lastID >= 0) {
                            var index = 0
                            for (searchElement in searchList) {
                                val column_type = searchElement.column_type
                                val view = this@FilterActivity.findViewById<View>(BASE_INPUT_ID + index)
                                println("view = $view")
                                when{
                                    view == null -> {
                                        Log.d("column ui ", "null")
                                    }
                                    else -> {
                                        Log.d("column ui ", view.toString())

                                        if(view is EditText) {
                                            // A date type clears its own box and the box with
                                            // twice its id.
                                            when(column_type) {
                                                "datetime", "date" -> {
                                                    try {
                                                        val view = this@FilterActivity.findViewById<EditText>(BASE_INPUT_ID + index)
                                                        (view as EditText).setText("")
                                                        // For a date field without a range, no view has the
                                                        // doubled id. The cast of this lookup then fails,
                                                        // and the catch ends the branch after the first box
                                                        // has already been cleared.
                                                        val view2 = this@FilterActivity.findViewById<EditText>((BASE_INPUT_ID + index) * 2)
                                                        (view2 as EditText).setText("")
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                        println(Unit)
                                                    }
                                                }
                                                else -> {
                                                   view.setText("")
                                                }
                                            }
                                        } else if(view is Spinner) {
                                            // Position 0 is the first option in the list, not an
                                            // empty choice, so after reset addtoFilterHash still
                                            // sends that option's value.
                                            view.setSelection(0)
                                        }
                                    }
                                }
                                index += 1
                            }
                        }
                        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        // With the saved string cleared, the next opening with "filtermap"
                        // restores nothing, even if the user closes without filtering.
                        sp.edit().putString(searchKey, "").apply()
                    }

                }.lparams(width = wrapContent, height = wrapContent) {
                    marginStart = dip(16)
                }
            }.lparams(matchParent, wrapContent) {
                // Pinned to the bottom with a small margin; the main content is placed above it.
                alignParentBottom()
                bottomMargin = dip(4)
            }

            relativeLayout {
                // Title bar; the main content is placed below it by this id.
                id = R.id.top_panel

                textView {
                    id = R.id.textView2
                    text = resources.getString(R.string.filter)
                    textSize = 24f
                }.lparams(width = wrapContent, height = wrapContent) {
                    centerVertically()
                        centerHorizontally()
                }
                button{
                    id = R.id.btnClose
                    backgroundResource = R.drawable.close

                    setOnClickListener {
                        // Closes without setResult, so the caller gets the default result and no
                        // filter.
                        finish()
                    }
                }.lparams(width = dip(24), height = dip(24)) {
                    centerVertically()
                        alignParentRight()
                }
                // A 1 dp divider along the bottom of the title bar.
                view {
                    backgroundColorResource = R.color.lightGrey
                }.lparams(width = matchParent, height = dip(1)){
                    alignParentBottom()
                }
            }.lparams(matchParent, dip(44)) {

                alignParentTop()
                topMargin = dip(16)
                bottomMargin = dip(8)
                leftMargin = dip(8)
                rightMargin = dip(8)
            }

            verticalLayout {

                id = R.id.main_content
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.TOP

                scrollView{
                    verticalLayout {

                        // A focusable container lets the form itself hold focus, so no date box
                        // gets focus, and opens its picker, just because the form appears.
                        isFocusableInTouchMode = true
                        isFocusable = true

                        // Admins first get a sub-company spinner with a fixed id, above the column
                        // fields.
                        if(isAdmin) {
                            textView {
                                text = resources.getString(R.string.filter_client_company)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                bottomMargin = dip(4)
                                leftMargin = dip(4)
                            }
                            spinner {
                                id = SUB_COMPANY_DROPDOWN
                                // The spinner shows the sub-company keys in list order, and
                                // addtoFilterHash maps the shown key back to its value.
                                var subCompanyDescList = subCompanyList.map { searchObject ->
                                    searchObject.key
                                }
                                val adapter = ArrayAdapter<String>(popupContext,
                                        android.R.layout.simple_spinner_item,
                                        subCompanyDescList
                                )
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                setAdapter(adapter)
                                // The user's own sub-company description picks the initial entry.
                                val valueToFind = user.sub_company_desc
                                println("sub company desc = " + valueToFind)
                                // Last matching position, first item when nothing matches
                                var selectObjectPos = 0
                                subCompanyDescList.forEachIndexed { position, desc ->
                                    if (desc == valueToFind) {
                                        selectObjectPos = position
                                    }
                                }
                                setSelection(selectObjectPos)

                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(8)
                                bottomMargin = dip(8)
                            }

                        }
                        // Both checks test the same thing: that there is at least one searchable
                        // column.
                        if(searchList.isNotEmpty()){
                            var lastID = searchList.size - 1
                            if (lastID >= 0) {
                                var index = 0
                                for (searchElement in searchList) {
                                    println("serchelement = " + searchElement)
                                    val prefix = searchElement.col_description
                                    var hidden = false

                                   // A column is marked hidden when listComponentMap has an entry
                                   // for its match_key with no values. Only the label is hidden
                                   // here. A spinner hides itself by the same test, while other
                                   // field types stay visible.
                                   for (componentEntry in user.listComponentMap) {
                                        if (componentEntry.key == searchElement.match_key) {
                                            if(componentEntry.values.isEmpty()) {
                                                hidden = true
                                                break
                                            }
                                        }
                                    }

                                    textView{
                                        text = prefix
                                        id = BASE_TITLE_ID + index
                                        if(hidden) {
                                            visibility = View.GONE
                                        }

                                    }.lparams(width = wrapContent, height = wrapContent) {
                                        leftMargin = dip(4)
                                    }

                                    val column_type = searchElement.column_type

                                    // Same id formula that addtoFilterHash and the reset handler
                                    // use to find this field.
                                    var itemId = BASE_INPUT_ID + index

                                    var key = searchElement.match_key


                                    // A saved key matches when it equals this field's match_key.
                                    // This field's own "_FR" and "_TO" keys are longer than
                                    // match_key, so they never match here.
                                    var filterValue = selectedObject.filter {
                                        key == it.key
                                    }.entries.firstOrNull()?.value ?: ""
                                    println()

                                    Log.d("key", key)
                                    Log.d("selected Object", selectedObject.toString())
                                    Log.d("type", column_type)
                                    Log.d("filterValue", filterValue)

                                    // A column type that matches none of the cases gets a label
                                    // but no input. Its position still counts in the id sequence.
                                    when{
                                        ((column_type == "datetime") || (column_type == "date")) -> {
                                            var startDate = ""
                                            var endDate = ""

                                            // Range dates are restored from the "_FR" and "_TO"
                                            // keys. The test uses contains, so the first key in
                                            // HashMap order that holds match_key+"_FR" anywhere is
                                            // taken.
                                            if (selectedObject.filter {
                                                        it.key.contains(searchElement.match_key +"_FR")
                                                    }.entries.firstOrNull() != null) {
                                                var fromDateValue = selectedObject.filter {
                                                    it.key.contains(searchElement.match_key +"_FR")
                                                }.entries.firstOrNull()?.value

                                                // The saved MM/dd/yyyy text is turned back into the
                                                // yyyy-MM-dd text that the boxes show and
                                                // addtoFilterHash parses.
                                                startDate = SimpleDateFormat("yyyy-MM-dd").format(
                                                    SimpleDateFormat("MM/dd/yyyy").parse(fromDateValue)
                                                )
                                            }

                                            if (selectedObject.filter {
                                                        it.key.contains(searchElement.match_key +"_TO")
                                                    }.entries.firstOrNull() != null) {
                                                var toDateValue = selectedObject.filter {
                                                    it.key.contains(searchElement.match_key +"_TO")
                                                }.entries.firstOrNull()?.value

                                                endDate  = SimpleDateFormat("yyyy-MM-dd").format(
                                                        SimpleDateFormat("MM/dd/yyyy").parse((toDateValue))
                                                )
                                            }

                                            // With enabled_range "Y", the from-box and the to-box
                                            // sit side by side and share the width equally. Any
                                            // other value gives one box, which is read and
                                            // restored under the plain match_key.
                                            when(searchElement.enabled_range){
                                                "Y" -> {
                                                    linearLayout {
                                                        orientation = LinearLayout.HORIZONTAL

                                                        var dateFrom = editText {
                                                            id = itemId
                                                            // TYPE_NULL means no keyboard input, so the text is
                                                            // set only by the picker or the restored value.
                                                            setRawInputType(InputType.TYPE_NULL);
                                                            setTextIsSelectable(true)
                                                            hint = resources.getString(R.string.placeholder_date)
                                                            setSingleLine()
                                                            textSize = 14f
                                                            setText(startDate)
                                                            // Gaining focus opens a picker, and the chosen date
                                                            // replaces the box's text.
                                                            setOnFocusChangeListener { view, hasfocus ->
                                                                if (hasfocus) {
                                                                    cal = Calendar.getInstance()
                                                                    val dpd = DatePickerDialog(this@FilterActivity, R.style.datepicker,
                                                                            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                                                                                val year = String.format("%d", year)
                                                                                // monthOfYear counts from 0, so 1 is added, and both
                                                                                // parts are zero-padded. Month index 0 becomes "01"
                                                                                // and day 7 becomes "07", giving yyyy-MM-dd text.
                                                                                val month = String.format("%02d", monthOfYear + 1)
                                                                                val day = String.format("%02d", dayOfMonth)
                                                                                val date = "$year-$month-$day"

                                                                                // The box is looked up by id when the date is
                                                                                // chosen, since the listener runs after the layout
                                                                                // has been built.
                                                                                val inText = findViewById<EditText>(itemId)

                                                                                // The chosen date is also kept under "FromDate" in
                                                                                // the "TimeDate" preferences.
                                                                                val pref = getSharedPreferences("TimeDate", Context.MODE_PRIVATE)
                                                                                val ed = pref.edit()
                                                                                ed.putString("FromDate", date)
                                                                                ed.commit()
                                                                                ed.apply()

                                                                                inText.setText(date)
                                                                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                                                    // Turning focusability off clears the box's focus.
                                                                    // Turning it back on lets a later tap focus the box
                                                                    // again, which fires the focus listener and reopens
                                                                    // the picker. Dismiss and cancel both do this.
                                                                    dpd.setOnDismissListener {
                                                                        val view = findViewById<EditText>(itemId)
                                                                        view.setFocusableInTouchMode(false)
                                                                        view.setFocusable(false)
                                                                        view.setFocusableInTouchMode(true)
                                                                        view.setFocusable(true)
                                                                    }
                                                                    dpd.setOnCancelListener {
                                                                        val view = findViewById<EditText>(itemId)
                                                                        view.setFocusableInTouchMode(false)
                                                                        view.setFocusable(false)
                                                                        view.setFocusableInTouchMode(true)
                                                                        view.setFocusable(true)
                                                                    }
                                                                    dpd.show()
                                                                }
                                                            }

                                                        }.lparams(width = wrapContent, height = wrapContent) {
                                                            weight = 1F
                                                            margin = dip(8)
                                                        }
                                                        //"to"
                                                        var dateTo = editText{
                                                            id = itemId * 2
                                                            setRawInputType(InputType.TYPE_NULL);
                                                            setTextIsSelectable(true)
                                                            hint = resources.getString(R.string.placeholder_date)
                                                            setSingleLine()
                                                            textSize = 14f
                                                            setText(endDate)
                                                            setOnFocusChangeListener { _, hasfocus ->
                                                                if (hasfocus) {
                                                                    cal = Calendar.getInstance()
                                                                    val dpd = DatePickerDialog(this@FilterActivity, R.style.datepicker,
                                                                            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                                                                                val year = String.format("%d", year)
                                                                                val month = String.format("%02d", monthOfYear + 1)
                                                                                val day = String.format("%02d", dayOfMonth)
                                                                                val date = "$year-$month-$day"

                                                                                val inText = findViewById<EditText>(itemId * 2)

                                                                                val pref = getSharedPreferences("TimeDate", Context.MODE_PRIVATE)
                                                                                val ed = pref.edit()
                                                                                // The to-date is written to "TimeDate" under
                                                                                // "ToDate" and read back just below, so tempToDate
                                                                                // is the date just chosen.
                                                                                ed.putString("ToDate", date)
                                                                                ed.commit()
                                                                                ed.apply()

                                                                                // The from-date is this field's own from-box.
                                                                                val tempToDate = pref.getString("ToDate", "")
                                                                                val tempFromDate = this@FilterActivity.findViewById<EditText>(itemId).text.toString()

                                                                                // A to-date before the from-date is replaced by the from-date
                                                                                when{
                                                                                    (tempFromDate.isNotEmpty()) && (tempToDate.isNotEmpty()) -> {
                                                                                        val tempFromDateFormated = tempFromDate.toDate("yyyy-MM-dd")
                                                                                        val tempToDateFormated = tempToDate.toDate("yyyy-MM-dd")

                                                                                        // before is strict, so a to-date equal to the
                                                                                        // from-date is kept as chosen.
                                                                                        if(tempToDateFormated.before(tempFromDateFormated)) {
                                                                                            inText?.setText(tempFromDate)

                                                                                        } else {
                                                                                            inText.setText(tempToDate)
                                                                                        }
                                                                                    }
                                                                                    else -> {
                                                                                        inText.setText(tempToDate)
                                                                                    }
                                                                                }


                                                                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                                                    dpd.setOnDismissListener {
                                                                        val view = findViewById<EditText>(itemId * 2)
                                                                        view.setFocusableInTouchMode(false)
                                                                        view.setFocusable(false)
                                                                        view.setFocusableInTouchMode(true)
                                                                        view.setFocusable(true)
                                                                    }
                                                                    dpd.setOnCancelListener {
                                                                        val view = findViewById<EditText>(itemId * 2)
                                                                        view.setFocusableInTouchMode(false)
                                                                        view.setFocusable(false)
                                                                        view.setFocusableInTouchMode(true)
                                                                        view.setFocusable(true)
                                                                    }
                                                                    dpd.show()
                                                                }
                                                            }

                                                        }.lparams(width = wrapContent, height = wrapContent) {
                                                            weight = 1F
                                                            margin = dip(8)
                                                        }
                                                    }
                                                }
                                                else -> {
                                                    // A date field without a range starts from
                                                    // filterValue, which addtoFilterHash saved as the
                                                    // shown yyyy-MM-dd text, so no conversion is needed.
                                                    editText {
                                                        id = itemId
                                                        setRawInputType(InputType.TYPE_NULL);
                                                        setTextIsSelectable(true)
                                                        hint = resources.getString(R.string.placeholder_date)
                                                        setSingleLine()

                                                        setText(filterValue)

                                                        setOnFocusChangeListener { _, hasfocus ->
                                                            if (hasfocus) {
                                                                cal = Calendar.getInstance()
                                                                val dpd = DatePickerDialog(this@FilterActivity, R.style.datepicker,
                                                                        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                                                                            val year = String.format("%d", year)
                                                                            val month = String.format("%02d", monthOfYear + 1)
                                                                            val day = String.format("%02d", dayOfMonth)
                                                                            val date = "$year-$month-$day"

                                                                            val inText = findViewById<EditText>(itemId)

                                                                            val pref = getSharedPreferences("TimeDate", Context.MODE_PRIVATE)
                                                                            val ed = pref.edit()
                                                                            // Kept under "Date" in the "TimeDate" preferences.
                                                                            ed.putString("Date", date)
                                                                            ed.commit()
                                                                            ed.apply()
                                                                            inText.setText(date)
                                                                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                                                dpd.setOnDismissListener {
                                                                    val view = findViewById<EditText>(itemId)
                                                                    view.setFocusableInTouchMode(false)
                                                                    view.setFocusable(false)
                                                                    view.setFocusableInTouchMode(true)
                                                                    view.setFocusable(true)
                                                                }
                                                                dpd.setOnCancelListener {
                                                                    val view = findViewById<EditText>(itemId)
                                                                    view.setFocusableInTouchMode(false)
                                                                    view.setFocusable(false)
                                                                    view.setFocusableInTouchMode(true)
                                                                    view.setFocusable(true)
                                                                }
                                                                dpd.show()
                                                            }
                                                        }
                                                    }.lparams(width = matchParent, height = wrapContent)
                                                }
                                            }
                                        }
                                        ((column_type == "dropdown") || (column_type == "radio") ||
                                                (column_type == "dropdown_bt") || (column_type == "currency"))-> {
                                            spinner {
                                                id = itemId

                                                val valueList = mutableListOf<String>()
                                                val keyList = mutableListOf<String>()



                                                // Options come from listComponentMap entries whose
                                                // key equals the column's match_key, and within them
                                                // from inner entries with the same key. Each inner
                                                // list is also appended to selectDropDown for
                                                // addtoFilterHash.
                                                for (componentEntry in user.listComponentMap) {
                                                    if (componentEntry.key == searchElement.match_key) {
                                                        Log.d("componentEntry list ", componentEntry.toString())

                                                        if(componentEntry.values.isNotEmpty()) {
                                                            for (entry in componentEntry.values) {
                                                                if (entry.key == searchElement.match_key) {
                                                                    Log.d("entry list ", entry.values.toString())
                                                                    var entryArgValue = HashMap<String, ArrayList<ComponentOption>>()
                                                                    entryArgValue.put(searchElement.match_key, entry.values)
                                                                    for (componentOption in entry.values) {
                                                                        valueList.add(componentOption.value)
                                                                        keyList.add(componentOption.key)
                                                                    }
                                                                    selectDropDown.add(entryArgValue)
                                                                }
                                                            }
                                                            visibility = View.VISIBLE
                                                        } else {
                                                            // With no values for this column the spinner is
                                                            // hidden, matching its hidden label.
                                                            visibility = View.GONE
                                                        }
                                                        setSelection(0)
                                                    }
                                                }

                                                val adapter = ArrayAdapter<String>(popupContext,
                                                        android.R.layout.simple_spinner_item,
                                                        keyList)
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                                setAdapter(adapter)
                                                // The saved value is looked up among the option
                                                // values, so a saved "O" selects the option shown as
                                                // "Open". indexOfFirst gives -1 when no value
                                                // matches.
                                                var selectObjectPos = valueList.indexOfFirst { it == filterValue }
                                                setSelection(selectObjectPos)
                                            }.lparams(width = matchParent, height = wrapContent) {
                                                topMargin = dip(8)
                                                bottomMargin = dip(8)
                                            }
                                        }
                                        ((column_type == "textfield") || (column_type == "blob") ||
                                                (column_type == "decimal") || (column_type == "int") ||
                                                (column_type == "url")) -> {
                                            // Text-like columns get one box whose input type
                                            // depends on the column type. The saved text goes in
                                            // unchanged.
                                            editText {
                                                id = itemId

                                                setText(filterValue)

                                                when(column_type){
                                                    "decimal" -> {
                                                        // Number keyboard that allows a decimal point and a
                                                        // sign.
                                                        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                                                        setSingleLine()
                                                        // This one-slot filter array replaces any filters
                                                        // the EditText already had. An empty max_size sets
                                                        // none, as for text; otherwise max_size and
                                                        // precision are parsed with toInt().
                                                        if (searchElement.max_size.isNotEmpty()) filters = arrayOfNulls<InputFilter>(1).apply {
                                                            for (i in indices) {
                                                                set(i, DecimalDigitsInputFilter(searchElement.max_size.toInt(),
                                                                                                searchElement.precision.toInt()))
                                                            }
                                                        }
                                                    }
                                                    "int" -> {
                                                        // Signed whole numbers. The same filter class gets
                                                        // max_size, with a fixed second argument of 1.
                                                        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                                                        setSingleLine()
                                                        // The same holds for an int field's max_size.
                                                        if (searchElement.max_size.isNotEmpty()) filters = arrayOfNulls<InputFilter>(1).apply {
                                                            for (i in indices) {
                                                                set(i, DecimalDigitsInputFilter(searchElement.max_size.toInt(),
                                                                        1))
                                                            }
                                                        }
                                                    }
                                                    else -> {
                                                        // The remaining types in this branch (textfield,
                                                        // blob, url) accept free text.
                                                        inputType = InputType.TYPE_CLASS_TEXT
                                                        setSingleLine()
                                                        when{
                                                            (searchElement.max_size.isNotEmpty()) -> {
                                                                // LengthFilter caps the text at max_size characters,
                                                                // so "20" allows at most 20. A max_size that is not
                                                                // a whole number makes toInt throw.
                                                                filters = arrayOfNulls<InputFilter>(1).apply {
                                                                    for (i in indices) {
                                                                        set(i, InputFilter.LengthFilter(searchElement.max_size.toInt()))
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                setHint(R.string.placeholder_text)
                                            }.lparams(width = matchParent, height = wrapContent)
                                        }
                                    }
                                    index += 1
                                }
                            }
                        }
                    }
                }
            }.lparams(width = matchParent, height = matchParent){
                // The form fills the space between the title bar and the button bar and scrolls
                // when the fields do not fit.
                above(R.id.bottom_panel)
                below(R.id.top_panel)
                // Padding of the outer layout
                padding = dip(8)
            }
        }
    }

    /**
     * searchKey lives in the companion object, so every instance of this activity shares it, and
     * each onCreate overwrites it.
     */
    companion object {
        var searchKey = ""
    }
}
