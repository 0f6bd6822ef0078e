/*
 * Shows each genre of a GenreListResponse as one TextView row and sends every tap to one shared
 * listener. Rows are read from the response by position, so the list is fixed when the adapter is
 * built, and a new response needs a new adapter. Each holder keeps the bound genre's code beside
 * its shown name, so getName and getCode return what the last bind set.
 */
package jp.co.obnoto.mangapark.view.search.top

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import proto.model.search.GenreListResponse

/** The search top's genre rows; a tap goes to [onClickListener] with the row's view. */
class SearchTopAdapter(
    context: Context,
    private val response: GenreListResponse,
    private val onClickListener: View.OnClickListener
) : RecyclerView.Adapter<SearchTopAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater.inflate(R.layout.item_search_genre, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(response.getGenres(position))
        holder.itemView.setOnClickListener(onClickListener)
    }

    override fun getItemCount() = response.genresCount

    class ViewHolder(private val nameView: TextView) : RecyclerView.ViewHolder(nameView) {
        /**
         * Zero until the first bind.
         */
        private var code = 0

        fun bind(genre: proto.model.search.Genre) {
            nameView.text = genre.name
            code = genre.code
        }

        fun getName(): String = nameView.text.toString()

        fun getCode(): Int = code
    }
}
