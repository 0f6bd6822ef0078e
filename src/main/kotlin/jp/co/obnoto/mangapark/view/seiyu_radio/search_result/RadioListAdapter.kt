/*
 * Binds a fixed list of RadioIndex search results to rows and loads each thumbnail with
 * GlideImageLoader. A tap calls the listener with the tapped view and that row's RadioIndex.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.search_result

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.proto.radio.RadioIndex
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.glide.GlideImageLoader

/** The found radio and voice-drama titles: thumbnail, name and voice actor; a tap opens one. */
class RadioListAdapter(
    private val context: Context,
    private val radios: List<RadioIndex>,
    private val listener: RadioClickListener
) : RecyclerView.Adapter<RadioListAdapter.ViewHolder>() {

    interface RadioClickListener {
        fun onRadioClick(view: View, radioIndex: RadioIndex)
    }

    /**
     * Finds the three views once per holder, so binding only has to set them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.radio_search_thumbnail)
        val name: TextView = view.findViewById(R.id.radio_search_name)
        val actorName: TextView = view.findViewById(R.id.radio_search_actor_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_radio_search_result, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val radio = radios[position]
        holder.name.text = radio.name
        holder.actorName.text = radio.actorName
        // Glide replaces any earlier load into the same ImageView, so a recycled row ends up
        // showing the new title's thumbnail.
        GlideImageLoader.with(context).load(radio.thumbnailUrl).into(holder.thumbnail)
        // The lambda captures this position's RadioIndex, and rebinding a recycled row sets a new
        // one.
        holder.itemView.setOnClickListener { listener.onRadioClick(it, radio) }
    }

    override fun getItemCount() = radios.size
}
