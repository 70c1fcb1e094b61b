/*
 * Holds one shared session object for the app, built once by the companion and reached through
 * User.instance. setAllFromJson fills the login fields and sets isLoggedIn. getMenuFromCache reads
 * a cached JSON payload and fills the menu, page, button, structure, read-only and dashboard
 * lists. canEditPage, canDeleteItemOfPage, canCreateItemOfPage, isAdmin and getPageProperty read
 * those lists, so they give false or null until a cache load has filled them. Before
 * getMenuFromCache runs, set compId, menuCacheKey, subMenuID, masterpageID and childpageID,
 * because it reads all of them.
 */
package elvovik.manage.pms2.backend

import android.app.Activity
import android.content.Context
import android.util.Log

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import java.nio.charset.Charset
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import elvovik.manage.pms2.R
import elvovik.manage.pms2.chart.model.DashboardProperty
import elvovik.manage.pms2.model.ComponentOption
import elvovik.manage.pms2.model.ComponentOptionList
import elvovik.manage.pms2.model.ComponentOptionMap
import elvovik.manage.pms2.model.EditChildStructure
import elvovik.manage.pms2.model.EditMasterStructure
import elvovik.manage.pms2.model.EditStructure
import elvovik.manage.pms2.model.ListStructure
import elvovik.manage.pms2.model.MenuBase
import elvovik.manage.pms2.model.MenuProperty
import elvovik.manage.pms2.model.PageButtonProperty
import elvovik.manage.pms2.model.PageProperty
import elvovik.manage.pms2.model.ReadOnlyProperty
import elvovik.manage.pms2.model.SearchStructure
import elvovik.manage.pms2.model.SubCompany
import elvovik.manage.pms2.model.SubMenuBase
import elvovik.manage.pms2.model.UserPreference

/**
 * The constructor is private, so the companion's instance is the only object the shown code
 * creates.
 */
class User private constructor() {
    companion object {
        /**
         * The init block adds one here on each construction, so the count is 1 once instance
         * exists.
         */
        var myInstancesCount = 0
        /**
         * The getter only returns a field that the companion's one-time static initialisation
         * already set, so the lock guards no construction.
         */
        @get:Synchronized
        val instance = User()
    }
    var firebaseToken:String = ""
    var userdesc: String = ""
    var mobile_panel_use_flag: String= ""
    var menushow: String=""
    var update_version: String=""
    var companydesc: String= ""
    var companyname: String=""
    var admin_flag: String = ""
    var sub_company_desc: String=""
    var email: String = ""
    /**
     * getMenuFromCache compares this, ignoring case, with each read-only entry's company_id, so
     * set it before loading the cache.
     */
    var compId: String = ""
    /**
     * getMenuFromCache uses childpageID as currentPageID when it is non-empty, and masterpageID
     * otherwise.
     */
    var masterpageID: String = ""
    var childpageID: String = ""
    var tID = ""
    var message: String=""
    /**
     * Only setAllFromJson sets this to true, and only after all eight keys have been read.
     */
    var isLoggedIn: Boolean = false

    /**
     * getMenuFromCache sets both of these, and the menuBase getter below depends on selectMenuBase
     * being non-null.
     */
    var selectMenuBase: MenuBase? = null
    var selectSubMenuBase: SubMenuBase? = null

    var testing = false
    /**
     * Both encodings are UTF-8, so the byte round trip in setAllFromJson leaves the text as it
     * was.
     */
    val server_encoding = "UTF-8"
    val app_encoding = "UTF-8"
    val createDateKey = "CREATE_DATE"
    val updateDateKey = "UPDATE_DATE"
    val createUserKey = "CREATE_USER"
    val updateUserKey = "UPDATE_USER"
    val fileKey = "FILE"
    val attachmentKey = "ATTACHMENT"
    val mAttachmentKey = "M_ATTACHMENT"
    var subCompanyId = ""
    val transIDKey = "TID"
    val loginKey: String = "login"
    var presentCacheKey: String = ""
    var presentCacheVersionKey: String = ""
    val localPageID: String = "notification_page_id"
    val localTID: String = "notification_tid"
    val localTableName: String = "notification_tableName"

