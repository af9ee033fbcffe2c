/*
 * Shows the neural accelerator course as a list of steps and starts the screen for the chosen step
 * when the button is pressed. Each onResume reads the stored course step from prefs, loads
 * NeuralStep rows from the database, seeds ten rows on first run, and passes them to StepsAdapter;
 * onClick and startNextStep then read the adapter's current step. The IS_MODULE_TRAINING extra
 * switches on module training, where the stored step picks the current row and the screen to
 * launch, and the flag is passed on to each step screen. A finished course opens a completion
 * screen whose exit result closes this screen as well.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.NeuralStep
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.neuralAccelerator.AcceleratorCompletedActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsFirstActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsThreeActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsTwoActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralDescription.NeuralDescriptionActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.adapters.StepsAdapter
import com.welrelio.reader.reader.ui.component.neuralAccelerator.trainingPage.NeuralTrainingPageActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.wordsBlock.WordsBlockActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity

import kotterknife.bindView

import ninja.sakib.pultusorm.core.PultusORM

class NeuralAcceleratorStartActivity : BaseActivity(), View.OnClickListener {
    override var showBannerAd: Boolean = false
    override val showInterstitialAd: Boolean = true
    private val rvMenu : RecyclerView by bindView(R.id.rvMenu)
    private val btnStart: Button by bindView(R.id.btnReadAgain)
    /**
     * Null until showList runs in onResume, and replaced by a new adapter on every resume.
     */
    private var adapter : StepsAdapter? = null
    /**
     * Taken from App.dbInstance again on each resume, not kept from onCreate.
     */
    private var orm: PultusORM? = null
    /**
     * Set once in onCreate and never cleared, so it holds for the activity's whole life.
     */
    private var isModuleTraining = false
    override fun getLayoutId(): Int = R.layout.activity_neural_accelerator

    override fun initPresenter() {

    }

    override fun initTypeface() {

    }

    override fun initListeners() {
        btnStart.setOnClickListener(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.neural_accelerator)
        setUpIconVisibility(true)
        // Only the key's presence is checked, so an extra carrying false still turns module
        // training on.
        if(intent.hasExtra("IS_MODULE_TRAINING")) isModuleTraining = true
        rvMenu.layoutManager = LinearLayoutManager(this)

    }

    override fun onResume() {
        super.onResume()
        // With no prefs the step counts as 0, the first step.
        val currentStep = prefs?.courseNeuralStep ?: 0
        // A negative stored step ends module training: the step is reset to 0, the finished flag
        // is cleared and the caller receives MODULE_TRAINING_RESULT.
        if(currentStep < 0) {
            prefs?.saveCourseNeuralStep(0)
            prefs?.setNeuralAcceleratorIsFinished(false)
            setResult(MODULE_TRAINING_RESULT)
            finish()
            return
        }
        orm = (applicationContext as App).dbInstance
        var items = orm?.find(NeuralStep()) as MutableList<NeuralStep>
        // Seeding runs only when the table has no NeuralStep rows, so later resumes reuse the
        // saved rows with their saved flags.
        if(items.isEmpty()) {
            // The loop reads indexes 0 to 9, so this array needs at least ten entries.
            val neuralSteps : Array<String> = resources.getStringArray(R.array.neural_steps)

            for (i in 0..9) {
                val neural = NeuralStep()
                neural.dateTime = System.currentTimeMillis()
                neural.name = neuralSteps[i]
                //открыты для чтения будут всего 2 шага
                neural.opened = i == 0 || i == 9
                // Only step 0 starts as current; it is saved together with the opened flag.
                neural.current = i == 0
                items.add(neural)
                orm?.save(neural)
            }
            orm?.close()
        }
        // Here the current flags are rebuilt in memory only, with no save. For a stored step of 3,
        // only items[3] is current. A step outside the list marks no row.
        if(isModuleTraining) {
            for( item in 0 until items.size) {
                items[item].current = (item) == currentStep
            }
        }
        for (item in items) {
            println(item.id)
            println(item.name)
            println(item.opened)
            println(item.current)
        }

        showList(items)
        // Checked after the list is shown. The flag is cleared before the completion screen opens,
        // so coming back here does not open it again.
        if(prefs?.isNeuralAcceleratorFinished() == true) {
            prefs?.setNeuralAcceleratorIsFinished(false)
            showResultActivity()
        }
    }

    private fun showResultActivity() {
        Log.d("Neural", "Show result activity")
        val intent = Intent(this, AcceleratorCompletedActivity::class.java)
        intent.putExtra("time_spent", 10) // TODO: заменить на реальное время
        startActivityForResult(intent, AcceleratorCompletedActivity.REQUEST_CODE)
    }

    override fun onClick(v: View?) {
        if(v == btnStart) {

            // In module training the stored step chooses the screen; otherwise the adapter's
            // current step does. A null step falls to the else branch. For example, 0 to 4 open
            // NeuralTrainingPageActivity, 6 opens FlashWordsTwoActivity, and 9 opens
            // LibraryActivity.
            val currentStep = if(isModuleTraining) prefs?.courseNeuralStep
            else adapter?.current

                when(currentStep) {
                   0 -> {
                       startNextStep(Intent(this, NeuralTrainingPageActivity::class.java))
                   }
                   1 -> {
                       startNextStep(Intent(this, NeuralTrainingPageActivity::class.java))
                   }
                    2 -> {
                        startNextStep(Intent(this, NeuralTrainingPageActivity::class.java))
                    }
                    3 -> {
                        startNextStep(Intent(this, NeuralTrainingPageActivity::class.java))
                    }
                    4 -> {
                        startNextStep(Intent(this, NeuralTrainingPageActivity::class.java))
                    }
                    5 -> {
                        startNextStep(Intent(this, FlashWordsFirstActivity::class.java))
                    }
                    6 -> {
                        startNextStep(Intent(this, FlashWordsTwoActivity::class.java))
                    }
                    7 -> {
                        startNextStep(Intent(this, FlashWordsThreeActivity::class.java))
                    }
                    8 -> {
                        startNextStep(Intent(this, WordsBlockActivity::class.java))
                    }
                    else -> {
                        val intent = Intent(this, LibraryActivity::class.java)
                        // The library gets step 9 and the neural training flag, and is started
                        // with request code 554.
                        intent.putExtra("next_activity", 9)
                        intent.putExtra(IS_NEURAL_TRAINING, true)
                        startActivityForResult(intent, 554)
                    }
                }
        }
    }

    /**
     * The CURRENT_STEP extra always comes from adapter.current, even in module training, where the
     * screen itself was chosen from the stored step.
     */
    private fun startNextStep(intent: Intent) {
        val currentStep = adapter?.current
        intent.putExtra(CURRENT_STEP, currentStep!!)
        if(isModuleTraining) intent.putExtra("IS_MODULE_TRAINING", true)
        startActivity(intent)
    }

    private fun showList(items: MutableList<NeuralStep>) {
        adapter = StepsAdapter(items)
        rvMenu.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The info item opens the description screen; the call then still goes to the base class.
        if (item.itemId == R.id.action_info) {
          val intent = Intent(this, NeuralDescriptionActivity::class.java)
           startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the first and third menu items by position, so this depends on the order of items
        // in the menu.
        menu?.getItem(0)?.isVisible = false
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An exit from the screen that showResultActivity opened closes this screen as well.
        if(requestCode == AcceleratorCompletedActivity.REQUEST_CODE && resultCode == AcceleratorCompletedActivity.RESULT_CODE_EXIT) {
          finish()
        }
    }

    companion object {
        const val MAX_DEMO_SPEED = 300
        /**
         * Result code sent back in onResume when a negative stored step ends module training.
         */
        const val MODULE_TRAINING_RESULT = 308
        /**
         * 1000 × 60 = 60,000 ms, one minute.
         */
        const val TRAINING_DURATION_IN_MILLIS = 1000 * 60L

        /**
         * Intent extra key for the step index sent by startNextStep.
         */
        const val CURRENT_STEP = "CURRENT_STEP"
        /**
         * Intent extra key set to true when the final step opens the library.
         */
        const val IS_NEURAL_TRAINING = "IS_NEURAL_TRAINING"
    }

}
