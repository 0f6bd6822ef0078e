/*
 * Binds each chapter of a GravureDetailResponse to a row with its thumbnail, title and date, in
 * the response's order. The chapter list is taken once at construction, so a new response needs a
 * new adapter. Every row shares one click listener.
 */
package jp.co.obnoto.mangapark.view.gravure.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.util.ActivityBindings.ImageLoader
import protocol.api.response.GravureDetailResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The model's other chapters under the player; a tap on a row goes to [clickListener]. */
class LegacyGravureDetailAdapter(
    private val context: Context,
    response: GravureDetailResponse,
    private val clickListener: View.OnClickListener
) : RecyclerView.Adapter<LegacyGravureDetailAdapter.ViewHolder>() {

    /**
     * Fixed at construction, so getItemCount and onBindViewHolder always read the same list.
     */
    private val chapters = response.chaptersList

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Reset on each bind, so a recycled holder always carries the chapter id of the row it
         * currently shows.
         */
        var chapterId = 0
        val thumbnail: ImageView = view.findViewById(R.id.gravure_chapter_thumbnail)
        val title: TextView = view.findViewById(R.id.gravure_chapter_title)
        val date: TextView = view.findViewById(R.id.gravure_chapter_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gravure_chapter, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chapter = chapters[position]
        holder.chapterId = chapter.id
        holder.title.text = chapter.title
        // updatedAt is in seconds and Date takes milliseconds, so 90 becomes 90000. A new
        // formatter is made on each bind, and it uses the device's time zone.
        holder.date.text = SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN).format(Date(chapter.updatedAt * 1000))
        // The placeholder shows until the image loads.
        ImageLoader.load(holder.thumbnail, context, chapter.imgUrl, R.drawable.placeholder_thumbnail)
        // Every row gets the same listener, which receives only the tapped row's view.
        holder.itemView.setOnClickListener(clickListener)
    }

    override fun getItemCount() = chapters.size
}
