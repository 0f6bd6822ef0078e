// Stand-in for the Groupie list library (com.xwray.groupie), which no reachable registry serves:
// the adapter, item and view holder the lab title list calls, as a plain RecyclerView adapter.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(val root: View) : RecyclerView.ViewHolder(root)

/** One row: its layout and how it fills the row's views. */
abstract class Item<VH : GroupieViewHolder> {
    @LayoutRes
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH
}

/** The rows in the order they were added; the view type of a row is its layout. */
open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = mutableListOf<Item<VH>>()

    fun add(item: Item<out VH>) {
        @Suppress("UNCHECKED_CAST")
        items += item as Item<VH>
        notifyItemInserted(items.size - 1)
    }

    fun getItem(position: Int): Item<VH> = items[position]

    override fun getItemViewType(position: Int) = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        items.first { it.getLayout() == viewType }
            .createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    /**
     * Binds with no payloads or click listeners, and rows are not unbound when recycled, unlike
     * Groupie's adapter, which does both.
     */
    override fun onBindViewHolder(holder: VH, position: Int) = items[position].bind(holder, position)

    override fun getItemCount() = items.size
}
