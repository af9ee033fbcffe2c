/*
 * Shows the exercises from the training_list string array in a ListView and maps each clicked
 * position to a screen. Positions 0 to 8 each check their own Prefs flag: when it is true, the
 * exercise's info screen opens, and otherwise the exercise itself opens. Positions 9 to 16 open
 * LibraryActivity with a numeric mode key and a toolbar title, built by getReadingTrainingIntent.
 * Each position's branch must match the array's order, and a position above 16 matches no branch
 * and does nothing.
 */
package com.welrelio.reader.reader.ui.component.training

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.concentration.ConcentrationActivity
import com.welrelio.reader.reader.ui.component.concentration.InfoConcentrationActivity
import com.welrelio.reader.reader.ui.component.evenNumbers.EvenNumbersActivity
import com.welrelio.reader.reader.ui.component.evenNumbers.InfoEvenNumbersActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.GreenDotActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.InfoGreenDotActivity
import com.welrelio.reader.reader.ui.component.lineOfSight.InfoLineOfSightActivity
import com.welrelio.reader.reader.ui.component.lineOfSight.LineOfSightActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.InfoNeuralActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.pairsOfWords.InfoPairsOfWordsActivity
import com.welrelio.reader.reader.ui.component.pairsOfWords.PairsOfWordsActivity
import com.welrelio.reader.reader.ui.component.rememberNumber.InfoRememberNumberActivity
import com.welrelio.reader.reader.ui.component.rememberNumber.RememberNumberActivity
import com.welrelio.reader.reader.ui.component.shultTable.InfoShultActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import com.welrelio.reader.reader.ui.component.speedReading.InfoSpeedActivity
import com.welrelio.reader.reader.ui.component.speedReading.SpeedReadingActivity
import com.welrelio.reader.reader.ui.component.training.adapter.TrainingAdapter
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity

import kotterknife.bindView

class TrainingListActivity : BaseActivity() {

    override val showInterstitialAd: Boolean = false

    override val showBannerAd: Boolean = true
    private val trainingMenu: ListView by bindView(R.id.trainingMenu)

    override fun getLayoutId(): Int {
        return R.layout.activity_training_list
    }

    override fun initPresenter() {
    }

    override fun initTypeface() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.training)
        setUpIconVisibility(true)
        // Spreads the array into a list whose order sets the positions the listener switches on.
        val adapter = TrainingAdapter(listOf(*resources.getStringArray(R.array.training_list)))
        trainingMenu.adapter = adapter
        // The listener property is initialized when the object is built, before onCreate runs, so
        // it is not null here.
        trainingMenu.onItemClickListener = listener
    }

    override fun initListeners() {
    }

    // Exercises 0-8 open their info screen first while it is enabled; 9-16 pick a book for a reading mode
    private val listener = AdapterView.OnItemClickListener { _, _, i, _ ->
        when (i) {
            // A true flag opens the info screen and a false flag opens the start screen directly.
            0 -> if (prefs?.isShowInfoNeural!!) {
                startActivity(
                    Intent(
                        this,
                        InfoNeuralActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        NeuralAcceleratorStartActivity::class.java
                    )
                )
            }
            // The same flag pattern repeats for each of positions 1 to 8, each with its own Prefs
            // flag.
            1 -> if (prefs?.isShowInfoShult!!) {
                startActivity(
                    Intent(
                        this,
                        InfoShultActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        ShultTableActivity::class.java
                    )
                )
            }
            2 -> if (prefs?.isShowInfoRemember!!) {
                startActivity(
                    Intent(
                        this,
                        InfoRememberNumberActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        RememberNumberActivity::class.java
                    )
                )
            }
            3 -> if (prefs?.isShowInfoLineOfSight!!) {
                startActivity(
                    Intent(
                        this,
                        InfoLineOfSightActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        LineOfSightActivity::class.java
                    )
                )
            }
            4 -> if (prefs?.isShowInfoSpeed!!) {
                startActivity(
                    Intent(
                        this,
                        InfoSpeedActivity::class.java
                    )
                )
            } else {
                // Same choice as the other branches, written with the Intent on a single line.
                startActivity(Intent(this, SpeedReadingActivity::class.java))
            }
            5 -> if (prefs?.isShowInfoPairs!!) {
                startActivity(
                    Intent(
                        this,
                        InfoPairsOfWordsActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        PairsOfWordsActivity::class.java
                    )
                )
            }
            6 -> if (prefs?.isShowInfoEvenNumbers!!) {
                startActivity(
                    Intent(
                        this,
                        InfoEvenNumbersActivity::class.java
                    )
                )
            } else {
                startActivity(Intent(this, EvenNumbersActivity::class.java))
            }
            7 -> if (prefs?.isShowInfoGreenDot!!) {
                startActivity(
                    Intent(
                        this,
                        InfoGreenDotActivity::class.java
                    )
                )
            } else {
                startActivity(Intent(this, GreenDotActivity::class.java))
            }
            8 -> if (prefs?.isShowInfoConcentration!!) {
                startActivity(
                    Intent(
                        this,
                        InfoConcentrationActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        ConcentrationActivity::class.java
                    )
                )
            }
            // The mode key equals the position minus 8. Position 9 sends key 1 and the no-vowels
            // label, and position 16 sends key 8.
            9 -> {
                val toolbarTitle = getString(R.string.no_vowels_toolbar_label)
                startActivity(getReadingTrainingIntent(1, toolbarTitle))
            }
            10 -> {
                val toolbarTitle = getString(R.string.shooting_reading_toolbar_label)
                startActivity(getReadingTrainingIntent(2, toolbarTitle))
            }
            11 -> {
                val toolbarTitle = getString(R.string.shuffled_letters_toolbar_label)
                startActivity(getReadingTrainingIntent(3, toolbarTitle))
            }
            12 -> {
                val toolbarTitle = getString(R.string.mirrored_words_toolbar_label)
                startActivity(getReadingTrainingIntent(4, toolbarTitle))
            }
            13 -> {
                val toolbarTitle = getString(R.string.sight_field_toolbar_label)
                startActivity(getReadingTrainingIntent(5, toolbarTitle))
            }
            // Position 14 sends key 6 with the storm method label.
            14 -> {
                val toolbarTitle = getString(R.string.storm_method_toolbar_label)
                startActivity(getReadingTrainingIntent(6, toolbarTitle))
            }
            15 -> {
                val toolbarTitle = getString(R.string.riddance_of_pronouncing_toolbar_label)
                startActivity(getReadingTrainingIntent(7, toolbarTitle))
            }
            // Position 16 is the last mapped entry, so the array's later items, if any, open
            // nothing.
            16 -> {
                val toolbarTitle = getString(R.string.stereo_reading_toolbar_label)
                startActivity(getReadingTrainingIntent(8, toolbarTitle))
            }
        }
    }

    /**
     * Opens LibraryActivity rather than a training screen. The extras use the same strings as
     * SpeedReadingTrainingActivity's KEY_INTENT_ACTIVITY_TO_OPEN and KEY_TITLE, and no module or
     * neural training extra is added.
     */
    private fun getReadingTrainingIntent(keyActivity: Int, title: String): Intent {
        return Intent(this, LibraryActivity::class.java).apply {
            putExtra("next_activity", keyActivity)
            putExtra("title", title)
        }
    }
}
