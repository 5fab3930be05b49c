/*
 * Shows a vertical list of media URLs from the shared view model and lets the user submit a link
 * for preview. setupContent attaches the layout manager and adapter before calling onContentReady,
 * which wires the download button and disk card; onViewReady observes viewModel.imageList and
 * replaces the adapter contents on each emission. Each row loads its URL as an image, shows a play
 * overlay for video links, and sends taps either to viewModel.emitFile or to handleMediaClick.
 */
package com.rallelor.face.fragments

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallelor.face.handleMediaClick
import com.google.android.material.snackbar.Snackbar
import com.greenlabs.miniface.R
import android.view.LayoutInflater
import com.greenlabs.miniface.R.id as ViewIds
import com.rallelor.face.utils.ImageLoader

class PhotoFragment : BaseFragment() {

    override val layoutResId: Int = R.layout.fragment_photo

    /**
     * Starts empty; rows appear only after the observer in onViewReady calls setItems.
     */
    private val adapter = ImageAdapter(ArrayList())

    override fun setupContent() {
        super.setupContent()
        requireView().findViewById<RecyclerView>(ViewIds.listem).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.listem).adapter = adapter
        onContentReady()
    }

    override fun onViewReady() {
        viewModel.imageList.observe(viewLifecycleOwner) {
            adapter.setItems(it)
        }
    }

    override fun onContentReady() {
        super.onContentReady()

        requireView().findViewById<AppCompatButton>(ViewIds.downloadButton).setOnClickListener {
            val linkMedia = "${requireView().findViewById<AppCompatEditText>(ViewIds.ed1).text}"
            if (!(linkMedia.contains("http")) || !linkMedia.contains("facebook")) {
                Snackbar.make(it, R.string.not_valid_link, Snackbar.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The URL is emitted before the sheet opens, so the sheet can read it from the view
            // model when it starts.
            viewModel.emitUrl(linkMedia)
            PreviewSheet().show(parentFragmentManager, "dd")
        }

        requireView().findViewById<CardView>(ViewIds.diskCard).setOnClickListener {
            DiskFragment().show(parentFragmentManager, "hh")
        }
    }

    inner class ImageAdapter(
        private var imageList: List<String>
    ) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {

        override fun getItemCount() = imageList.size

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            holder.bind(imageList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            return ImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_app, parent, false))
        }

        fun setItems(mList: List<String>) {
            // toMutableList makes a copy, so later changes to the caller's list do not reach the
            // adapter until setItems is called again; notifyDataSetChanged then rebinds every row.
            imageList = mList.toMutableList().toList()
            notifyDataSetChanged()
        }

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Holders are recycled, so bind sets both overlay views and both click listeners every
             * time; otherwise a row reused after a video would keep its play icon and old URL.
             */
            fun bind(string: String) {
                val imageView = itemView.findViewById<AppCompatImageView>(ViewIds.imageView2)
                ImageLoader.load(imageView, string)

                // Matches ".mp4" anywhere in the string, including a query part, not only as the
                // file ending.
                if (string.contains(".mp4")) {
                    itemView.findViewById<AppCompatImageView>(ViewIds.play_icon).visibility = View.VISIBLE
                    itemView.findViewById<View>(ViewIds.perde).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<AppCompatImageView>(ViewIds.play_icon).visibility = View.GONE
                    itemView.findViewById<View>(ViewIds.perde).visibility = View.GONE
                }

                itemView.findViewById<AppCompatImageButton>(ViewIds.itemButton).setOnClickListener {
                    viewModel.emitFile(string)
                }

                // A tap on the row itself goes to handleMediaClick, while the inner button sends
                // the same URL to emitFile instead.
                itemView.setOnClickListener {
                    this@PhotoFragment.handleMediaClick(string)
                }
            }
        }
    }
}
