/*
 * Turns a Screen into a started activity: the activity property picks the class by subtype, and
 * startScreen builds the intent and applies the screen's arguments.
 */
package com.welrelio.reader.reader.presentation.navigation

import android.content.Context
import android.content.Intent
import com.welrelio.reader.reader.ui.reading.library.BookDetailsActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity

fun Context.startScreen(
        screen: Screen
) {
    // NEW_TASK lets this start from a non-activity context.
    val intent = Intent(this, screen.activity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    screen.argumentsSetter.invoke(intent)

    startActivity(intent)
}

/**
 * This is exhaustive over the sealed Screen, so a new subtype fails to compile until it is mapped
 * here.
 */
val Screen.activity: Class<*>
    get() = when (this) {
        is ReadingScreen -> ReadingActivity::class.java
        is BookPreviewScreen -> BookDetailsActivity::class.java
    }
