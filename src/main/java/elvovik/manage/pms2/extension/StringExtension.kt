package elvovik.manage.pms2.extension

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Parses this text as a date in the given pattern.
 */
fun String.toDate(format: String): Date = SimpleDateFormat(format).parse(this)
