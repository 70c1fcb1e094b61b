/*
 * Shows MenuBase rows in a RecyclerView, each with an icon, its description and its submenu count,
 * and passes row taps to one OnItemClickListener. The icon text comes from menu_icon:
 * getAwesoneIcon pulls a class word out of it, and getStringResourceByName looks that word up as a
 * string resource, with fa_list as the fallback. setOnItemClickListener must be called before any
 * row is tapped.
 */
package elvovik.manage.pms2.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.lmntrx.livin.library.droidawesome.DroidAwesomeImageView

import elvovik.manage.pms2.R
import elvovik.manage.pms2.model.MenuBase

class MenuAdapter(private var context: Context, private var menuList: List<MenuBase>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Lateinit, so a tap before setOnItemClickListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemClickListener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_menu, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (menuList.isEmpty()) 0 else menuList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val menu = menuList[position]
        // Every row is bound, so a recycled row never keeps another menu's icon, name and count.
        val image = holder.itemView.findViewById<DroidAwesomeImageView>(R.id.imageView)

        image.setIcon(getAwesoneIcon(menu.menu_icon), 24f, ContextCompat.getColor(context, R.color.black))
        val menuName = holder.itemView.findViewById<TextView>(R.id.menu_name)
        menuName.text = menu.menu_description
        println("desc ${menu.menu_description}")
        val menuCount = holder.itemView.findViewById<TextView>(R.id.menu_count)
        // A null submenu shows the text "null" rather than 0.
        menuCount.text = menu.submenu?.size.toString()
    }

    /**
     * Takes the text between the first and second single quotes, then its second space-separated
     * word, and turns hyphens into underscores; for "x'p q-r'" the resource looked up is "q_r".
     * The input needs a quote and a space inside the quoted part, or the indexing throws.
     */
    fun getAwesoneIcon(menuIcon: String): String {
        val menuIconArr = menuIcon.split("'").toTypedArray()
        var iconClass = menuIconArr[1].split(" ").toTypedArray()[1]
        iconClass = iconClass.replace("-", "_")
        return getStringResourceByName(iconClass)
    }

    private fun getStringResourceByName(aString: String): String {
        val packageName: String = context.getPackageName()
        // getIdentifier returns 0 when no string resource has this name.
        var resId: Int = context.getResources().getIdentifier(aString, "string", packageName)

        // An icon class without a name, or one the app has no icon for, falls back to the list icon
        if (aString == "fa_" || resId == 0) {
            resId = context.getResources().getIdentifier("fa_list", "string", packageName)
        }
        return context.getString(resId)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Only the placeHolder layout listens for clicks. A click reports the whole row view and
     * adapterPosition, which can be RecyclerView.NO_POSITION for a row that is no longer in the
     * adapter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            val st_placeHolder  = itemView.findViewById<RelativeLayout>(R.id.placeHolder)
            st_placeHolder.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            itemClickListener.onItemClick(itemView, adapterPosition)
        }
    }
}
