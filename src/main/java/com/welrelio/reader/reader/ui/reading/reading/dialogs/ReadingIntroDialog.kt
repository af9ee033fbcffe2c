/*
 * Shows the reading-mode intro as an overlay that is already part of the activity's layout, unless
 * a saved preference says to skip it. When shown, it fills a ViewPager with four fragments, each
 * explaining one mode, and links the pager to tabs numbered 1 to 4. The continue button hides the
 * overlay and saves the "don't show again" checkbox. A tap on the background only hides the
 * overlay. Every path, including the skip, ends by calling onDismissListener once for that path.
 */
package com.welrelio.reader.reader.ui.reading.reading.dialogs

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import kotterknife.bindView

/**
 * Shows an overlay dialog with pages describing the reading modes.
 */
object ReadingIntroDialog {

    /**
     * The preference key that both the skip check and the continue button use.
     */
    private val KEY_SKIP_INTRO_DIALOG = "skip_library_intro_dialog"

    fun showDialog(activity: ReadingActivity, onDismissListener: () -> Unit) {

        val preferences =
            PreferenceManager.getDefaultSharedPreferences(activity)

        // Defaults to false, so the intro is shown until the continue button has stored true.
        val skip = preferences.getBoolean(KEY_SKIP_INTRO_DIALOG, false)

        // When the intro is skipped, the listener still runs right away so the caller can go on as
        // if it were dismissed.
        if (skip) {
            onDismissListener.invoke()
            return
        }

        val dialogContainer = activity.findViewById<View>(R.id.reading_intro_dialog)
        val viewPager = activity.findViewById<ViewPager>(R.id.main_pager)
        val tabLayout = activity.findViewById<TabLayout>(R.id.pager_tabs_layout)
        val buttonDontShowAgain = activity.findViewById<CheckBox>(R.id.dont_show_again_cb)
        val buttonContinue = activity.findViewById<View>(R.id.continue_btn)

        // Show dialog
        dialogContainer.visibility = View.VISIBLE

        val fm = activity.supportFragmentManager

        val readingIntroPagerAdapter = ReadingIntroPagerAdapter(fm)
        // The pager and tabs are null-safe here, but the container and buttons are not, so the
        // activity layout must contain those three views.
        tabLayout?.setupWithViewPager(viewPager)
        viewPager?.adapter = readingIntroPagerAdapter

        buttonContinue.setOnClickListener {
            dialogContainer.visibility = View.GONE
            // Stores the checkbox state as it stands, so continuing with it unchecked writes false
            // and the intro appears again next time.
            preferences.edit()
                .putBoolean(KEY_SKIP_INTRO_DIALOG, buttonDontShowAgain.isChecked)
                .apply()
            onDismissListener.invoke()
        }

        // Close dialog with click on background
        dialogContainer.setOnClickListener {
            dialogContainer.visibility = View.GONE
            onDismissListener.invoke()
        }

    }

    /**
     * Serves one ReadingModeInfoFragment per page, with the page position as its index.
     */
    class ReadingIntroPagerAdapter(
        fragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            return ReadingModeInfoFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Must match the four positions that ReadingModeInfoFragment maps to text.
            return 4
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Tab titles are one-based: position 0 shows "1".
            return (position + 1).toString()
        }
    }

    /**
     * Shows the description text for one reading mode, chosen by the position stored in its
     * arguments.
     */
    class ReadingModeInfoFragment : Fragment() {

        val contentTV by bindView<TextView>(R.id.info_tv)

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.dialog_reading_intro_item, container, false)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            // The text is set here rather than in onCreateView because contentTV is bound to the
            // fragment's view, which exists only after onCreateView has returned.
            super.onActivityCreated(savedInstanceState)

            // A missing argument or a position outside 0–3 leaves the text view with its layout
            // content.
            when (arguments?.getInt(KEY_POSITION)) {
                0 -> contentTV.text = getText(R.string.dialog_info_usual_reading)
                1 -> contentTV.text = getText(R.string.dialog_info_fast_reading)
                2 -> contentTV.text = getText(R.string.dialog_info_manual_stream_reading)
                3 -> contentTV.text = getText(R.string.dialog_info_auto_stream_reading)
            }
        }

        companion object {

            /**
             * Shared by newInstance, which writes the position, and onActivityCreated, which reads
             * it.
             */
            private var KEY_POSITION = "position"

            /**
             * The position goes into the arguments bundle because a fragment recreated by the
             * system gets its arguments back, while constructor parameters would be lost.
             */
            fun newInstance(position: Int): Fragment {

                val fragment =
                    ReadingModeInfoFragment()

                val args = Bundle()
                args.putInt(KEY_POSITION, position)
                fragment.arguments = args

                return fragment
            }
        }
    }

}