    var version: String = ""
    var menuVersionKey: String = ""
    var menuCacheKey: String = ""
    var attachOfServerLink: String = ""
    var glorysky: String = "glorysky"
    var server: String = "http://files.server.example"

    /**
     * Returns true when at least one button entry has this page id, the user's
     * preference.security_cd and type "M". The delete check below uses "D" and the create check
     * uses "A". With an empty pageButtonList, all three return false.
     */
    fun canEditPage(thisPageID: String): Boolean {
        return (pageButtonList.filter {
            (it.page_id == thisPageID && it.securitykey == preference.security_cd && it.securitytype == "M")
        }.isNotEmpty())
    }

    fun canDeleteItemOfPage(thisPageID: String): Boolean {
        return (pageButtonList.filter {
            (it.page_id == thisPageID && it.securitykey == preference.security_cd && it.securitytype == "D")
        }.isNotEmpty())
    }

    fun canCreateItemOfPage(thisPageID: String): Boolean {
        return (pageButtonList.filter {
            (it.page_id == thisPageID && it.securitykey == preference.security_cd && it.securitytype == "A")
        }.isNotEmpty())
    }

    /**
     * JSONObject.get throws JSONException when a key is absent, so fields read before the missing
     * key stay changed and isLoggedIn stays as it was.
     */
    @Throws(JSONException::class)
    fun setAllFromJson(jsonObj: JSONObject) {
        // Encoding with server_encoding and decoding with app_encoding lets the two differ, and
        // the string is then parsed into a new JSONObject.
        val iso88591_byte = jsonObj.toString().toByteArray(Charset.forName(server_encoding))
        val utf8_object = String(iso88591_byte, Charset.forName(app_encoding))

        val json = JSONObject(utf8_object)

        // toString turns a JSON null into the text "null", not an empty string.
        userdesc = json.get("userdesc").toString()
        mobile_panel_use_flag  = json.get("mobile_panel_use_flag").toString()
        menushow  = json.get("menushow").toString()
        update_version  = json.get("update_version").toString()
        companydesc  = json.get("companydesc").toString()
        companyname  = json.get("companyname").toString()
        admin_flag  = json.get("admin_flag").toString()
        sub_company_desc  = json.get("sub_company_desc").toString()

        isLoggedIn = true
    }

    /**
     * True only when admin_flag is "Y" and the first page entry with this id has share_table "Y".
     * With no matching page, the comparison is null == "Y", which is false.
     */
    fun isAdmin(currentPageID: String): Boolean {
        //check table property has way of share
        val isAdminBool =  (admin_flag == "Y")
        // pb only feeds the debug log; ppt repeats the same filter to get the result.
        val pb =  pageList.filter {
            it.page_id == currentPageID
        }
        Log.d("page property  table ", "$pb")

        val ppt =  pageList.filter {
            it.page_id == currentPageID
        }.firstOrNull()?.share_table == "Y"

        val result = isAdminBool && ppt
        Log.d("column isAdmin ", "$result")
        return result
    }

    /**
     * The getter uses !!, so reading it before a menu is selected throws NullPointerException.
     */
    var menuBase: MenuBase
        get() = selectMenuBase!!
        set(mb) {
            selectMenuBase = mb
        }


    val companyIcon: String
        get() = companydesc
    val companyName: String
        get() = companyname

    var menuID = ""
    var currentPageID: String = ""
    var subdetailTitle: String = ""
    var defaultIcon: String = ""
    var selectedListStructure = ArrayList<ListStructure>()
    var menuBaseList: List<MenuBase> = listOf()
    var submenuBaseList: List<SubMenuBase> = listOf()
    var fkSearchMap: MutableMap<String, String> = mutableMapOf()
    var fkAppendMap: MutableMap<String, String> = mutableMapOf()

