/*
 * Shows the result screen after a neural accelerator exercise and lets the user repeat that
 * exercise. The caller passes TYPE and CURRENT. TYPE picks which exercise the refresh action
 * starts, and CURRENT is forwarded only to the training page. The result is RESULT_OK unless
 * refresh runs with type 5, which returns RESULT_CODE_REFRESH to the caller instead. Next just
 * finishes, while info opens the description on top of this screen.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralResult

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsFirstActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsThreeActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsTwoActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralDescription.NeuralDescriptionActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.trainingPage.NeuralTrainingPageActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.wordsBlock.WordsBlockActivity
import com.welrelio.reader.reader.util.Fonts
import kotterknife.bindView

class NeuralResultActivity : BaseActivity() {
    override val showInterstitialAd: Boolean
        get() = false

    override val showBannerAd: Boolean
        get() = false

    companion object {
        val REQUEST_CODE = 551
        val RESULT_CODE_REFRESH = 552
        val CURRENT = "CURRENT"
        val TYPE = "TYPE"
    }

    private val btnNext: Button by bindView(R.id.btnNext)
    private val tvDuration: TextView by bindView(R.id.tvDuration)
    private val tvDurationLabel: TextView by bindView(R.id.tvDurationLabel)

    /**
     * Both values default to 0 when their extras are missing, and a type of 0 selects the
     * training-page branch of the refresh action.
     */
    private var current: Int = 0
    private var type: Int = 0

    override fun initPresenter() {

    }

    override fun initListeners() {
        btnNext.setOnClickListener {
            finish()
        }
    }

    override fun initTypeface() {
        btnNext.typeface = Fonts.Roboto.regular(this)
        tvDurationLabel.typeface = Fonts.Roboto.regular(this)
        tvDuration.typeface = Fonts.Roboto.regular(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        setTitle(getString(R.string.neural_accelerator))
        // The duration text is always '60', whatever extras were passed in.
        tvDuration.text = String.format(getString(R.string.reading_training_duration_sec_s), "60")

        type = intent.getIntExtra(TYPE, 0)
        current = intent.getIntExtra(CURRENT, 0)
        // Default result for leaving through Next or back. Only the type-5 refresh replaces it.
        setResult(Activity.RESULT_OK)
    }

    override fun getLayoutId(): Int = R.layout.activity_neural_result

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                // This screen does not finish here, so backing out of the description returns to
                // this result screen.
                startActivity(Intent(this, NeuralDescriptionActivity::class.java))
            }
            R.id.action_refresh -> {
                // Maps the exercise type to the activity to restart. For example, type 0 with
                // current 3 opens NeuralTrainingPageActivity with step 3. A type outside 0 to 5
                // starts nothing, but the screen still finishes below.
                when (type) {
                    0 -> {
                        val intent = Intent(this, NeuralTrainingPageActivity::class.java)
                        // The training page receives the step under the key CURRENT_STEP, not
                        // under the CURRENT key this screen reads.
                        intent.putExtra("CURRENT_STEP", current)
                        startActivity(intent)
                    }
                    1 -> startActivity(Intent(this, FlashWordsFirstActivity::class.java))
                    2 -> startActivity(Intent(this, FlashWordsTwoActivity::class.java))
                    3 -> startActivity(Intent(this, FlashWordsThreeActivity::class.java))
                    4 -> startActivity(Intent(this, WordsBlockActivity::class.java))
                    5 -> {
                        // Type 5 starts no activity of its own and leaves the restart to the
                        // caller, which receives this result code.
                        setResult(RESULT_CODE_REFRESH)
                    }
                }
                // Runs for every type, so the result screen is never left underneath the restarted
                // exercise.
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.apply {
            // Only the item at position 2 is hidden, and which action that is depends on the menu
            // order.
            getItem(2)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

}
