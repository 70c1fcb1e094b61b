/*
 * Loads typefaces from the app's assets by name; createFromAsset throws when the asset is missing.
 */
package elvovik.manage.pms2.utils

import android.content.Context
import android.graphics.Typeface

object FontUtil {
    /**
     * Loads assets/fonts/<name>.otf.
     */
    fun getOTF(ctx: Context, name: String): Typeface = Typeface.createFromAsset(ctx.assets, "fonts/$name.otf")
}
