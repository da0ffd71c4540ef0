/*
 * Shows two favorites pages in a ViewPager, with a TabLayout whose tabs use custom text views.
 * onCreateView inflates the layout, fills an inner FragmentPagerAdapter through setupPager, links
 * the tabs to the pager, and then calls setupTabs, which replaces each tab's view and recolors tab
 * text when the selection changes. fragmentContext is read by setupTabs and by its listener, so it
 * must be set before either runs.
 */
package com.seltaria.mushroomrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

class FavoriteFragment : Fragment() {
    private var rootView: View? = null
    var fragmentContext: Context? = null
        private set

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    private fun setupPager(viewPager: ViewPager) {
        // childFragmentManager makes the pages children of this fragment. Both pages are added
        // before the adapter is attached, so getCount already returns 2 when the pager first asks.
        val adapter = FavoritePagerAdapter(childFragmentManager)
        adapter.addFragment(FragmentFavoritesFavorites(), "ONE_FAVOR")
        adapter.addFragment(FragmentFavoritesMade(), "TWO_FAVOR")
        viewPager.adapter = adapter
    }

    private fun setupTabs() {
        // Tabs 0 and 1 exist only because setupWithViewPager ran earlier and made one tab per
        // page; otherwise getTabAt returns null and the !! throws. Tab 0 starts selected, so it
        // gets text87 and tab 1 gets text30.
        val tabOne = LayoutInflater.from(fragmentContext).inflate(R.layout.custom_tab_favorites, null) as TextView
        tabOne.setText(getString(R.string.textBestRecipe))
        tabOne.setTextColor(ContextCompat.getColor(fragmentContext!!, R.color.text87))
        tabLayout!!.getTabAt(0)!!.setCustomView(tabOne)
        val tabTwo = LayoutInflater.from(fragmentContext).inflate(R.layout.custom_tab_favorites, null) as TextView
        tabTwo.setText(getString(R.string.textCooked))
        tabTwo.setTextColor(ContextCompat.getColor(fragmentContext!!, R.color.text30))
        tabLayout!!.getTabAt(1)!!.setCustomView(tabTwo)
        // The selected tab's text uses text87 and the tab losing selection uses text30;
        // reselecting a tab changes nothing.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val textView = tab.customView as TextView
                textView.setTextColor(ContextCompat.getColor(fragmentContext!!, R.color.text30))
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val textView = tab.customView as TextView
                textView.setTextColor(ContextCompat.getColor(fragmentContext!!, R.color.text87))
            }

        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_favorite, null)

        fragmentContext = context!!

        viewPager = rootView!!.findViewById(R.id.viewpager)
        setupPager(viewPager!!)

        tabLayout = rootView!!.findViewById(R.id.tabs)
        // This must run after the adapter is set and before setupTabs, because it creates the tabs
        // that setupTabs customizes.
        tabLayout!!.setupWithViewPager(viewPager)

        setupTabs()

        return rootView
    }

    /**
     * Keeps pages and titles in two parallel lists, where index i in both describes page i.
     * addFragment is the only writer, so the lists always stay the same length. The titles show
     * only until setupTabs swaps in custom views.
     */
    inner class FavoritePagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private
        val mFragmentList: ArrayList<Fragment> = ArrayList()
        private
        val titleList: ArrayList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titleList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            titleList.add(title)
        }
    }
}
