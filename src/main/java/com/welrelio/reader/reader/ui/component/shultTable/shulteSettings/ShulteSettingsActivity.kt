/*
 * Shows the Schulte table settings screen, built from one preference XML resource that is kept in
 * the companion object. onCreate uses reflection to look for getFragmentManager. If it is found, a
 * PreferenceFragment (PF) is put into the window content and loads the XML. If not, the
 * preferences are added directly to the activity.
 */
package com.welrelio.reader.reader.ui.component.shultTable.shulteSettings

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment

import com.welrelio.reader.reader.R

class ShulteSettingsActivity : PreferenceActivity() {

 companion object {
     @Suppress("DEPRECATION")
     private var prefs = R.xml.shulte_settings
 }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shulte_settings)
        try {
            // getMethod throws NoSuchMethodException when the method is absent, which sends
            // control to the catch. The catch takes any Exception, so a failure inside the
            // fragment transaction also falls back to the direct path.
            this.javaClass.getMethod("getFragmentManager")
            addResourceApi11AndGreater()
        } catch (e: Exception) {
            addResourceApiLessThan11()
        }
    }

    @Suppress("DEPRECATION")
    private fun addResourceApiLessThan11() {
        addPreferencesFromResource(prefs)
    }

    @SuppressLint("NewApi")
    private fun addResourceApi11AndGreater() {
        fragmentManager.beginTransaction().replace(android.R.id.content, PF()).commit()
    }

    class PF : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // PF is a nested, not inner, class, so it reads the resource id from the companion
            // object rather than from an activity instance.
            addPreferencesFromResource(prefs)
        }
    }

}
