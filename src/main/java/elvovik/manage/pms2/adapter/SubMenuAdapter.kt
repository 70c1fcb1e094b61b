/*
 * Shows SubMenuBase rows in a RecyclerView with a 16-size icon and the description, and passes row
 * taps to one OnItemClickListener. Icon text comes from sub_menu_icon in two steps: getAwesoneIcon
 * extracts a class word, and getStringResourceByName resolves it as a string resource, using
 * fa_list when there is no match. The listener has to be set before the first tap.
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
import elvovik.manage.pms2.model.SubMenuBase

class SubMenuAdapter(private var context: Context, private var menuList: List<SubMenuBase>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Lateinit: tapping a row before setOnItemClickListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemClickListener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_submenu, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Gives the same count as menuList.size; an empty list gives 0.
        return if (menuList.isEmpty()) 0 else menuList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val menu = menuList[position]
        // Every row is bound, so a recycled row never keeps another's; the icon is drawn at 16
        // against 24 in the main menu.
        val image = holder.itemView.findViewById<DroidAwesomeImageView>(R.id.imageView)

        image.setIcon(getAwesoneIcon(menu.sub_menu_icon), 16f, ContextCompat.getColor(context, R.color.black))
        holder.itemView.findViewById<TextView>(R.id.menu_name).text = menu.sub_menu_description
    }

    /**
     * Splits on single quotes and keeps the second piece, then keeps that piece's second word and
     * replaces hyphens with underscores, so "x'p q-r'" becomes "q_r". Input without a quote, or
     * without a space in the quoted part, makes the indexing throw.
     */
    private fun getAwesoneIcon(menuIcon: String): String {
        val menuIconArr = menuIcon.split("'").toTypedArray()
        var iconClass = menuIconArr[1].split(" ").toTypedArray()[1]
        iconClass = iconClass.replace("-", "_")
        return getStringResourceByName(iconClass)
    }

    private fun getStringResourceByName(aString: String): String {
        var resId: Int
        val packageName: String = context.getPackageName()
        // getIdentifier returns 0 when no string resource has this name.
        resId = context.getResources().getIdentifier(aString, "string", packageName)

        // An icon class without a name, or one the app has no icon for, falls back to the list icon
        if (aString == "fa_" || resId == 0) {
            resId = context.getResources().getIdentifier("fa_list", "string", packageName)
        }

        // Logs the final id, which is the fa_list id whenever the fallback was taken.
        println("res id = $resId")
        return context.getString(resId)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Clicks are caught on the placeHolder layout only. The click passes the row view and
     * adapterPosition, which may be RecyclerView.NO_POSITION if the row has left the adapter.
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
