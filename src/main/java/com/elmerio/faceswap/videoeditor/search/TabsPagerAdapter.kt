/*
 * Supplies a two-tab pager with Tenor search history at position 0 and Doublicat search history at
 * position 1; only the visible page is resumed.
 */
package com.elmerio.faceswap.videoeditor.search

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> TenorSearchHistoryFragment()
            // Any other position also falls back to this tab.
            1 -> DoublicatSearchHistoryFragment()
            else -> DoublicatSearchHistoryFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
