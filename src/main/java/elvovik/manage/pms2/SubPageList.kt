/*
 * Shows one page's records as a scrolling list of string maps fetched from the server in blocks,
 * with search, filter, add, scroll and permission-gated swipe delete. onResume builds the cache
 * keys in the shared User instance and calls getSubPage, which posts company, login, language,
 * block offset, filter entries and page id. loadSubpage decodes return_list into subPagelist, the
 * list the adapter was built on, and setList refreshes the view and may open a requested record
 * through jumpToViewDetail. A filter result must fill filterMap and subCompanyId before onResume
 * reloads; delete and change-password requests go to their own endpoints.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.MDTintHelper
import com.afollestad.materialdialogs.internal.ThemeSingleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.cUrlString
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.OnClickListener

import java.util.Date

import kotlinx.android.synthetic.main.activity_sub_list.*

import org.jetbrains.anko.withAlpha
import org.json.JSONArray
import org.json.JSONObject

import toan.android.floatingactionmenu.FloatingActionsMenu

import elvovik.manage.pms2.adapter.SubPageAdapter
import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.EndlessRecyclerViewScrollListener
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.customview.SettingDialog
import elvovik.manage.pms2.extension.toDate
import elvovik.manage.pms2.itemSlide.ItemTouchHelperCallback
import elvovik.manage.pms2.model.ListStructure
import elvovik.manage.pms2.model.MenuBase
import elvovik.manage.pms2.utils.AppUtil

class SubPageList : BaseActivity() {

    /**
     * Built in onCreate over subPagelist; the click and swipe listeners read rows back from it by
     * adapter position.
     */
    lateinit var adapter: SubPageAdapter
    /**
     * Set in initializeAction from the user's create permission for pageID; when false the add
     * button is removed from the floating menu.
     */
    var canAdd: Boolean = false
    /**
     * Set in initializeAction; only when true are the swipe-delete listener and the
     * ItemTouchHelper attached.
     */
    var canDelete: Boolean = false
    /**
     * Set each time the change-password dialog is built; the positive action reads its text as the
     * new password sent to the server.
     */
    var confirmField: EditText? = null
    var currentPassField: EditText? = null
    /**
     * Becomes true only when a filter result arrives in onActivityResult; every menu button, the
     * menu collapse and closing search set it back to false.
     */
    var filtered: Boolean = false
    lateinit var itemTouchHelper: ItemTouchHelper
    var newData: Boolean = false
    var newPassField: EditText? = null
    /**
     * Row offset sent as "ipage". Each load-more adds 20, so the third block is requested with 40;
     * 0 marks the first block and makes loadSubpage replace the list instead of appending.
     */
    var pageNumber: Int = 0
    /**
     * Toggled by the scroll button; true means the list was last sent to its end and the next
     * press returns to the top.
     */
    var scrollDown: Boolean = false
    var selectedMenu: MenuBase?= null
    var settingPreference: SharedPreferences? = null
    private val user: User = User.instance

    /**
     * The child page id when one is set in User, otherwise the master page id; recomputed in
     * onResume and onBackPressed because User can change while this screen is paused.
     */
    var pageID: String = ""
    /**
     * The same list object the adapter received, so loads, search restore and delete all change it
     * in place; getSubPageFilterList returns it directly when no filter is set.
     */
    var subPagelist: ArrayList<LinkedHashMap<String, String>> = ArrayList()
    /**
     * Appended to the cache key and sent as "sub_company" when not empty; admins take it only from
     * a filter choice, other users from their stored preference.
     */
    var subCompanyId: String = ""
    /**
     * Placeholder until onCreate creates the vertical manager that the RecyclerView and the
     * endless-scroll listener both use.
     */
    var layoutManager:LinearLayoutManager = LinearLayoutManager(null,LinearLayoutManager.HORIZONTAL,false)
    /**
     * Request code passed with the filter screen; onActivityResult only reads a filter map for
     * results tagged with it.
     */
    val REQUEST_FILTER = 99
    /**
     * Filter key to condition text, filled from the filter screen; each entry is also posted as an
     * extra parameter of the list request.
     */
    var filterMap: HashMap<String, String> = HashMap<String, String>()
    var filterSubCompany: String = ""
    var appPath:String=""
    var tid:String=""
    /**
     * Built as pageID-compId-email-language and, when a sub company is chosen, "-subCompanyId";
     * page P, company C, login L, language E and sub company S give "P-C-L-E-S".
     */
    var subPageCacheKey:String=""
    /**
     * Remaining automatic retries of a failed list request; onResume sets it to 3 and all loads
     * share the budget until the next resume.
     */
    var retry: Int = 5
    /**
     * Suffixes joined with "-" to presentCacheKey to form the preference keys for the fk column
     * and value; fkAppendMap is only set when both are non-empty.
     */
    var fkColumnKey: String	 = ""
    var fkValueKey: String = ""




    /**
     * Settings-dialog buttons: logout or open the change-password dialog; the dialog is dismissed
     * after any click, including ids handled by neither branch.
     */
    var clickListener = object : OnClickListener {
        override fun onClick(plus: DialogPlus, view: View) {
            when (view.id) {
                R.id.btnLogout -> {
                    logout()
                }
                R.id.btnChangePassword -> openChangePasswordDialog()
            }
            plus.dismiss()
        }

    }
    /**
     * The position goes along with the row so a successful delete can remove that exact row and a
     * failed one can hand it back to the adapter.
     */
    private val onItemSwipeDeleteListener = object : SubPageAdapter.OnItemSwipeDeleteListener {
        // Fired by the adapter after a row is swiped; delete only starts from here, so nothing is
        // sent when swiping is not attached.
        override fun onItemSwipeDelete(position: Int) {
            Log.d("click tag", position.toString())
            val selectedHashMap = adapter.getHashMapByPosition(position)
            deleteSubPageData(selectedHashMap,position)

        }
    }
    /**
     * Opens the tapped row in DetailviewActivity for editing, along with the child page ids and
     * the row's transaction id.
     */
    private val onItemClickListener = object : SubPageAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            Log.d("click tag", position.toString())
            val selectedHashMap = adapter.getHashMapByPosition(position)
            filtered=false
            val structlist = user.structList
            // Child pages are structures whose master_page_id is this page; distinctBy keeps the
            // first structure for each page_id, so each child page id appears once in subdetail.
            val filterListByMasterPageId = structlist.filter {
                it.master_page_id == pageID
            }.distinctBy {
                it.page_id
            }
            Log.d("subPageID tag",filterListByMasterPageId.toString())
           val subdetail = filterListByMasterPageId.mapTo(ArrayList()) {
                it.page_id

           }
            var tableNameKey=""
            // The key looked up in the row is "<tablename>.<transIDKey>"; a table T and key K give
            // "T.K". If the page is not in pageList the key stays empty.
            user.pageList.filter {
                it.page_id==pageID
            }.firstOrNull()?.let {
                tableNameKey = "${it.tablename}.${user.transIDKey}"
                println("tableNameKey :$tableNameKey")
            }


            var id = ""
            // When no column carries that exact key, id stays empty and the detail screen is
            // opened with an empty tID.
            selectedHashMap.entries.filter {
                it.key==tableNameKey
            }.firstOrNull().let {
                if (it != null) {
                    id = it.value
                }
            }

            Log.d("subPage selected id ",id)


            // fromSubMenu is passed through so the detail screen receives the same value this
            // screen was started with.
            startActivity(Intent(this@SubPageList,DetailviewActivity::class.java)
                    .putExtra("form","edit")
                    .putExtra("fromSubMenu",intent.getStringExtra("fromSubMenu"))
                    .putExtra("selectedMap",selectedHashMap)
                    .putExtra("tID",id)
                    .putExtra("subdetail",subdetail))
        }

    }


    /**
     * Sets up the list, search box, refresh and paging listeners, then decides the sub company;
     * the first data load waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_list)
        pageNumber = 0
        appPath = this.applicationContext.filesDir.absolutePath

        adapter = SubPageAdapter(this, subPagelist, user.selectedListStructure ,user.subCompanyList)
        subpage_list.adapter = adapter
        adapter.setOnItemClickListener(onItemClickListener)
        println("can delete - $canDelete")
        // Clearing the shared list after the adapter is attached means the adapter starts with no
        // rows until the first load.
        subPagelist.clear()
        println("size = ${subPagelist.size}")
        lblCompany.text = if (user.companyName.isNotEmpty()) user.companyName else getString(R.string.company_name)
        // The SearchView's inner text field is found by its platform id so its text and hint can
        // be drawn white on the header.
        var search_src_text = searchView.context.resources.getIdentifier("android:id/search_src_text", null, null)
        val txtSearch = searchView.findViewById<View>(search_src_text) as TextView
        txtSearch.setTextColor(Color.WHITE)
        txtSearch.setHintTextColor(Color.WHITE.withAlpha(50))
        searchView.visibility = View.GONE
        // Focus gain shows the keyboard. Losing focus while the box is visible ends the search:
        // the query is cleared, the unfiltered rows are read back from the cache under
        // presentCacheKey, and the company label returns.
        searchView.setOnQueryTextFocusChangeListener { view, isFocused ->
            if (isFocused) {
                Log.d("search", "expanded")
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(this.currentFocus, 0)
            } else {
                Log.d("search", "not expaned")

                if (searchView.visibility == View.VISIBLE) {
                    searchView.setQuery("", true)
                    filtered = false

                    with(PreferenceManager.getDefaultSharedPreferences(applicationContext)) {
                        // An empty cache entry means there is nothing to restore, so the list
                        // keeps whatever the search left in it.
                        val cacheData = getString(user.presentCacheKey, "")
                        if (cacheData.isNotEmpty()) {

                            // Refilled in place: the adapter holds this list.
                            subPagelist.clear()
                            subPagelist.addAll(Gson().fromJson<ArrayList<LinkedHashMap<String, String>>>(cacheData, object : TypeToken<ArrayList<LinkedHashMap<String, String>>>() {}.type))
                            setList(subPagelist)
                        }
                    }
                    searchView.visibility = View.GONE
                    lblCompany.visibility = View.VISIBLE
                }

            }
        }


        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                Log.d("search keyword", newText)
                adapter.filter.filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.filter.filter(query)
                val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.windowToken, 0)
                return false
            }
        })

        // Pull-to-refresh reloads from offset 0; the menu stays hidden until setList shows it
        // again.
        swipeContainer.setOnRefreshListener {
            btnMenu.visibility = View.GONE
            pageNumber=0
            getSubPage(subCompanyId)
        }

        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Set the layout manager on the recycler view
        subpage_list.layoutManager = layoutManager

        // Called when scrolling nears the end; the offset advances by one block of 20 before the
        // request, so loadSubpage appends the new rows.
        subpage_list.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                println("load more")
                pageNumber += 20
                getSubPage(subCompanyId)
            }
        })

        // pageID must be set before initializeAction, which reads it for permissions and the
        // child-page check.
        pageID = if (user.childpageID.isNotEmpty()) user.childpageID else user.masterpageID
        initializeAction()

        // Admins start without a sub company unless a filter chose one; other users are always
        // bound to their preference's sub company.
        if (user.isAdmin(pageID)){
            subCompanyId=""
            user.subCompanyId=""
            if (!filterSubCompany.isNullOrEmpty()){
                subCompanyId=filterSubCompany
                user.subCompanyId=filterSubCompany
            }
        }else{

            subCompanyId=user.preference.sub_company_id
            user.subCompanyId=user.preference.sub_company_id
        }

    }

    /**
     * Clears the page-specific state kept in User so a later screen does not pick up this page's
     * preview structure or cache keys.
     */
    override fun onDestroy() {
        user.previewStructList.clear()
        user.previewStructList= arrayListOf()
        user.presentCacheKey=""
        user.presentCacheVersionKey=""
        user.currentPageID=""
        super.onDestroy()
    }

    /**
     * Prints the adapter's current rows, then asks the server for the list; it reaches the same
     * getSubPage call used by the other load paths.
     */
    private fun getVersion(){
        println("filter = $filtered")
        println(adapter.subList.size)
        for (map in adapter.subList){
            println(map)
        }

        getSubPage(subCompanyId)

    }

    /** initialize floatingAction button and list*/
    private fun initializeAction() {

        // The floating menu's icon shows a close sign while open and the list sign while closed;
        // collapsing also clears the filtered flag.
        var floatingListener = object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
            override fun onMenuExpanded() {
                btnMenu.setIcon(getDrawable(R.drawable.close_small))

            }

            override fun onMenuCollapsed() {
                Log.e("click", "add")
                filtered =false
                btnMenu.setIcon(getDrawable(R.drawable.ic_list))

            }
        }
        btnMenu.visibility = View.VISIBLE
        btnMenu.setIcon(getDrawable(R.drawable.ic_list))
        btnMenu.setOnFloatingActionsMenuUpdateListener(floatingListener)

        // Search opens only when there are rows to search; it hides the company label and focuses
        // the box, which triggers the focus handler that shows the keyboard.
        btnSearch.setOnClickListener {
            Log.e("click", "search")
            if (subPagelist.isNotEmpty()) {
                filtered=false
                btnMenu.collapse()
                lblCompany.visibility = View.GONE
                searchView.visibility = View.VISIBLE
                searchView.setIconifiedByDefault(false)
                searchView.requestFocus()
            }

        }


        // Clears any search text, then opens the filter screen, telling it whether a filter is
        // already set; the result arrives in onActivityResult with REQUEST_FILTER.
        btnFilter.setOnClickListener {
            Log.e("click", "filter")
            filtered=false
            searchView.setQuery("", false)
            searchView.isIconified = false
            btnMenu.collapse()

            println("filtermap = ${!filterMap.isEmpty()}")
            startActivityForResult(Intent(this, FilterActivity::class.java)
                    .putExtra("form", "filter")
                    .putExtra("filtermap",!filterMap.isEmpty()), REQUEST_FILTER)

        }
        // Starts the create screen with an empty tID and an empty row map, which is what the form
        // treats as adding a new record.
        btnAdd.setOnClickListener {

            Log.e("click", "add")
            filtered=false
            btnMenu.collapse()
            println("toCreate = ${intent.getStringExtra("fromSubMenu")}")
            startActivity(Intent(this, CreateActivity::class.java)
                    .putExtra("fromSubMenu", intent.getStringExtra("fromSubMenu"))
                    .putExtra("form", "add")
                    .putExtra("tID", "")
                    .putExtra("selectedMap", HashMap<String, String>()))


        }
        btnScroll.setIcon(R.drawable.icon_down)
        // Alternates between jumping to the last row and back to the first; the icon always shows
        // the direction of the next press.
        btnScroll.setOnClickListener {

            Log.e("click", "scroll")
            filtered = false
            scrollDown = !scrollDown

            if (scrollDown) {
                btnScroll.setIcon(R.drawable.icon_up)
                subpage_list.layoutManager?.scrollToPosition(adapter.itemCount - 1)

            } else {
                btnScroll.setIcon(R.drawable.icon_down)
                subpage_list.layoutManager?.scrollToPosition(0)
            }

        }

        // Permission checks and delete wiring only run when a page id is known; with an empty
        // pageID all buttons keep their defaults.
        if (pageID.isNotEmpty()) {

            canAdd = user.canCreateItemOfPage(pageID)
            if (!canAdd) {
                btnMenu.removeButton(btnAdd)
            }
            canDelete = user.canDeleteItemOfPage(pageID)
            if (canDelete) {
                adapter.setOnItemSwipeDeleteListener(onItemSwipeDeleteListener)

            }


            // The helper links swipe gestures to the adapter through ItemTouchHelperCallback; it
            // is only created when delete is allowed, so itemTouchHelper stays uninitialized
            // otherwise.
            if (canDelete) {
                // set up ItemTouchHelper
                val callback = ItemTouchHelperCallback(adapter, this)
                itemTouchHelper = ItemTouchHelper(callback)
                itemTouchHelper.attachToRecyclerView(null)
            }



            /** only enable delete function when permission to delete is true*/
            if (canDelete) itemTouchHelper.attachToRecyclerView(subpage_list)
            /** hide filter and search on child pages*/

            if (user.childpageID.isNotEmpty()){
                // Child pages show only the rows under a parent record, so filter and search are
                // hidden there.
                btnFilter.visibility = View.GONE
                btnSearch.visibility = View.GONE
            }else{
                btnFilter.visibility = View.VISIBLE
                btnSearch.visibility = View.VISIBLE
            }
        }


    }


    /**
     * Back first closes an open search and stays on the screen; otherwise it clears child-page
     * state, restores the master page's list structure and leaves.
     */
    override fun onBackPressed() {
        Log.d("back button ", "go close")

        if (btnMenu.isExpanded)
            btnMenu.collapse()
        pbProcessingX.visibility = View.VISIBLE
        pbProcessingX.isIndeterminate = true
        pbProcessingX.animate()
        if (searchView.visibility == View.VISIBLE) {
            println("no")
            Log.d("searchView ", "shrink")
            searchView.setQuery("", true)
            filtered = false
            searchView.visibility = View.GONE
            lblCompany.visibility = View.VISIBLE
            pbProcessingX.visibility = View.GONE
        } else {
            Log.d("subpage ", "exit  ")
            /** clear nested fk data*/
            user.fkSearchMap.clear()
            user.childpageID = ""
            user.subdetailTitle = ""
            pbProcessingX.visibility = View.VISIBLE
            pbProcessingX.isIndeterminate = true
            pbProcessingX.animate()
            // childpageID was just cleared, so this always resolves to the master page id.
            pageID = if (user.childpageID.isNotEmpty()) user.childpageID else user.masterpageID
            val listStruct = user.structList.filter {
                it.page_id == pageID
            }.sortedWith(compareBy { it.seq.toInt() })

            user.selectedListStructure = ArrayList(listStruct)
            println("tid = ${intent.getStringExtra("fromSubMenu")}")
            // Screens opened from a sub menu go back to SubMenuPage, started without animation
            // after this one finishes.
            if (intent.getStringExtra("fromSubMenu") == "Y") {
                var intent = Intent(applicationContext, SubMenuPage::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                finish()
                startActivity(intent)
            }
            super.onBackPressed()
        }
    }


    /**
     * After a successful logout a toast confirms it and the login screen is started as the start
     * of a new task.
     */
    override fun handleLogoutSuccess() {
        super.handleLogoutSuccess()
        val toast = Toast.makeText(this@SubPageList, R.string.logout, Toast.LENGTH_SHORT)
        toast.show()
        toast.show()
        println("success")
        val toast2 = Toast.makeText(this@SubPageList, R.string.logout, Toast.LENGTH_SHORT)
        toast2.show()
        toast2.show()
        // CLEAR_TASK with NEW_TASK leaves Login as the only screen in the task after logout.
        startActivity(Intent(this, Login::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    override fun handleLogoutFailed() {
        super.handleLogoutFailed()

    }

    /**
     * Builds the change-password dialog. The next button is only enabled while all three fields
     * are non-blank after trimming and the new and confirm values match; pressing it sends the
     * current and confirm values to changePassword.
     */
    fun openChangePasswordDialog() {
        val dialog = MaterialDialog.Builder(this)
                .title(R.string.change_password)
                .customView(R.layout.dialog_changepassword, true)
                .positiveText(R.string.next)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which ->
                    val pwd = currentPassField!!.text.toString().trim()
                    // The confirm value is sent as the new password; the enable rule guarantees it
                    // equals the new-password field after trimming.
                    val newPwd = confirmField!!.text.toString().trim()
                    changePassword(pwd, newPwd)
                }
                .build()

        val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
        // The hidden editText only supplies the typeface copied to the three password fields.
        val editText = dialog.customView!!.findViewById<View>(R.id.editText) as EditText
        currentPassField = dialog.customView!!.findViewById<View>(R.id.currentPassField) as EditText?
        currentPassField!!.typeface = editText.typeface
        // Each watcher re-checks all three fields, reading its own field through s and the others
        // through the properties; the properties are all assigned before the dialog is shown, so
        // the !! reads happen after assignment.
        currentPassField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Trimming drops characters up to space on both ends, so current "a", new " x "
                // and confirm "x" enable the button, while new "x" with confirm "y" does not.
                positiveAction.isEnabled = s.toString().trim { it <= ' ' }.isNotEmpty() && newPassField!!.text.toString().trim { it <= ' ' }.isNotEmpty() && confirmField!!.text.toString().trim { it <= ' ' }.isNotEmpty() && newPassField!!.text.toString().trim { it <= ' ' } == confirmField!!.text.toString().trim { it <= ' ' }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        newPassField = dialog.customView!!.findViewById<View>(R.id.newPassField) as EditText?
        newPassField!!.typeface = editText.typeface
        newPassField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                positiveAction.isEnabled = s.toString().trim { it <= ' ' }.isNotEmpty() && currentPassField!!.text.toString().trim { it <= ' ' }.isNotEmpty() && confirmField!!.text.toString().trim { it <= ' ' }.isNotEmpty() && confirmField!!.text.toString().trim { it <= ' ' } == s.toString().trim { it <= ' ' }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })
        confirmField = dialog.customView!!.findViewById<View>(R.id.confirmField) as EditText?
        confirmField!!.typeface = editText.typeface
        confirmField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                positiveAction.isEnabled = s.toString().trim { it <= ' ' }.isNotEmpty() && currentPassField!!.text.toString().trim { it <= ' ' }.isNotEmpty() && newPassField!!.text.toString().trim { it <= ' ' }.isNotEmpty() && newPassField!!.text.toString().trim { it <= ' ' } == s.toString().trim { it <= ' ' }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        (dialog.customView!!.findViewById<View>(R.id.showPassword) as CheckBox).setOnCheckedChangeListener { _, b ->
            println("chg checked : $b")
            // Checked shows plain text with no transformation; unchecked restores the password
            // input type and the dot transformation on all three fields.
            currentPassField!!.inputType = if (b) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            currentPassField!!.transformationMethod = if (b)
                null
            else
                PasswordTransformationMethod.getInstance()
            newPassField!!.inputType = if (b) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            newPassField!!.transformationMethod = if (b)
                null
            else
                PasswordTransformationMethod.getInstance()
            confirmField!!.inputType = if (b) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            confirmField!!.transformationMethod = if (b)
                null
            else
                PasswordTransformationMethod.getInstance()
        }




        // When the theme singleton has no widget color (0), the app's colorPrimaryDark tints the
        // fields instead.
        val widgetColor = ThemeSingleton.get().widgetColor
        MDTintHelper.setTint(currentPassField!!,
                if (widgetColor == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else widgetColor)
        MDTintHelper.setTint(newPassField!!,
                if (widgetColor == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else widgetColor)
        MDTintHelper.setTint(confirmField!!,
                if (widgetColor == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else widgetColor)

        // Starts disabled because all fields are empty when the dialog opens.
        positiveAction.isEnabled = false
        dialog.show()
    }


    /**
     * Takes the second word of the first quoted class attribute and turns dashes into underscores:
     * "<i class='fa fa-list'></i>" gives "fa-list", then "fa_list". Input without a quote or
     * without a second word throws IndexOutOfBoundsException.
     */
    fun getAwesoneIcon(menuIcon: String): String {

        val iconName = menuIcon.split("'")[1].split(" ")[1].replace("-", "_")
        Log.d("icon ", iconName)
        return iconName.getStringResourceByName()
    }

    /**
     * Resolves the name as a string resource of this app and returns its text, used as the icon
     * glyph for the header.
     */
    private fun String.getStringResourceByName(): String {
        val packageName = packageName
        var resId = resources.getIdentifier(this, "string", packageName)
        // A class of just "fa-" turns into "fa_", and an unknown name makes getIdentifier return
        // 0; both fall back to the fa_list icon.
        if (this == "fa_" || resId == 0) {
            resId = resources.getIdentifier("fa_list", "string", packageName)
        }
        return getString(resId)
    }


    /**
     * A filter result resets paging, stores the map and sub company, and relies on onResume, which
     * runs after this, to reload with them. The request-100 branch is the restarted copy from
     * deleteSubPageData returning 200; this copy then also returns 200 and closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_FILTER) {
                pageNumber=0
                // A filter result without data throws here because of the non-null assertion.
                filterMap = data!!.getSerializableExtra("filterHashMap") as HashMap<String, String>
                filtered = true
                Log.d("filtered ",filtered.toString())
                Log.d("filtered Map  ",filterMap.toString())
                var subcom = data.getStringExtra("subcom")
                println("filtered subcom  $subcom")
                // The chosen sub company is kept in three places: filterSubCompany, the field used
                // for cache keys and requests, and User for other screens.
                filterSubCompany = subcom
                subCompanyId = subcom
                user.subCompanyId= subcom

            }
        }else if (requestCode == 100 && resultCode == 200){
            this.setResult(200)
            this@SubPageList.finish()
        }
    }

    /**
     * Every resume rebuilds the page's cache keys and menu keys in User, redraws the header from
     * the page and sub-menu data, resets the retry budget and reloads the first block.
     */
    override fun onResume() {
        super.onResume()
        Log.d("sub page ","onResume")
        pbProcessingX.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        pageID = if (user.childpageID.isNotEmpty()) user.childpageID else user.masterpageID
        // subCompanyId is already set by onCreate or a filter result, so the key includes the sub
        // company chosen for this load.
        subPageCacheKey = "$pageID-${user.compId}-${user.email}-${LocaleHelper.getLang(this)}"
        if (subCompanyId.isNotEmpty()) {
            subPageCacheKey += "-$subCompanyId"
        }


        user.presentCacheKey=subPageCacheKey
        user.presentCacheVersionKey="${subPageCacheKey}_update_version"

        println("cache key  : ${user.presentCacheKey}")


        // The menu key adds the user's update_version, so a new version reads a different menu
        // cache entry.
        user.menuVersionKey="${user.compId}-${user.email}-${user.update_version}-${LocaleHelper.getLang(this)}"
        user.menuCacheKey = "${user.menuVersionKey}_menu"
        println("subPage menu cache key:${user.menuCacheKey}")
        user.getMenuFromCache(this)
        println("user.selectSubMenuBase :${user.selectSubMenuBase}")
        var title = ""
        user.pageList.filter {
            it.page_id == pageID
        }.firstOrNull().let {
            if (it != null) {
                title = it.description
            }
        }

        // The header shows the page description from pageList; the sub-menu or subdetail title set
        // first is replaced by it when a sub menu is selected.
        println("user.selectSubMenuBase :${user.selectSubMenuBase}")
        user.selectSubMenuBase.let {
            if (it != null) {
                imageView.setIcon(getAwesoneIcon(it.sub_menu_icon))
                menu_name.text = if (user.subdetailTitle.isNotEmpty()) user.subdetailTitle else it.sub_menu_description
                menu_name.text = title
                count.visibility = View.GONE
                // The settings button appears only on the top-level list, not while a subdetail
                // title is set.
                btnSetting.visibility = if (user.subdetailTitle.isEmpty()) View.VISIBLE else View.GONE
                btnSetting.setOnClickListener {
                    println("hihi =${this.resources.getString(R.string.cancel)}")
                    println("${this.resources.configuration.locale}")
                    SettingDialog.getDialog(this, clickListener, R.layout.dialog_settings).show()
                }
            } else {
                // Without a selected sub menu the header uses the generic list icon and the
                // subdetail title.
                imageView.setIcon(getAwesoneIcon("<i class='fa fa-list'></i>"))
                menu_name.text = user.subdetailTitle
                count.visibility = View.GONE
                btnSetting.visibility = View.GONE

            }
        }
        user.attachOfServerLink=""

        // Each resume gives the list request 3 retries on failure.
        retry = 3

        // The same inputs give the same key here, so subPageCacheKey matches presentCacheKey set
        // above.
        pageID = if (user.childpageID.isNotEmpty()) user.childpageID else user.masterpageID
        subPageCacheKey = "$pageID-${user.compId}-${user.email}-${LocaleHelper.getLang(this)}"
        if (subCompanyId.isNotEmpty()) {
            subPageCacheKey += "-$subCompanyId"
        }
        // Each resume reloads from the first block, so blocks loaded before are not appended again.
        pageNumber = 0
        // A screen opened for a specific page id loads directly; otherwise getVersion runs, which
        // also ends in getSubPage.
        if (!intent.getStringExtra(user.localPageID).isNullOrEmpty()){
            println("not going get verision")
            getSubPage(subCompanyId)

        }else{
            println("go get Version")
            getVersion()
        }


    }





    /**
     * Returns the rows that satisfy every filter. Each pair of row column and filter key, where
     * the column name contains the filter key and the condition holds, adds one; the row is added
     * once, at the moment the count equals the number of filter keys.
     */
    private fun getSubPageFilterList(): MutableList<LinkedHashMap<String, String>> {

        val list = mutableListOf<LinkedHashMap<String, String>>()

        println("filtermap = ${filterMap.toString()}")
        Log.d("filtermap", filterMap.toString())
        val numberFilter = filterMap.keys.size
        if (filterMap.isEmpty()) {
            // With no filter the shared list itself is returned, not a copy.
            return subPagelist
        } else {
            for (listItem in subPagelist) {
                println("subpage element =$listItem")
                var matchFilterCount = 0
                for ((key, value) in listItem) {
                    for ((fkey, fvalue) in filterMap) {
                        if (key.contains(fkey)) {
                            // Filter keys containing "DATE" compare dates parsed as yyyy-MM-dd;
                            // values that fail isValidDate never count for that column.
                            if (fkey.contains("DATE")) {
                                if(user.isValidDate(value)){
                                    val subPageDate: Date = value.toDate("yyyy-MM-dd")
                                    var conditionDate = fvalue.trim()
                                    println("subPageDate :$subPageDate")
                                    println("conditionDate :$conditionDate")
                                    // ">D" matches rows dated on or before D, since the check is
                                    // before-or-equal.
                                    if (conditionDate.contains(">")) {
                                        var replacedDate = conditionDate.replace(">", "")
                                        val filterDate = replacedDate.toDate("yyyy-MM-dd")
                                        val condition = subPageDate.before(filterDate) || subPageDate == filterDate

                                        if (condition) {
                                            matchFilterCount++
                                            if (matchFilterCount == numberFilter) {
                                                list.add(listItem)
                                            }

                                        }
                                    }else if (conditionDate.contains("*")){
                                        // "A*B" is an inclusive range: the row date must be on or
                                        // after A and on or before B.
                                        var fromDateString = conditionDate.split("*")[0]
                                        var toDateString = conditionDate.split("*")[1]
                                        var fromDate = fromDateString.toDate("yyyy-MM-dd")
                                        var toDate = toDateString.toDate("yyyy-MM-dd")
                                        println("from date =$fromDate")
                                        println("to date =$toDate")
                                        val condition = (subPageDate.after(fromDate) || subPageDate == fromDate) && (subPageDate.before(toDate) || subPageDate == toDate)

                                        if (condition) {
                                            matchFilterCount++
                                            if (matchFilterCount == numberFilter) {
                                                list.add(listItem)
                                            }
                                        }
                                    }else{
                                        // Any other condition text must parse as one date and
                                        // matches only that exact day.
                                        val filterDate = conditionDate.toDate("yyyy-MM-dd")
                                        println("filterDate :$filterDate")
                                        val condition = subPageDate == filterDate
                                        if (condition) {
                                            matchFilterCount++
                                            if (matchFilterCount == numberFilter) {
                                                list.add(listItem)
                                            }
                                        }
                                    }
                                }



                            } else if (value.contains(fvalue, true)) {
                                // Non-date filters match when the row value contains the filter
                                // text ignoring case; filter "ab" on column "T.NAME" with value
                                // "xAbc" counts when the filter key is "NAME".
                                matchFilterCount++
                                if (matchFilterCount == numberFilter) {
                                    list.add(listItem)
                                }
                            }
                        }
                    }
                }

            }
        }

        return list
    }

    /**
     * The adapter already holds subPagelist, so result is only checked for size; an empty list
     * shows a no-data toast and stops the refresh spinner.
     */
    private fun setList(result: List<LinkedHashMap<String, String>>) {
        btnMenu.visibility = View.VISIBLE
        if (result.size == 0) {
            val toast = Toast.makeText(this, resources.getString(R.string.no_data), Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            swipeContainer.isRefreshing = false
            pbProcessingX.visibility = View.GONE
        }
        adapter.notifyDataSetChanged()
        pbProcessingX.visibility = View.GONE
        // Runs after every list load, so a record requested through the intent opens once the rows
        // are in place.
        jumpToViewDetail()
    }

    /**
     * When the intent carries a transaction id, finds the row whose transaction-id column holds
     * it, fetches the preview structure for the intent's page, and opens that record read-only in
     * DetailviewActivity.
     */
    private fun jumpToViewDetail() {
        if (!intent.getStringExtra(user.localTID).isNullOrEmpty()){
            // This local pageID comes from the intent; inside the response lambda this.pageID is
            // the activity's own page id, used to find child pages.
            val pageID = intent.getStringExtra(user.localPageID)
            val localTid = intent.getStringExtra(user.localTID)
            // The record opens once; later loads of this list leave the user on it.
            intent.removeExtra(user.localTID)
            val localTableName = intent.getStringExtra(user.localTableName)
            // If no row holds the id, the detail screen receives an empty map; when several rows
            // match, the last one is kept.
            var fkSearchMap = LinkedHashMap< String, String>()
            subPagelist.forEach{
                it.forEach{ entry->
                    val key = entry.key
                    val isTransID = key.contains(user.transIDKey)
                    val existTid = entry.value==localTid
                    if (isTransID && existTid){
                        fkSearchMap = it

                    }
                }
            }



             var json= org.json.JSONObject()
                json.put("page_id", pageID)
                    json.put("company_id", user.compId)
                    json.put("login_name", user.email)



            println("json pending :${json.toString()}")
            // Set on the shared FuelManager instance, so these headers also apply to later
            // requests made through Fuel.
            FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")


            val callApi = resources.getString(R.string.api) + "GetDirectPreview"


            Fuel.post(callApi).body(json.toString()).responseJson { req, _, result ->
                Log.d("api request", req.cUrlString())
                Log.d("api url", callApi)
                when (result) {
                    is Result.Success -> {
                        var jsonObject = result.value.obj()

                        Log.d("api success", jsonObject.toString())
                        // The response is passed through AppUtil.decode before list_structure is
                        // read; a missing key or non-array value throws inside this callback.
                        val encodeJson = AppUtil.decode(jsonObject.toString())

                        val listStructure = JSONObject(encodeJson).get("list_structure") as JSONArray

                        Log.d("api jsonObject at ","$listStructure")
                        val listStructureList : java.util.ArrayList<ListStructure> = Gson().fromJson<java.util.ArrayList<ListStructure>>(listStructure.toString(), object : TypeToken<java.util.ArrayList<ListStructure>>() {}.type)
                        // The preview structure is kept in User for the detail screen and cleared
                        // again in onDestroy.
                        user.previewStructList=listStructureList

                        val structlist = user.structList
                        val filterListByMasterPageId = structlist.filter {
                            it.master_page_id == this.pageID
                        }
                        // Only child pages of this page whose table name equals the intent's table
                        // name, ignoring case, are passed as subdetail.
                        val filterListByTableName = filterListByMasterPageId.filter {
                            it.tablename.toUpperCase()==localTableName!!.toUpperCase()
                        }.distinctBy {
                            it.page_id
                        }
                        Log.d("subPageID tag",filterListByTableName.toString())
                        val subdetail = filterListByTableName.mapTo(ArrayList()) {
                            it.page_id

                        }

                        // CLEAR_TOP removes activities above an existing DetailviewActivity;
                        // previewOnly opens the record without editing.
                        startActivity(Intent(this, DetailviewActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("form", "edit")
                                .putExtra("previewOnly",true)
                                .putExtra("tID", localTid)
                                .putExtra("subdetail", subdetail)
                                .putExtra("selectedMap", fkSearchMap))


                    }
                    is Result.Failure -> {
                        val ex = result.error
                        Log.e("api error", ex.toString())
                        Log.e("api error", ex.localizedMessage)
                        // Only status 500, 503 and 511 show the unreachable toast; other failures
                        // are logged only.
                        if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                            val toast = Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        }
                    }
                }
            }



        }


    }

     /**
      * Asks the server to delete one row in DEL mode using the first column whose name contains
      * "TID". On "Y" it removes the row, blanks this page's cache entries and restarts the screen;
      * otherwise the row position is handed back to the adapter through onResumeItem.
      */
     fun deleteSubPageData(selectedHashMap: LinkedHashMap<String, String>,position: Int) {

        pbProcessingX.visibility = View.VISIBLE
        pbProcessingX.isIndeterminate = true
        pbProcessingX.animate()
        val json = JSONObject()
        json.put("page_id", pageID)
        json.put("company_id", user.compId)
        json.put("login_name", user.email)
        json.put("language", LocaleHelper.getLang(this))
        json.put("sub_company_id", user.preference.sub_company_id)
        json.put("sub_company_desc", user.preference.sub_company_desc)
        json.put("security_cd", user.preference.security_cd)
        json.put("mode", "DEL")

        // send the first TID entry of the selected row
        selectedHashMap.entries.filter {
            // If no column contains "TID", the request carries no id and tid keeps its previous
            // value.
            it.key.contains("TID")
        }.firstOrNull()?.let {
            json.put(it.key, it.value)
            tid = it.value
        }

        println("json pending :${json.toString()}")
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        val callApi = resources.getString(R.string.api) + resources.getString(R.string.call_delete)
        Fuel.post(callApi).body(json.toString()).responseJson { req, _, result ->
            Log.d("api request", req.cUrlString())
            Log.d("api url", callApi)
            Log.d("api success", result.toString())

            when (result) {
                is Result.Success -> {
                    val json = result.value


                    // The result flag is read from the "DEL_Result" field of the response object.
                    if (json.obj() != null && json.obj().get("DEL" + "_Result") != null) {
                        val deleteResult = json.obj().get("DEL" + "_Result").toString()
                        Log.d("api delete", deleteResult)
                        pbProcessingX.visibility = View.GONE
                        if (deleteResult == "Y") {
                            val toast = Toast.makeText(this@SubPageList, R.string.delete_success, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                            // position must still point at the same row in subPagelist as when it
                            // was swiped, since the row is removed by index.
                            subPagelist.removeAt(position)
                            adapter.notifyItemRemoved(position)
                            // Rows after the removed one shift up, so they are rebound with their
                            // new positions.
                            adapter.notifyItemRangeChanged(position, adapter.itemCount - position)
                            with(PreferenceManager.getDefaultSharedPreferences(applicationContext)) {
                                // Blanking the list and version cache keeps the restarted screen
                                // and the search restore from showing the deleted row.
                                edit().putString(user.presentCacheKey, "").apply()
                                edit().putString(user.presentCacheKey, "").apply()
                                edit().putString(user.presentCacheVersionKey, "").apply()
                            }
                            this@SubPageList.finish();
                            this@SubPageList.overridePendingTransition(0, 0);
                            // The restarted copy uses request code 100, which the onActivityResult
                            // branch for result 200 expects.
                            this@SubPageList.startActivityForResult(Intent(this@SubPageList, this@SubPageList.javaClass).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),100);
                            this@SubPageList.overridePendingTransition(0, 0);

                        } else {
                            val toast = Toast.makeText(this@SubPageList, R.string.delete_failure, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                            adapter.onResumeItem(position)
                        }


                    }


                }
                is Result.Failure -> {
                    val ex = result.error
                    Log.e("api error", ex.toString())
                    Log.e("api error", ex.localizedMessage)
                    if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                        val toast = Toast.makeText(this@SubPageList, R.string.server_unreach, Toast.LENGTH_SHORT)
                        toast.show()
                        toast.show()
                    }
                    adapter.onResumeItem(position)


                }
            }
        }
    }

    /**
     * Posts the current and new password; change_status "S" shows success, any other value a
     * failure toast, and a response without that field shows nothing.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        val json = JSONObject()
        json.put("company_id", user.compId)
        json.put("login_name", user.email)
        json.put("current_password", currentPassword)
        json.put("new_password", newPassword)
        val callApi = resources.getString(R.string.api) + resources.getString(R.string.call_change_password)
        Fuel.post(callApi).body(json.toString()).responseJson { _, response, result ->
            Log.d("api url", callApi)


            Log.d("api success", result.toString())
            when (result) {
                is Result.Success -> {
                    val json = result.value

                    Log.d("api success", json.toString())
                    if (json.obj().has("change_status")) {
                        val changept = json.obj().get("change_status").toString()
                        Log.d("api success", json.obj().toString())
                        if (changept == "S") {
                            val toast = Toast.makeText(this@SubPageList, R.string.change_password_success, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()

                        } else {
                            val toast = Toast.makeText(this@SubPageList, R.string.change_password_fail, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        }
                    }


                }
                is Result.Failure -> {
                    val ex = result.error
                    Log.e("api error", ex.toString())
                    Log.e("api error", ex.localizedMessage)
                    // Only status 500, 503 and 511 get the unreachable toast; other failures are
                    // logged only.
                    if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                        val toast = Toast.makeText(this@SubPageList, R.string.server_unreach, Toast.LENGTH_SHORT)
                        toast.show()
                        toast.show()
                    }
                }
            }
        }
    }



    /**
     * Decodes return_list with AppUtil.decode and loads it into the shared list; a response
     * without return_list leaves the list and refresh spinner unchanged.
     */
    private fun loadSubpage(jsonRes: JSONObject) {

        jsonRes.has("update_version")
        if (jsonRes.has("return_list")) {
            swipeContainer.isRefreshing = false
            var returnList = jsonRes.get("return_list").toString()
            returnList = AppUtil.decode(returnList)!!

            // Offset 0 replaces the list; any later block, for example offset 20, is appended
            // after the rows already shown.
            if (pageNumber <= 0) {
                subPagelist.clear()
            }

            var list = Gson().fromJson<ArrayList<LinkedHashMap<String, String>>>(returnList, object : TypeToken<ArrayList<LinkedHashMap<String, String>>>() {}.type)
            for (listItem in list) {
                println("item = $listItem")
                subPagelist.add(listItem)
            }
            list.clear()

            setList(subPagelist)

        }


    }

    /**
     * Requests one block of rows as a form POST and routes the response: fk column and value are
     * saved first, then loadSubpage fills the list. Failures retry while the shared retry budget
     * lasts.
     */
    private fun getSubPage(subCompanyID: String) {

        pbProcessingX.visibility = View.VISIBLE
        pbProcessingX.animate()
        pbProcessingX.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        with(PreferenceManager.getDefaultSharedPreferences(applicationContext)) {
            // The last fk column and value saved for this page and sub company are restored into
            // User before the request, so they are set even if the response lacks them.
            user.fkColumn = getString("${user.presentCacheKey}-$fkColumnKey", "")
            user.fkValue = getString("${user.presentCacheKey}-$fkValueKey", "")

        }


        var postGetSubPageParameters = arrayListOf<Pair<String,String>>(Pair("company_id",user.compId),
                Pair("login_name",user.email)
                ,Pair("language",LocaleHelper.getLang(this)),
                Pair("ipage","$pageNumber"))

        // Every filter entry becomes a parameter with the same key, so the server receives the
        // filter alongside the local filtering.
        filterMap.forEach { key, value -> postGetSubPageParameters.add(Pair(key, value)) }
        // The check reads the field while the value comes from the parameter; every caller here
        // passes subCompanyId, so both agree.
        if (subCompanyId!=""){postGetSubPageParameters.add(Pair("sub_company",subCompanyID))}

        // An intent page id overrides pageID, so a screen opened for a specific page always asks
        // for that page.
        var getPageID = intent.getStringExtra(user.localPageID)
        postGetSubPageParameters.add(Pair("page_id",if (getPageID.isNullOrEmpty()) pageID else getPageID))
        if (user.fkSearchMap.isNotEmpty()){
            // Only the first entry of fkSearchMap is sent, as the table and value that narrow the
            // rows to a parent record.
            user.fkSearchMap.entries.firstOrNull()?.let {
                postGetSubPageParameters.add(Pair("tid_table",it.key))
                postGetSubPageParameters.add(Pair("tid_value",it.value))
            }
        }



        val callApi=resources.getString(R.string.api)+resources.getString(R.string.call_subpage)
        // The later timeoutRead call replaces the earlier one, so reads wait up to 500000 ms.
        Fuel.post(callApi,postGetSubPageParameters).timeoutRead(5000).timeoutRead(500000).responseString { request, response, result ->
            println("request"+ request)
            println("result"+ result)
            Log.d("subpage api request",request.toString())
            when (result) {
                is Result.Success -> {
                    try {
                        val jsonRes = JSONObject(result.value)
                        // An empty JSON object means no rows; the list is left as it was.
                        if (jsonRes.length() == 0) {
                            val toast = Toast.makeText(this@SubPageList, resources.getString(R.string.no_data), Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                            pbProcessingX.visibility = View.GONE
                        } else {
                            // fk_value is read with getString, so a response with fk_column but no
                            // fk_value throws and ends in the catch below.
                            if (jsonRes.has("fk_column") )
                            {
                                var fk_column = jsonRes.getString("fk_column").toString()
                                var fk_value = jsonRes.getString("fk_value").toString()
                                user.fkColumn =fk_column
                                user.fkValue =fk_value
                                // Both values are stored under keys derived from presentCacheKey,
                                // the same keys read back at the start of the next request.
                                with(PreferenceManager.getDefaultSharedPreferences(applicationContext)) {
                                    user.fkColumnCacheKey="${user.presentCacheKey}-$fkColumnKey"
                                    user.fkValueCacheKey="${user.presentCacheKey}-$fkValueKey"
                                    println("acquired base  ${user.presentCacheKey}")
                                    println("ser fk_column-Key${user.fkColumnCacheKey}")
                                    println("ser fk_value-Key${user.fkValueCacheKey}")
                                    edit().putString(user.fkColumnCacheKey,fk_column).apply()
                                    edit().putString(user.fkValueCacheKey,fk_value).apply()
                                    if (fkValueKey.isNotEmpty() && fkColumnKey.isNotEmpty()){
                                        user.fkAppendMap = hashMapOf<String, String>(fk_column to fk_value)
                                        println("acquired map ${user.fkAppendMap.toString()}")
                                    }


                                }
                            }

                            loadSubpage(jsonRes)
                        }
                    } catch (e: Exception) {
                        // Any parse or decode error stops the spinners; the list keeps its
                        // previous rows.
                        e.printStackTrace()
                        swipeContainer.isRefreshing = false
                        pbProcessingX.visibility = View.GONE
                    }
                }
                is Result.Failure -> {
                    val ex = result.error
                    Log.e("api error",ex.localizedMessage)
                    // retry until no attempts are left
                    if (retry==0){
                        // With no retries left, an error toast is shown, the parent-record search
                        // is cleared and the screen closes.
                        if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                            val toast = Toast.makeText(this@SubPageList, R.string.server_unreach, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        } else {
                            val toast = Toast.makeText(this@SubPageList, ex.localizedMessage, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        }
                        user.fkSearchMap.clear()
                        finish()
                    }else{
                        getSubPage(subCompanyID)
                        retry -= 1
                    }
                }

            }
        }

    }


}
