/*
 * Runs the answer step of a speed reading round: six buttons show the words passed in the Intent,
 * and the user picks one. onCreate reads the words, the correct index and the stored speed.
 * onClick turns the tapped button into an index. checkAnswer moves the speed by 50 and colours the
 * count. It also removes every button listener, sets flagIsBackSpeed and closes the screen after
 * 1.5 seconds. The speed value lives in Prefs, so each answer changes what the next round reads.
 */
package com.welrelio.reader.reader.ui.component.speedReading

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.util.Prefs

import java.util.ArrayList

import kotterknife.bindView

class RightAnswer : BaseActivity(), View.OnClickListener {

    private val tvSpeedLabel: TextView by bindView(R.id.tvSpeedLabel)

    private val tvSpeedCount: TextView by bindView(R.id.tvSpeedCount)

    private val btnOne: Button by bindView(R.id.btnOne)

    private val btnTwo: Button by bindView(R.id.btnTwo)

    private val btnThree: Button by bindView(R.id.btnThree)

    private val btnFour: Button by bindView(R.id.btnFour)

    private val btnFive: Button by bindView(R.id.btnFive)

    private val btnSix: Button by bindView(R.id.btnSix)

    /**
     * The 0-based index of the correct word, read from the RIGHT_WORD extra in onCreate.
     */
    private var rightIndex = 0

    override val showBannerAd: Boolean = false

    override val showInterstitialAd: Boolean = false

    override fun initPresenter() {

    }

    /**
     * Buttons map to indices 0 to 5 in the same order setTextToButtons fills them, so an index
     * matches its word in LIST and is compared with rightIndex.
     */
    override fun onClick(view: View?) {
        when {
            view == btnOne -> {
                checkAnswer(0)
            }
            view == btnTwo -> {
                checkAnswer(1)
            }
            view == btnThree -> {
                checkAnswer(2)
            }
            view == btnFour -> {
                checkAnswer(3)
            }
            view == btnFive -> {
                checkAnswer(4)
            }
            view == btnSix -> {
                checkAnswer(5)
            }
        }
    }

    override fun initListeners() {
        btnOne.setOnClickListener(this)
        btnTwo.setOnClickListener(this)
        btnThree.setOnClickListener(this)
        btnFour.setOnClickListener(this)
        btnFive.setOnClickListener(this)
        btnSix.setOnClickListener(this)
    }

    private fun checkAnswer(pos: Int){
        val context = this
        // Reads the current value from Prefs on every answer, so the change builds on what is
        // stored.
        var speedReading: Int =  Prefs.getInstance(context).speedReading

        if (pos == rightIndex)
        {
            // Example: a stored 300 with a right answer becomes 350.
            speedReading += 50
            tvSpeedCount.text = speedReading.toString()
            tvSpeedCount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
        }
        else
        {
            // Only the exact value 100 is held. For example, 150 drops to 100 and then stays at
            // 100 on later wrong answers.
            if (speedReading != 100) speedReading -= 50
            tvSpeedCount.text = speedReading.toString()
            tvSpeedCount.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
        }
        Prefs.getInstance(context).speedReading = speedReading
        // Removing the listeners means only the first tap is scored while the screen waits to
        // close.
        clearListeners()
        // This flag is set on both the right and wrong paths.
        Prefs.getInstance(context).flagIsBackSpeed = true

        // A no-argument Handler posts to the calling thread's Looper, here the main thread. The
        // 1500 ms delay keeps the coloured result visible before the screen closes.
        Handler().postDelayed({ finish() }, 1500)

    }

    private fun clearListeners() {
        btnOne.setOnClickListener(null)
        btnTwo.setOnClickListener(null)
        btnThree.setOnClickListener(null)
        btnFour.setOnClickListener(null)
        btnFive.setOnClickListener(null)
        btnSix.setOnClickListener(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)

        setTitle(getString(R.string.speed_reading))

        if (intent != null)
        {
            // If the extra is missing, the default 0 makes the first button the right one.
            this.rightIndex = intent.getIntExtra(RIGHT_WORD, 0)
            // The !! throws NullPointerException if the LIST extra is absent.
            val words: ArrayList<String> = intent.getStringArrayListExtra(LIST)!!
            setTextToButtons(rightIndex, words)
        }

        // Shows the stored speed before any answer, in the default text colour.
        val speedReading: Int =  Prefs.getInstance(this).speedReading

        tvSpeedCount.text = speedReading.toString()

    }

    private fun setTextToButtons(rightInteger: Int, listString:ArrayList<String>)
    {
        // A list with fewer than six entries throws IndexOutOfBoundsException here. Entries past
        // the sixth are ignored.
        btnOne.text = listString[0]
        btnTwo.text = listString[1]
        btnThree.text = listString[2]
        btnFour.text = listString[3]
        btnFive.text = listString[4]
        btnSix.text = listString[5]
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides whichever menu item sits at position 2, so this depends on the item order in the
        // inflated menu.
        menu?.getItem(2)?.isVisible = false

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_info -> {
                val description =  getString(R.string.speed_reading_description)
                showInfoDialog(description).show()
            }
            // Starts a new round and finishes this screen, so Back does not return to an answered
            // quiz.
            R.id.action_refresh -> {startActivity(SpeedReadingActivity.newInstance(this)); finish()}
        }
        return super.onOptionsItemSelected(item)
    }


    override fun initTypeface() {

    }

    override fun getLayoutId(): Int
        = R.layout.activity_right_answer


    companion object {

        /**
         * newIntent and onCreate share these keys, so the extras must be written and read with the
         * same names.
         */
        private  var LIST = "LIST"

        private  var RIGHT_WORD = "RIGHT_WORD"

        /**
         * Only builds the Intent, so the caller must start it. listWords should hold six words,
         * and rightIndex should be their 0-based index.
         */
        fun newIntent (context: Context, listWords: ArrayList<String>, rightIndex: Int) : Intent {

            val intent = Intent(context, RightAnswer::class.java)

            intent.putExtra(LIST, listWords)
            intent.putExtra(RIGHT_WORD, rightIndex)

            return intent
        }
    }

}
