/*
 * Serves a PhotoFragment per list URL; FragmentStatePagerAdapter may destroy off-screen pages and
 * keep their saved state, and it resumes only the current page.
 */
package com.rallelor.face

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * One image page per URL.
 */
class TabPagerAdapter(fm: FragmentManager, private val urls: List<String>) :
    FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = urls.size

    override fun getItem(position: Int): Fragment = PhotoFragment.newInstance(urls[position])
}
