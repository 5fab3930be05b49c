/*
 * Base page fragment that links each page to its host tab and to an AdStatus view model.
 * onCreateView fetches the view model and inflates the layout a subclass supplies. onViewCreated
 * then runs setupContent, which calls onContentReady by default, before onViewReady. onResume asks
 * the host to show this page's tab, and onDestroyView calls clearData.
 */
package com.rallelor.face.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rallelor.face.TabbedActivity
import com.rallelor.face.utils.MediaUrlUtils
import com.rallelor.face.viewmodel.AdStatus

open class BaseFragment : Fragment() {
    /**
     * Tab index passed to showTab on every resume; it stays -1 unless the owner sets it.
     */
    var position = -1

    override fun onResume() {
        super.onResume()
        tabbedActivity?.showTab(position)
    }

    open fun setupContent() {
        onContentReady()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupContent()
        onViewReady()
    }

    var tabbedActivity: TabbedActivity? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null for any other host, so onResume then skips showTab.
        if (context is TabbedActivity) tabbedActivity = context
    }


    lateinit var viewModel: AdStatus

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Fetched before inflation, so subclasses can use viewModel from their view hooks onward.
        viewModel = MediaUrlUtils.getViewModel(this, AdStatus::class.java)
        return if (layoutResId != 0) inflater.inflate(
            layoutResId,
            container,
            false
        ) else super.onCreateView(inflater, container, savedInstanceState)
    }

    open fun onViewReady() {}
    open fun onContentReady() {}

    override fun onDestroyView() {
        super.onDestroyView()
        clearData()
    }

    /**
     * Called from onDestroyView; pages that hold data tied to their view override it.
     */
    open fun clearData() {
    }

    /**
     * Reading the default throws, so onCreateView fails unless a subclass overrides this; an
     * override returning 0 falls back to Fragment's own onCreateView.
     */
    open val layoutResId: Int
        get() = throw NullPointerException()
}
