/*
 * Stand-in for the runtime permission helper (not served): checks the real permission state and
 * calls onGranted when every permission is granted, onDenied otherwise. It asks for nothing.
 */
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.pm.PackageManager

abstract class PermissionHandler {
    abstract fun onGranted()

    /**
     * Does nothing by default; the library's version shows a short toast.
     */
    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}
}

object Permissions {
    class Options {
        /** The stand-in shows no dialogs, so the titles are only taken. */
        fun setSettingsDialogTitle(title: String): Options = this
        fun setRationaleDialogTitle(title: String): Options = this
    }

    @JvmStatic
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        val denied = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) handler.onGranted() else handler.onDenied(context, ArrayList(denied))
    }
}
