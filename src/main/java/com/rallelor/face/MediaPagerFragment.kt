/*
 * Shows images in a paging dialog that fills the screen. If newInstance supplies a link, the pager
 * holds just that one page and offers sharing for local files. Without a link, it follows the
 * AdStatus image list and offers a download of the page on screen. In both cases the back button
 * dismisses the dialog, and the pager gets a MediaPageTransformer after any adapter is attached.
 */
package com.rallelor.face

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import app.core.base.ui.BaseDialogFragment
import com.rallelor.face.utils.MediaUrlUtils
import com.rallelor.face.fragments.MediaPageTransformer
import com.rallelor.face.viewmodel.AdStatus
import com.greenlabs.miniface.R

class MediaPagerFragment : BaseDialogFragment() {

    override val layoutId: Int = R.layout.photo_list

    private var link: String? = null

    companion object {

        private const val ARG_URL = "link"

        fun newInstance(string: String): MediaPagerFragment {
            val fragment = MediaPagerFragment()
            val bundle = Bundle()
            if (!string.contains("http")) {
                bundle.putString(ARG_URL, "file://$string")
            } else {
                bundle.putString(ARG_URL, string)
            }
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * This is assigned only in the case without a link. Reading it after a link was given throws,
     * because it is lateinit.
     */
    lateinit var viewModel: AdStatus

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        link = arguments?.getString(ARG_URL)

        link?.let {
            val pagerAdapter = TabPagerAdapter(childFragmentManager, listOf(it))
            val viewPager = requireView().findViewById<ViewPager>(R.id.pager)
            viewPager.adapter = pagerAdapter
            val downloadButton = requireView().findViewById<AppCompatImageButton>(R.id.down)
            downloadButton.visibility = View.GONE
            val shareButton = requireView().findViewById<AppCompatImageView>(R.id.share)
            // Sharing is shown only for local files, so the button is hidden when the link
            // contains http.
            shareButton.visibility = if (it.contains("http")) View.GONE else View.VISIBLE
            shareButton.setOnClickListener(ShareClickListener(it))
        }

        // With no link argument, the view model's image list drives the pager, and the download
        // button replaces the share button.
        if (link == null) {
            val downloadButton = requireView().findViewById<AppCompatImageButton>(R.id.down)
            downloadButton.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.share).visibility = View.GONE
            val viewModel = MediaUrlUtils.getViewModel(this, AdStatus::class.java)
            viewModel.imageList.observe(viewLifecycleOwner, object: Observer<List<String>> {
                override fun onChanged(t: List<String>) {
                    // Here link is null, so the list is t with duplicates removed and any entry
                    // containing .mp4 dropped. Example: [a.jpg, a.jpg, b.mp4] gives [a.jpg].
                    val list = link?.let { listOf(it) } ?: t.distinct().filterNot { it.contains(".mp4") }
                    val pagerAdapter = TabPagerAdapter(childFragmentManager, list)
                    val viewPager = requireView().findViewById<ViewPager>(R.id.pager)
                    viewPager.adapter = pagerAdapter

                    val downloadButton = requireView().findViewById<AppCompatImageButton>(R.id.down)
                    // On click, the current pager page indexes the list built in this same update,
                    // so the chosen URL matches the adapter's page.
                    downloadButton.setOnClickListener {
                        (requireActivity() as TabbedActivity).requestDownload(list[requireView().findViewById<ViewPager>(R.id.pager).currentItem])
                    }
                }
            })
            this.viewModel = viewModel
        }


        requireView().findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener {
            dismiss()
        }

        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        pager.setPageTransformer(true, MediaPageTransformer())

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is applied in onCreate, before the dialog is built, so it opens full screen
        // without a title.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullscreenTheme)
    }

    /**
     * On teardown the host is asked to hide its fab; the cast requires the host to be a
     * TabbedActivity.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as TabbedActivity).hideFab()
    }
}
