/*
 * Shows a list of Treasure items as cards in a RecyclerView, each with a title, a featured image
 * and a discovered indicator. onCreateViewHolder inflates the card layout and records the parent's
 * context. onBindViewHolder fills a recycled holder from the item at that position, loading the
 * image through ViewHelper. getItemPosition and notifyItemOnIndexChanged let a caller find a
 * treasure by id and then redraw only that card.
 */
package eu.weldador.magyar_szurkek_utja.easy_ar_android

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.weldador.filemanager.FileManager

class TreasureHorizontalListAdapter(
    private val itemClickListener: StartARActivity,
    private val fileManager: FileManager,
    private val items: List<Treasure>
) : RecyclerView.Adapter<TreasureHorizontalListAdapter.TreasureViewHolder>() {

    interface OnItemClickListener {
        fun onTreasureItemClick(treasure: Treasure)
    }

    var context : Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TreasureViewHolder {
        // The context is only known once the first holder is created, so it stays null until
        // RecyclerView asks for a view.
        this.context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_horizontal_quest, parent, false)
        return TreasureViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: TreasureViewHolder, position: Int) {
        val item = items[position]
        holder.setItem(item)
        holder.treasureTitle.text = item.title
        // Without an image the card shows the placeholder, not the image a recycled card held.
        if (item.featuredImage.isNullOrEmpty()) ViewHelper.loadImageWithPicasso(fileManager, null, holder.featuredImage)
        // INVISIBLE rather than GONE keeps the indicator's space, so the card layout stays the
        // same for discovered and undiscovered treasures.
        if (item.isDiscovered) {
            // A null image becomes the empty string, which loadImageUrlWithPicasso ignores, so the
            // placeholder set just above stays visible.
            ViewHelper.loadImageUrlWithPicasso(item.featuredImage ?: "", holder.featuredImage)
            holder.discoveredIndicator.visibility = View.VISIBLE
        } else {
            ViewHelper.loadImageUrlWithPicasso(item.featuredImage ?: "", holder.featuredImage)
            holder.discoveredIndicator.visibility = View.INVISIBLE
        }
    }

    /**
     * Linear scan by id that returns the index of the first match or -1. For example, ids [4, 7,
     * 9] with treasureId 7 give 1.
     */
    fun getItemPosition(treasureId: Int): Int {
        var index = 0
        for (treasure in items) {
            if (treasure.id == treasureId) {
                return index
            }
            index++
        }
        return -1
    }

    fun notifyItemOnIndexChanged(index: Int) {
        notifyItemChanged(index)
    }

    /**
     * The views are looked up lazily on first access and then cached, so findViewById runs once
     * per holder rather than on every bind.
     */
    inner class TreasureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var item: Treasure? = null

        val featuredImage: ImageView by lazy { itemView.findViewById(R.id.quizImage) }
        val treasureTitle: TextView by lazy { itemView.findViewById(R.id.quizTitle) }
        val discoveredIndicator: ImageView by lazy { itemView.findViewById(R.id.quizDiscoveredIndicator) }
        init {
            view.setOnClickListener {
            }
        }

        /**
         * Holders are recycled, so each bind replaces the stored treasure with the one now shown.
         */
        fun setItem(item: Treasure) {
            this.item = item
        }
    }
}
