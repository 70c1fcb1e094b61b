/*
 * Stand-in for the record server behind R.string.api, which can't be had here: a small working
 * server on the JDK's HTTP server. Companies, users, menus, columns, records and files come from
 * seed.json beside this file; passwords, records and files change as the app calls it.
 */
package recordserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.concurrent.Executors

object RecordServer {
    private const val PAGE_SIZE = 20
    private var server: HttpServer? = null
    private lateinit var seed: JsonObject
    private val files = HashMap<String, ByteArray>()
    private var base = ""
    private val records = HashMap<String, MutableList<MutableMap<String, String>>>()
    /** Every request's path and fields, newest last, for checking what the app sent. */
    val requests = mutableListOf<Pair<String, Map<String, String>>>()

    /** Starts the server on this machine's loopback at the port (once), with the seed data. */
    @Synchronized
    fun start(port: Int) {
        reset()
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
    }

    /** Puts back the seed data. */
    @Synchronized
    fun reset() {
        seed = JsonParser.parseReader(RecordServer::class.java.getResourceAsStream("seed.json")!!.reader()).asJsonObject
        files.clear()
        seed.getAsJsonObject("files").entrySet().forEach { (name, value) ->
            val text = value.asString
            files[name] = if (text.startsWith("base64:")) Base64.getDecoder().decode(text.substring(7)) else text.toByteArray()
        }
        records.clear()
        seed.getAsJsonObject("records").entrySet().forEach { (page, rows) ->
            records[page] = rows.asJsonArray.map { row -> complete(page, row.asJsonObject.entrySet().associate { it.key to it.value.asString }) }.toMutableList()
        }
        requests.clear()
    }

    /** The record with every column of its page, empty where it has no value, as a table row's NULL reads. */
    private fun complete(pageId: String, row: Map<String, String>) =
            (seed.getAsJsonArray("list_structure").map { it.asJsonObject }.filter { it["page_id"].asString == pageId }
                    .associate { it["match_key"].asString to "" } + row).toMutableMap()

    fun rows(pageId: String): List<Map<String, String>> = synchronized(this) { records.getValue(pageId).map { HashMap(it) } }

    fun password(company: String, login: String): String? = user(company, login)?.get("password")?.asString

    private fun company(id: String): JsonObject? = seed.getAsJsonObject("companies").getAsJsonObject(id.lowercase())

