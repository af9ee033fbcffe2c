package com.welrelio.reader.reader.ui.course.modules.moduleitems

import android.content.Context
import android.content.Intent

/**
 * A training started from the course: the activity plus the preset extras it receives.
 */
class ModuleTraining(
        private val activityClass: Class<*>,
        private val extras: HashMap<String, Any>
) : ModuleItem() {

    /**
     * Each extra keeps its own type, so the training reads an Int preset with getIntExtra and a
     * flag with getBooleanExtra or hasExtra.
     */
    fun getIntent(context: Context): Intent {
        val intent = Intent(context, activityClass)
        intent.putExtra("IS_MODULE_TRAINING", true)
        for ((key, value) in extras) {
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
            }
        }
        return intent
    }
}