    var subCompanyList = ArrayList<SubCompany>()
    var preference: UserPreference = UserPreference()
    var listComponentMap: ArrayList<ComponentOptionMap> = ArrayList()
    var structList: MutableList<ListStructure> = mutableListOf()
    var previewStructList = ArrayList<ListStructure>()
    var structSearch: ArrayList<SearchStructure> = ArrayList()
    var structEdit: EditStructure = EditStructure()

    /**
     * These lists start empty and are replaced only by getMenuFromCache, when the matching JSON
     * section is present.
     */
    var pageButtonList: List<PageButtonProperty> = mutableListOf()
    var menuList: List<MenuProperty> = mutableListOf()
    var pageList: MutableList<PageProperty> = mutableListOf()

    var readOnlyList: MutableList<ReadOnlyProperty> = mutableListOf()
    var selectedreadOnlyList: List<ReadOnlyProperty> = mutableListOf()
    var dashboardList: List<DashboardProperty> = mutableListOf()
    /**
     * Maps the app's language codes to their display names.
     */
    val languageMap : HashMap<String, String> = hashMapOf("en" to "English", "zh" to "繁體中文", "za" to "简体中文")
    var subMenuID: String = ""
    var fkColumnCacheKey: String = ""
    var fkValueCacheKey: String = ""
    var fkColumn: String = ""
    var fkValue: String = ""

    /**
     * Returns the first page with a matching id, or null when none matches.
     */
    fun getPageProperty(pageID: String) : PageProperty? {
        return pageList.filter{
            it.page_id  == pageID
        }.firstOrNull()
    }

