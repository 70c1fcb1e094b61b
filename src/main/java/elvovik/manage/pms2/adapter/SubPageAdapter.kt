/*
 * Shows a list of rows, each a map from column key to text, as two labelled fields per item in a
 * RecyclerView. The first two ListStructure entries choose which keys fill each field, and each
 * key's description fills the label. File or attachment keys show the file name taken from a URL.
 * Other keys show a matching option key looked up in User.instance.listComponentMap. Binding,
 * counting and getHashMapByPosition all read listFiltered, which the Filter replaces with the rows
 * that match a search.
 */
package elvovik.manage.pms2.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView

import java.net.URL

import org.apache.commons.io.FilenameUtils
import org.apache.commons.validator.routines.UrlValidator

import elvovik.manage.pms2.R
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.itemSlide.ItemTouchHelperAdapter
import elvovik.manage.pms2.model.ListStructure
import elvovik.manage.pms2.model.SubCompany

/**
 * listStructure needs at least two entries, or onBindViewHolder throws IndexOutOfBoundsException
 * for any row.
 */
class SubPageAdapter(private var context: Context, var subList : ArrayList<LinkedHashMap<String, String>>, private val listStructure : ArrayList<ListStructure>, private val subCompanyList : ArrayList<SubCompany>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter, Filterable {
    /**
     * Both listeners are lateinit, so a click or swipe that comes before its setter has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemClickListener: OnItemClickListener
    lateinit var itemSwipeDeleteListener: OnItemSwipeDeleteListener
    /**
     * This starts as the same list object as subList, not a copy, and an empty search sets it back
     * to that object.
     */
    var listFiltered = subList



    override fun onMoveItem(from: Int, to: Int) {
    }

    /**
     * The adapter removes nothing itself; the listener must change the data and notify the
     * adapter.
     */
    override fun onRemoveItem(position: Int) {
        itemSwipeDeleteListener.onItemSwipeDelete(position)
    }

    /**
     * Removing and then inserting at the same position makes RecyclerView animate a swiped row
     * back into place without changing data. Each range runs from position to the end; with 5 rows
     * and position 2 it covers rows 2 to 4.
     */
    override fun onResumeItem(position: Int) {
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, itemCount-position)
        notifyItemInserted(position)
        notifyItemRangeChanged(position, itemCount - position)
    }


    override fun getItemCount(): Int {
        return listFiltered.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.row_subpage, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var rawData = listFiltered[position]

        // Entry 0 drives insuranceEng and keyLabel, and entry 1 drives insuranceChi and keyLabel2.
        var key1 = listStructure[0].match_key
        var type1 = listStructure[0].column_type
        var key2 = listStructure[1].match_key
        var type2 = listStructure[1].column_type
        var x = User.instance
        // A column missing from the row shows no_data, not what a recycled holder showed before.
        holder.itemView.findViewById<TextView>(R.id.insuranceEng).text = context.resources.getString(R.string.no_data)
        holder.itemView.findViewById<TextView>(R.id.insuranceChi).text = context.resources.getString(R.string.no_data)
        // An empty map prints as "{}". Such a row returns before any other TextView is set.
        if(rawData.toString() == "{}"){
            return
        }

            // Only entries whose key equals key1 or key2 set text. If key1 equals key2, only the
            // first branch runs, so insuranceChi stays no_data.
            for (item in rawData) {
                if (item.key == key1) {
                    var value = item.value
                    if (value.isEmpty()) {
                        value =
                            context.resources.getString(R.string.no_data)
                    } else {
                        value = item.value
                    }
                    // A key is treated as a file link if it contains FILE or ATTACHMENT.
                    if (item.key.contains("FILE") || item.key.contains("ATTACHMENT") || item.key.contains(
                            "M_ATTACHMENT"
                        )
                    ) {
                        val urlValidator = UrlValidator()
                        // An empty raw value has already become the no_data string, which fails
                        // validation and so shows file_no.
                        if (urlValidator.isValid(value)) {
                            println("url is valid")
                            var url = URL(value)
                            println("url : $url")
                            // url.file is the path plus any query, so a path of /docs/a.pdf?x=1
                            // gives "a.pdf?x=1", and a path ending in a slash gives an empty name
                            // and so file_no.
                            var fileName = FilenameUtils.getName(url.file)
                            println("fileName : $fileName")
                            value = fileName
                            if (value.isEmpty()) {
                                value = context.resources.getString(R.string.file_no)
                            }

                            holder.itemView.findViewById<TextView>(R.id.insuranceEng).text = value
                        } else {
                            println("url is invalid")
                            value = context.resources.getString(R.string.file_no)

                            holder.itemView.findViewById<TextView>(R.id.insuranceEng).text = value
                        }
                    } else {
                        // Finds the key1 entry in listComponentMap and then its inner key1 entry,
                        // whose values pair option keys with stored values. If any lookup comes
                        // back empty, the raw value or no_data is shown as is.
                        var optionList =
                            x.listComponentMap.filter { it.key == key1 }?.firstOrNull()?.values?.filter { it.key == key1 }?.firstOrNull()

                        if (optionList != null) {
                            println("optionList :" + optionList.toString())
                            // This compares against the raw item.value rather than the no_data
                            // text, so an empty stored value can still match an option whose value
                            // is empty. For example, option "Yes" with value "1" and a stored "1"
                            // shows "Yes".
                            var option = optionList.values.filter { it.value == item.value }.firstOrNull()
                            if (option != null) {
                                value = option.key
                            }

                        }
                    }
                    holder.itemView.findViewById<TextView>(R.id.insuranceEng).text = value
                } else if (item.key == key2) {
                    var value = item.value
                    if (value.isEmpty()) {
                        value = context.resources.getString(R.string.no_data)
                    } else {
                        value = item.value
                    }
                    if (item.key.contains("FILE") || item.key.contains("ATTACHMENT") || item.key.contains(
                            "M_ATTACHMENT"
                        )
                    ) {
                        val urlValidator = UrlValidator()
                        if (urlValidator.isValid(value)) {
                            println("url is valid")
                            var url = URL(value)
                            println("url : $url")
                            var fileName = FilenameUtils.getName(url.file)
                            println("fileName : $fileName")
                            value = fileName
                            if (value.isEmpty()) {
                                value = context.resources.getString(R.string.file_no)
                            }

                            holder.itemView.findViewById<TextView>(R.id.insuranceChi).text = value
                        } else {
                            println("url is invalid")
                            value = context.resources.getString(R.string.file_no)

                            holder.itemView.findViewById<TextView>(R.id.insuranceChi).text = value
                        }
                    } else {
                        var optionList =
                            x.listComponentMap.filter { it.key == key2 }?.firstOrNull()?.values?.filter { it.key == key2 }?.firstOrNull()

                        if (optionList != null) {
                            println("optionList :" + optionList.toString())
                            var option = optionList.values.filter { it.value == item.value }.firstOrNull()
                            if (option != null) {
                                value = option.key
                            }

                        }
                    }
                    holder.itemView.findViewById<TextView>(R.id.insuranceChi).text = value
                }

            }
            holder.itemView.findViewById<TextView>(R.id.keyLabel).text = listStructure[0].col_description
            holder.itemView.findViewById<TextView>(R.id.keyLabel2).text = listStructure[1].col_description

    }

    /**
     * Only the placeHolder layout gets the click listener, so taps elsewhere in the row do
     * nothing.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.findViewById<RelativeLayout>(R.id.placeHolder).setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while layout is pending, and
            // that value is passed to the listener unchanged.
            itemClickListener.onItemClick(this.itemView, this.adapterPosition)
        }

    }

    public fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    public fun setOnItemSwipeDeleteListener(itemSwipeDeleteListener: OnItemSwipeDeleteListener) {
        this.itemSwipeDeleteListener = itemSwipeDeleteListener
    }

    public interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    public interface OnItemSwipeDeleteListener {
        fun onItemSwipeDelete(position: Int)
    }



    /**
     * The position indexes the filtered list, so after a search it may not match the row's index
     * in subList.
     */
    fun getHashMapByPosition(position: Int): LinkedHashMap<String, String> {
        return listFiltered[position]
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                var charSearch = charSequence.toString()
                // Built here off the UI thread; listFiltered changes only in publishResults.
                val filtered: ArrayList<LinkedHashMap<String, String>>
                // An empty query matches every row and hands back subList itself.
                if (charSearch.length == 0) {
                    filtered = subList
                } else {
                    val resultList = ArrayList<LinkedHashMap<String, String>>()

                    for (row in subList) {
                        println(row)
                        var add = false
                        // A row matches if any of its values contains the query, ignoring case;
                        // keys are not searched. For example, "abc" matches a value "xABCy".
                        for (entry in row.entries) {
                            println("entry =" + entry)
                            val value = entry.value
                            if (value.contains(charSearch, ignoreCase = true)) {
                                add = true
                            }
                        }
                        if (add) {
                            resultList.add(row)
                        }
                    }

                    filtered = resultList
                }


                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                for (row in filtered) {
                    println("added " + row)
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // The cast relies on performFiltering always storing an ArrayList of row maps in
                // values.
                listFiltered = filterResults.values as ArrayList<LinkedHashMap<String, String>>
                notifyDataSetChanged()
            }
        }
    }

}
