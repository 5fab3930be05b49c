/*
 * Bottom sheet that shows disk media from the AdStatus view model in a two-column grid and lets
 * the user pick items to delete. Items flow from refreshDiskItems through the diskItems LiveData
 * into MediaAdapter.replaceItems. Selection state lives in three places: the selectionMode flag,
 * each MediaData.isChecked, and selectedItems, which bind syncs from isChecked whenever a row is
 * drawn in selection mode. A long press or the delete animation enters selection mode. A tap on
 * the animation while selecting asks for confirmation; deletion then runs on a background thread,
 * and resetSelection clears the state and reloads the list.
 */
package com.rallelor.face.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.rallelor.face.data.MiniData
import com.rallelor.face.handleMediaClick
import com.rallelor.face.utils.CheckBoxUtils
import com.rallelor.face.utils.ImageLoader
import com.rallelor.face.utils.MediaUrlUtils
import com.rallelor.face.viewmodel.AdStatus
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.greenlabs.miniface.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiskFragment : BottomSheetDialogFragment() {

    /**
     * While true, rows show checkboxes and taps toggle checks instead of opening media.
     */
    private var selectionMode = false
    /**
     * Filled only as rows are bound in selection mode, so a checked item is counted once its row
     * has been rebound.
     */
    val selectedItems: MutableList<MediaData> = mutableListOf()

    /**
     * Compares before adding or removing, so the list never holds the same item twice; toggling
     * mutates the instance already stored here, so contains still finds it.
     */
    private fun updateSelection(mediaData: MediaData) {
        val alreadySelected = selectedItems.contains(mediaData)
        if (mediaData.isChecked && !alreadySelected) selectedItems.add(mediaData)
        if (!mediaData.isChecked && alreadySelected) selectedItems.remove(mediaData)
    }

    private fun showCancelIcon() {
        val cancelIcon = requireView().findViewById<AppCompatImageView>(R.id.icon_cancel)
        cancelIcon.visibility = View.VISIBLE
    }

    data class MediaData(
        val path: String,
        var isChecked: Boolean = false,
    ) {
        val isVideo: Boolean
            get() = MediaUrlUtils.isVideo(path)
    }

    private val adapter: MediaAdapter = MediaAdapter(mutableListOf())

    inner class MediaAdapter(
        private var items: List<MediaData>
    ) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

        // The default of 0 lets the delete animation start selection on the first item. For
        // example, a long press on row 3 checks items[3] and turns on selection mode, and the full
        // redraw lets bind add it to selectedItems and show a count of 1. A position at or past
        // the end, including any position on an empty list, is ignored.
        fun selectItem(position: Int = 0) {
            if (items.size <= position) return
            items[position].isChecked = true
            setSelectionMode(true)
            notifyDataSetChanged()
        }

        // Replaces the whole list with the one from diskItems and redraws every row.
        fun replaceItems(mList: List<MediaData>) {
            items = mList
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: MediaViewHolder, position: Int) =
            holder.bind(items[position])

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder =
            MediaViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_image_download, parent, false)
            )

        inner class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            // Each bind resets the image, play icon, scale, checkbox and both listeners, because
            // recycled views keep the state of the row they showed before.
            fun bind(mediaData: MediaData) = with(itemView) {
                findViewById<AppCompatImageView>(R.id.dd)?.run {
                    ImageLoader.load(this, mediaData.path)
                }
                findViewById<ImageView>(R.id.play_icon2).visibility =
                    if (mediaData.isVideo) View.VISIBLE else View.INVISIBLE

                // Binding also does the selection bookkeeping: it syncs selectedItems from
                // isChecked and rewrites the header count, so the count is current only after a
                // full redraw.
                if (isSelectionMode()) {
                    updateSelection(mediaData)
                    val textView = requireView().findViewById<TextView>(R.id.title)
                    textView.text = String.format(getString(R.string.d_delete_count_files), selectedItems.size)
                    val checkBox = findViewById<AppCompatCheckBox>(R.id.radio)
                    checkBox.isChecked = mediaData.isChecked
                    // Binding position 0 shows the cancel icon; resetSelection hides it again.
                    if (adapterPosition == 0) showCancelIcon()
                }
                // Checked images shrink to 70% to mark them.
                val scale = if (mediaData.isChecked) .7f else 1.0f
                findViewById<ImageView>(R.id.dd).scaleX = scale
                findViewById<ImageView>(R.id.dd).scaleY = scale
                CheckBoxUtils.setVisible(findViewById<AppCompatCheckBox>(R.id.radio), isSelectionMode())

                setOnLongClickListener {
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    this@MediaAdapter.selectItem(adapterPosition)
                    true
                }
                setOnClickListener {
                    if (!isSelectionMode()) this@DiskFragment.handleMediaClick(mediaData.path)
                    else {
                        // Only flips the flag; the full redraw that follows rebinds this row, and
                        // bind then adds it to or removes it from selectedItems.
                        mediaData.isChecked = !mediaData.isChecked
                        this@MediaAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * requireView throws once the view is gone, for example if the delete callback arrives after
     * the sheet has closed; the catch logs that instead of crashing.
     */
    private fun resetSelection() = try {
        selectedItems.clear()
        requireView().findViewById<TextView>(R.id.title).setText(R.string.download_folder)
        requireView().findViewById<AppCompatImageView>(R.id.icon_cancel).visibility = View.INVISIBLE
        loadPhotos()
        setSelectionMode(false)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    private fun setClickListeners() {
        val cancelIcon = requireView().findViewById<AppCompatImageView>(R.id.icon_cancel)
        cancelIcon.setOnClickListener {
            resetSelection()
        }
        requireView().findViewById<LottieAnimationView>(R.id.delete_animation)
            .setOnClickListener(View.OnClickListener { view ->
                if (isSelectionMode()) {
                    showDeleteAlert(view, photoViewModel)
                } else adapter.selectItem()
            })
    }

    private fun showDeleteAlert(view: View, viewModel: AdStatus) {
        // Looping Lottie animation loaded from the app assets, shown as the dialog body.
        val animationView = LottieAnimationView(view.context)
        animationView.setImageAssetsFolder("asset")
        animationView.setAnimation("gg.json")
        animationView.setRepeatCount(LottieDrawable.INFINITE)
        animationView.playAnimation()
        AlertDialog.Builder(view.context)
            .setView(animationView)
            .setTitle(
                String.format(
                    getString(R.string.d_delete_count_files),
                    selectedItems.size
                )
            )
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // Delete in the background, then reset the selection on the main thread
                CoroutineScope(Dispatchers.IO).launch {
                    // Passes the fragment's own selectedItems list, the same object that
                    // resetSelection clears in the callback.
                    viewModel.deleteFiles(selectedItems) {
                        CoroutineScope(Dispatchers.Main).launch {
                            resetSelection()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, NoOpClickListener)
            .show()
    }

    /**
     * Set in onViewCreated; loadPhotos and the delete dialog both read it, so they need the view
     * to have been created first.
     */
    lateinit var photoViewModel: AdStatus

    private fun loadPhotos() {
        photoViewModel.refreshDiskItems(requireContext())
    }

    /**
     * Refreshes the disk items on every resume; the result reaches the grid through the diskItems
     * observer.
     */
    override fun onResume() {
        super.onResume()
        loadPhotos()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The review request runs before super.onViewCreated and before the view model is fetched.
        if (MiniData.isFlowSynced()) MediaUrlUtils.requestReview(activity)
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.liblist).layoutManager = layoutManager
        // The adapter is attached after this is assigned, and the click listeners are wired up
        // afterward.
        photoViewModel = MediaUrlUtils.getViewModel(this, AdStatus::class.java)
        requireView().findViewById<RecyclerView>(R.id.liblist).adapter = adapter
        setClickListeners()
        // Tied to the view lifecycle, so the observer is removed with the view and registered
        // again when the view is recreated.
        photoViewModel.diskItems.observe(viewLifecycleOwner, Observer { adapter.replaceItems(it) })
    }

    /**
     * Cancel button handler that does nothing; the dialog still dismisses itself when the button
     * is pressed.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    /**
     * Read by the holders' bind and click listeners; changing the flag does not redraw any rows by
     * itself.
     */
    fun isSelectionMode() = selectionMode
    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
    }

    override fun onCreateView(
        inf: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inf.inflate(R.layout.disk_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