    private fun user(company: String, login: String): JsonObject? = company(company)?.getAsJsonObject("users")?.getAsJsonObject(login)

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            // File links name the loopback address itself: the app checks them with UrlValidator,
            // which takes no plain "localhost".
            base = "http://" + exchange.localAddress.address.hostAddress + ":" + exchange.localAddress.port
            if (path.startsWith("/files/")) {
                val bytes = synchronized(this) { files[path.removePrefix("/files/")] }
                return reply(exchange, if (bytes == null) 404 else 200, bytes ?: "not found".toByteArray())
            }
            val name = path.substringAfterLast('/')
            val body = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            if (name == "FileUpload") {
                val url = synchronized(this) { upload(type, body) }
                return reply(exchange, 200, "$base/files/$url".toByteArray())
            }
            val text = String(body, Charsets.UTF_8)
            val fields = if (text.trimStart().startsWith("{")) {
                JsonParser.parseString(text).asJsonObject.entrySet().associate { it.key to it.value.asString }
            } else {
                text.split('&').filter { it.contains('=') }
                        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            }
            val answer = synchronized(this) {
                requests.add(name to fields)
                answer(name, fields)
            }
            reply(exchange, 200, answer.toString().replace("{server}", base).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, (e.message ?: "error").toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(name: String, f: Map<String, String>): JsonObject {
        val company = f["company_id"] ?: ""
        val login = f["login_name"] ?: ""
        val user = user(company, login)
        return when (name) {
            "Login" -> login(company, user, f)
            "Logout" -> obj("isLogoutSuccess" to if (user != null) "Y" else "N")
            "ForgetPassword" -> obj("request_status" to if (user != null) "Y" else "N")
            "ChangePassword" -> if (user != null && user["password"].asString == f["current_password"]) {
                user.addProperty("password", f["new_password"])
                obj("change_status" to "S")
            } else obj("change_status" to "F")
            "Menu" -> encoded(menu(company, user!!, f["language"] ?: "en"))
            "GetDirectPreview" -> encoded(JsonObject().apply {
                add("list_structure", JsonArray().apply {
                    columns(f["language"] ?: "en").filter { it["page_id"].asString == f["page_id"] }.forEach { add(it) }
                })
            })
            "SubPage" -> subPage(f)
            "Delete" -> delete(f)
            "AppendData" -> append(f, login)
            else -> obj("error" to "unknown call $name")
        }
    }

    private fun login(company: String, user: JsonObject?, f: Map<String, String>): JsonObject {
        if (user == null || user["password"].asString != f["login_password"]) return obj("login_status" to "N")
        user.addProperty("token", f["token"])
        val c = company(company)!!
        return obj("login_status" to "Y", "userdesc" to user["userdesc"].asString, "mobile_panel_use_flag" to "Y",
                "menushow" to "Y", "update_version" to c["update_version"].asString, "companydesc" to c["logo"].asString,
                "companyname" to c["name"].asString, "admin_flag" to user["admin_flag"].asString,
                "sub_company_desc" to user["sub_company_desc"].asString)
    }

    private fun menu(company: String, user: JsonObject, lang: String): JsonObject {
        val result = JsonObject()
        listOf("menu_base", "search_structure", "list_component", "page_properties", "pagebutton_properties")
                .forEach { result.add(it, localized(seed[it], lang)) }
        result.add("list_structure", JsonArray().apply { columns(lang).forEach { add(it) } })
        result.add("cmp_sub_company_list", JsonObject().apply { add("sub_company", company(company)!!["sub_companies"]) })
        result.add("edit_structure", JsonArray())
        result.add("menu_properties", JsonArray())
        result.add("user_preferences", obj("security_cd" to user["security_cd"].asString, "admin_flag" to user["admin_flag"].asString,
                "sub_company_id" to user["sub_company_id"].asString, "sub_company_desc" to user["sub_company_desc"].asString))
        result.add("readonly_properties", JsonArray().apply {
            seed.getAsJsonArray("readonly_properties").forEach { add(it.deepCopy().asJsonObject.apply { addProperty("company_id", company) }) }
        })
        result.add("dashboard_properties", JsonArray().apply {
            localized(seed["dashboards"], lang).asJsonArray.forEach { add(dashboard(it.asJsonObject)) }
        })
        return result
    }

    private fun columns(lang: String) = localized(seed["list_structure"], lang).asJsonArray.map { it.asJsonObject }

    /**
     * Sums sum_column of the page's records by group_column, or by month or year of period_column.
     * As an SQL SUM, a group none of whose records holds a number sums to nothing: "".
     */
    private fun dashboard(d: JsonObject): JsonObject {
        val other = d.getAsJsonObject("others_properties")
        val period = other["period_type"].asString
        val sums = LinkedHashMap<String, Double?>()
        records.getValue(other["page_id"].asString).sortedBy { it[other["period_column"].asString.ifEmpty { other["group_column"].asString }] }.forEach { row ->
            val key = when (period) {
                "monthly" -> row.getValue(other["period_column"].asString).take(7)
                "yearly" -> row.getValue(other["period_column"].asString).take(4)
                else -> row.getValue(other["group_column"].asString)
            }
            val value = row[other["sum_column"].asString]?.toDoubleOrNull()
            sums[key] = if (value == null) sums[key] else (sums[key] ?: 0.0) + value
        }
        d.add("data", JsonArray().apply {
            sums.forEach { (key, sum) ->
                add(obj("group_label" to key, "group_month_label" to key, "group_year_label" to key.take(4), "group_sum" to (sum?.toString() ?: "")))
            }
        })
        return d
    }

    private fun subPage(f: Map<String, String>): JsonObject {
        val pageId = f.getValue("page_id")
        val page = page(pageId)
        val fk = page["fk_column"]?.asString
        val dates = SimpleDateFormat("MM/dd/yyyy")
        val matched = records.getValue(pageId).filter { row ->
            (f["sub_company"].isNullOrEmpty() || row.entries.any { it.key.endsWith(".SUB_COMPANY_ID") && it.value == f["sub_company"] }) &&
                    (fk == null || f["tid_value"] == null || row[fk] == f["tid_value"]) &&
                    f.all { (key, value) ->
                        when {
                            value.isEmpty() -> true
                            key.endsWith("_FR") && row.containsKey(key.dropLast(3)) -> row.getValue(key.dropLast(3)) >= iso(dates, value)
                            key.endsWith("_TO") && row.containsKey(key.dropLast(3)) -> row.getValue(key.dropLast(3)) <= iso(dates, value)
                            row.containsKey(key) -> row.getValue(key).contains(value, ignoreCase = true)
                            else -> true
                        }
                    }
        }
        val block = matched.drop(f["ipage"]?.toIntOrNull() ?: 0).take(PAGE_SIZE)
                .map { row -> row.mapValues { it.value.replace("{server}", base) } }
        if (block.isEmpty()) return JsonObject()
        val reply = obj("return_list" to URLEncoder.encode(Gson().toJson(block), "UTF-8"))
        if (fk != null && f["tid_value"] != null) {
            reply.addProperty("fk_column", fk)
            reply.addProperty("fk_value", f["tid_value"])
        }
        return reply
    }

    private fun iso(format: SimpleDateFormat, date: String) = SimpleDateFormat("yyyy-MM-dd").format(format.parse(date)!!)

    private fun page(pageId: String) = seed.getAsJsonArray("page_properties").map { it.asJsonObject }.first { it["page_id"].asString == pageId }

    private fun table(pageId: String) = page(pageId)["tablename"].asString

    private fun delete(f: Map<String, String>): JsonObject {
        val key = table(f.getValue("page_id")) + ".TID"
        val removed = records.getValue(f.getValue("page_id")).removeIf { it[key] != null && it[key] == f[key] }
        return obj("DEL_Result" to if (removed) "Y" else "N")
    }

    private fun append(f: Map<String, String>, login: String): JsonObject {
        val pageId = f.getValue("page_id")
        val table = table(pageId)
        val values = f.filterKeys { it.startsWith("$table.") }.mapValues { URLDecoder.decode(it.value, "UTF-8") }
        val rows = records.getValue(pageId)
        val today = SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        if (f["mode"] == "UPDATE") {
            val tid = f["ori_$table.TID"]?.let { URLDecoder.decode(it, "UTF-8") }
            val row = rows.firstOrNull { it["$table.TID"] == tid } ?: return obj("UPDATE_Result" to "N")
            row.putAll(values - "$table.TID")
            row["$table.UPDATE_DATE"] = today
            row["$table.UPDATE_USER"] = login
            return obj("UPDATE_Result" to "Y")
        }
        val tid = (rows.maxOfOrNull { it["$table.TID"]?.toIntOrNull() ?: 0 } ?: 0) + 1
        rows.add(complete(pageId, values + mapOf("$table.TID" to tid.toString(), "$table.SUB_COMPANY_ID" to (f["sub_company_id"] ?: ""),
                "$table.CREATE_DATE" to today, "$table.CREATE_USER" to login)))
        return obj("ADD_Result" to "Y")
    }

    /** Stores a multipart upload's file part and gives its path under /files/. */
    private fun upload(type: String, body: ByteArray): String {
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split(boundary).first { it.contains("filename=") }
        val name = Regex("filename=\"([^\"]*)\"").find(part)!!.groupValues[1]
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val path = "uploads/${files.size}/$name"
        files[path] = content.toByteArray(Charsets.ISO_8859_1)
        return path
    }

    /** Replaces each {"en": .., "tw": .., "cn": ..} text by the one of the language. */
    private fun localized(e: JsonElement, lang: String): JsonElement = when {
        e.isJsonObject && e.asJsonObject.has("en") && e.asJsonObject.has("tw") -> e.asJsonObject[lang] ?: e.asJsonObject["en"]
        e.isJsonObject -> JsonObject().apply { e.asJsonObject.entrySet().forEach { add(it.key, localized(it.value, lang)) } }
        e.isJsonArray -> JsonArray().apply { e.asJsonArray.forEach { add(localized(it, lang)) } }
        else -> e
    }

    /** URL-encodes every text in the reply, as the server's protocol does for menus and lists. */
    private fun encoded(e: JsonElement): JsonObject = encode(e).asJsonObject

    private fun encode(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().apply { e.asJsonObject.entrySet().forEach { add(it.key, encode(it.value)) } }
        e.isJsonArray -> JsonArray().apply { e.asJsonArray.forEach { add(encode(it)) } }
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> JsonPrimitive(URLEncoder.encode(e.asString, "UTF-8"))
        else -> e
    }

    private fun obj(vararg pairs: Pair<String, String?>) = JsonObject().apply { pairs.forEach { addProperty(it.first, it.second) } }
}
