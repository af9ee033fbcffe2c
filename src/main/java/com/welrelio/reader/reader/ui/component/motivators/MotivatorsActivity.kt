/*
 * Turns a string-array resource into a pager of full-screen pages, one motivator string per page,
 * in a random order. onCreate loads and shuffles the list and hands it to MotivatorsPagerAdapter.
 * The adapter builds a ReadingModeInfoFragment for each position through newInstance, which places
 * the string in the fragment's arguments. The fragment reads the string back from those arguments
 * and puts it into its TextView once the activity is created.
 */
package com.welrelio.reader.reader.ui.component.motivators

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotterknife.bindView

class MotivatorsActivity : BaseActivity() {

    override val showInterstitialAd: Boolean
        get() = false

    public override val showBannerAd: Boolean
        get() = true

    override fun getLayoutId(): Int {
        return R.layout.activity_motivators
    }

    override fun initListeners() {

    }

    override fun initPresenter() {

    }

    override fun initTypeface() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.motivators)
        setUpIconVisibility(true)
        initViewPager()
    }

    private fun initViewPager() {
        // The array is copied into a mutable list so it can be shuffled. If resources is null, the
        // empty fallback leaves the pager with zero pages.
        val motivators = resources?.getStringArray(R.array.motivators_array)?.toMutableList() ?: arrayListOf()
        // The shuffle happens in place and is not saved, so every run of onCreate, including a
        // recreation after a configuration change, shows a new order.
        motivators.shuffle()

        val viewPagerAdapter = MotivatorsPagerAdapter(supportFragmentManager, motivators)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = viewPagerAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return true
    }

    /**
     * FragmentStatePagerAdapter saves the state of pages that scroll out of range and drops their
     * fragments, which keeps a long list light.
     */
    class MotivatorsPagerAdapter(fm: FragmentManager,
                                 val motivators: List<String>) : FragmentStatePagerAdapter(fm) {

        /**
         * A new fragment is created per position. The position must lie in 0 until getCount().
         */
        override fun getItem(position: Int): Fragment {
            return ReadingModeInfoFragment.newInstance(motivators[position])
        }

        override fun getCount(): Int {
            return motivators.size
        }

        /**
         * Titles are one-based: position 0 gives "1" and position 4 gives "5".
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return (position + 1).toString()
        }
    }

    class ReadingModeInfoFragment : Fragment() {

        /**
         * The view is resolved from the fragment's inflated view on first access, so it is read
         * only after onCreateView has returned.
         */
        val motivator_tv: TextView by bindView(R.id.motivator_tv)

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_motivator_item, container, false)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // The text comes from the arguments that newInstance set. Without them the value is
            // null and the TextView ends up empty.
            val string = arguments?.getString(KEY_CONTENT_STRING)

            motivator_tv.text = string
        }

        companion object {
            private const val KEY_CONTENT_STRING = "KEY_CONTENT_STRING"

            /**
             * The string is passed through the arguments bundle rather than a constructor
             * parameter, because the framework restores arguments when it recreates the fragment.
             */
            fun newInstance(contentString: String): Fragment {
                val fragment = ReadingModeInfoFragment()

                val bundle = Bundle()
                bundle.putString(KEY_CONTENT_STRING, contentString)
                fragment.arguments = bundle

                return fragment
            }
        }

    }
}