    //return true if the menu cache is found
    fun getMenuFromCache(actx: Activity ): Boolean {
        // Reads the string stored under menuCacheKey in the app's private preferences file named
        // after the package. A missing or empty string returns false. Each section present in the
        // JSON replaces its field, and an absent section leaves the previous value. Malformed JSON
        // throws JSONException from the JSONObject constructor.
        val pref = actx.getSharedPreferences(actx.packageName, Context.MODE_PRIVATE)

        println("user cache menuCacheKey :"+ menuCacheKey )
        // getString has a non-null default here, so the !! does not fail on a missing key.
        val json = pref.getString(menuCacheKey, "")!!
        if (json.isEmpty()) return false
        val jsonObj = JSONObject(json)
        val gson = Gson()

        if(jsonObj.has("menu_base")){
            val defaultList = jsonObj["menu_base"].toString()
            // Kotson's reified fromJson takes the target list type from menuBaseList.
            menuBaseList =   gson.fromJson(defaultList)
        }
        if(jsonObj.has("cmp_sub_company_list")) {
            val listCompanyMap = jsonObj["cmp_sub_company_list"] as JSONObject
            val array = listCompanyMap["sub_company"] as JSONArray
            val arrayList = ArrayList<SubCompany>()
            // Every key of an element overwrites the same key and value, so each SubCompany holds
            // only the last pair the iterator returns.
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val dataModel = SubCompany()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    dataModel.key = key
                    dataModel.value = obj[key].toString()
                }
                arrayList.add(dataModel)

            }
            // Puts an "All" entry with an empty value at index 0, so positions sit one higher than
            // in the cached array.
            arrayList.add(
                0,
                SubCompany(actx.getString(R.string.all), "")
            )
            subCompanyList = arrayList
        }
        // The shape is an object of objects of arrays. For example, {"T":{"c":[{"1":"One"}]}}
        // gives map T with list c and options [please_select → "", 1 → One]. As with
        // sub-companies, only the last pair of each option object is kept.
        if(jsonObj.has("list_component")) {
            val mapList =  ArrayList<ComponentOptionMap>()
            val componentBase = jsonObj["list_component"] as JSONObject
            val basekeys = componentBase.keys()
            while (basekeys.hasNext()) {
                val mapModel = ComponentOptionMap()
                val listcopt = ArrayList<ComponentOptionList>()
                val key = basekeys.next()
                val subBase = componentBase[key].toString()
                val responseobj = JSONObject(subBase)
                val listkeys = responseobj.keys()
                while (listkeys.hasNext()) {
                    val arraykey = listkeys.next()
                    val arrayString = responseobj[arraykey].toString()
                    val array = JSONArray(arrayString)
                    val copt = ComponentOptionList()
                    val cArrayList = ArrayList<ComponentOption>()

                    /* default content value */
                    //first option asks the user to select a value
                    var copMod = ComponentOption()
                    // This placeholder has an empty value, so a selection left at index 0 yields
                    // "".
                    copMod.key = actx.getResources().getString(R.string.please_select)
                    copMod.value = ""
                    cArrayList.add( copMod     )


                    /* add other */
                    for (j in 0 until array.length()) {
                        val dataModel = ComponentOption()
                        val optionObj = array.getJSONObject(j)
                        val optionKeys = optionObj.keys()
                        while (optionKeys.hasNext()) {
                            val opkey = optionKeys.next()
                            dataModel.key = opkey
                            dataModel.value = optionObj[opkey].toString()

                        }
                        cArrayList.add(dataModel)
                    }

                    copt.key = arraykey
                    copt.values = cArrayList
                    listcopt.add(copt)
                }
                mapModel.values = listcopt
                mapModel.key = key
                mapList.add(mapModel)
            }
            listComponentMap = mapList
        }

        // Each element is a pair of arrays. Index 0 holds child structures, which are added to one
        // flat list, and index 1 holds the master as its first item. That gives one master per
        // element. A missing index throws JSONException.
        if(jsonObj.has("edit_structure")) {
            val fullList = jsonObj["edit_structure"] as JSONArray
            var structMaster: ArrayList<EditMasterStructure>  = ArrayList()
            var structChild: ArrayList<EditChildStructure>  = ArrayList()
            for (i2 in 0 until fullList.length()) {
                val edlist = fullList.getJSONArray(i2)
                val array =
                    gson.fromJson<ArrayList<EditChildStructure>>(edlist.getJSONArray(0).toString())
                structChild.addAll(array)
                //the master structure is the first element of the second array
                val childstruct = edlist.getJSONArray(1)
                val ms = gson.fromJson<EditMasterStructure>(childstruct.get(0).toString())
                structMaster.add(ms)
            }
            var completeList = EditStructure()
            completeList.master = structMaster
            completeList.child = structChild
            structEdit = completeList
        }

        if(jsonObj.has("search_structure")) {
            val searchStruct = jsonObj["search_structure"] as JSONArray
            structSearch = gson.fromJson<ArrayList<SearchStructure>>(searchStruct.toString())

        }

        if(jsonObj.has("list_structure")) {
            val listStruct  = jsonObj["list_structure"] as JSONArray
            val listSL:ArrayList<ListStructure> = gson.fromJson<ArrayList<ListStructure>>(listStruct.toString())
            // Keeps only entries whose isHidden is exactly "N", so any other value, including
            // lowercase, is dropped.
            structList = listSL.filter { it.isHidden == "N" }.toMutableList()
        }

        if(jsonObj.has("pagebutton_properties")) {
            val pageBtnProp = jsonObj["pagebutton_properties"] as JSONArray
            pageButtonList = gson.fromJson(pageBtnProp.toString())
        }
        if(jsonObj.has("menu_properties")) {
            val menuProp = jsonObj["menu_properties"] as JSONArray
            menuList = gson.fromJson(menuProp.toString())
        }

        if(jsonObj.has("page_properties")) {
            val pageProp  = jsonObj["page_properties"] as JSONArray
            pageList = gson.fromJson<ArrayList<PageProperty>>(pageProp.toString()).toMutableList()
        }
        if(jsonObj.has("user_preferences")) {
            val userResult = jsonObj["user_preferences"] as JSONObject
            // Replaces the whole preference, so security_cd, which all three permission checks
            // read, comes from here.
            preference = Gson().fromJson(userResult.toString(), UserPreference::class.java)
            println("user preference "+ preference.toString() )
        }

        //readonly is granted according to the selected company
        if(jsonObj.has("readonly_properties")) {
            val rOProp = jsonObj["readonly_properties"] as JSONArray
            // Keeps entries whose company_id matches compId ignoring case. The map then sets
            // matchKey on the same objects, for example tablename "T" and column_name "C" give
            // "T.C".
            readOnlyList =
                gson.fromJson<ArrayList<ReadOnlyProperty>>(rOProp.toString()).filter { it.company_id!!.toUpperCase() ==  compId.toUpperCase()}.map{
                    it.matchKey = it.tablename + "." + it.column_name
                    it
                }.toMutableList()
        }

        if(jsonObj.has("dashboard_properties")) {
            val dashboardProp  = jsonObj["dashboard_properties"] as JSONArray
            dashboardList = gson.fromJson<ArrayList<DashboardProperty>>(dashboardProp.toString()).toMutableList()
        }

        //filter out the current page list structure
        println("user cache subMenuID :"+ subMenuID )
        // From here the method only chooses the current structure and returns true on every path,
        // whether or not a selection was made.
        if(subMenuID.isEmpty()) return true
        val mbList =  menuBaseList.filter {
            // selectMenuBase becomes the first menu whose root_id equals subMenuID, or null if
            // none does.
            it.root_id == subMenuID
        }
        selectMenuBase = mbList.firstOrNull()

        if(selectMenuBase == null) return true
        var fullList = structList
        // With childpageID "" and masterpageID "P1", currentPageID becomes "P1".
        currentPageID = if(!childpageID.isEmpty()) childpageID else masterpageID


            println("user cache currentPageID:"+ currentPageID )



            //get sub menu content



                val smb = submenuBaseList.filter { it.sub_menu_id ==currentPageID }

                // Nothing in this class assigns submenuBaseList, so this finds a match only if
                // another caller filled that list.
                selectSubMenuBase = smb.firstOrNull()
                if(selectSubMenuBase == null) {
                    println("user cahce  no sub menu")
                    return true
                }

                if(currentPageID.isEmpty()) {
                    println("user cache  current page ID, not sub page ")
                    return true
                }
                // Sorts by seq as an integer, so seqs "10" and "2" come out as 2 then 10, where a
                // text sort would put "10" first. A non-numeric seq throws NumberFormatException.
                val filterList =
                    fullList.filter { it.page_id == selectSubMenuBase?.sub_menu_id }.sortedWith(compareBy { it.seq.toInt() })
                if (filterList?.isNotEmpty() == true) {
                    // When nothing matches, selectedListStructure keeps its earlier value instead
                    // of being cleared.
                    selectedListStructure = ArrayList(filterList)
                } else {
                    println("user cache  current page ID, no suitable list structure  ")
                    return true
                }



        return true


    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not safe to share between
     * threads.
     */
    fun isValidDate(input: String): Boolean {
        return try {
            // Strict, so an out-of-range day or month fails instead of rolling over, and text after
            // a valid date fails too.
            val format = SimpleDateFormat("yyyy-MM-dd")
            format.isLenient = false
            val position = ParsePosition(0)
            // parse with a ParsePosition returns null instead of throwing, so the null is turned
            // into a ParseException to reach the catch and return false.
            format.parse(input, position) ?: throw ParseException(input, position.errorIndex)
            // If the parse stops before the end of the input, the index is short of the length and
            // the result is false.
            position.index == input.length
        } catch (e: ParseException) {
            false
        }
    }

    /**
     * Runs once for each construction, which here means only for the companion's instance.
     */
    init {
        println("Initializing object: $this")
        myInstancesCount++
    }
}
