/*
 * Shows one RecyclerView row per added item, in insertion order. Every position is its own view
 * type, so each item draws its row once in onCreateViewHolder through Row, and binding does
 * nothing.
 */
package jp.co.obnoto.mangapark.view.manga.title_detail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A list of sections, one row each, in the order added; every section draws its own row ([Row]). */
class TitleDetailAdapter<T>(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Row {
        fun createView(context: Context, parent: ViewGroup): View
    }

    private val items = mutableListOf<T?>()

    /**
     * Appends the item and reports an insertion at the new last index.
     */
    fun addItem(item: T?) {
        items += item
        notifyItemInserted(items.size - 1)
    }

    override fun getItemCount() = items.size

    /**
     * Each position gets its own view type, which lets onCreateViewHolder find its item as
     * items[viewType].
     */
    override fun getItemViewType(position: Int) = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder((items[viewType] as Row).createView(context, parent)) {}

    /**
     * Rows are built complete when created, so there is nothing to bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
