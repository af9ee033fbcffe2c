/*
 * Builds the reading fragments from seven bundled raw JSON resources and turns each one into a
 * Book whose progress comes from Prefs. getBookFragments reads each resource through
 * getJsonFromRaw, parses it and appends it to fragmentsList, which the object keeps between calls.
 * A null context skips the rereading and returns whatever that list last held.
 */
package com.welrelio.reader.reader.repositories.local.fetchers

import android.content.Context
import android.os.Build
import android.util.Log
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.util.Prefs
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

object FragmentsFetcher {

    private val fragmentsIds = arrayOf(
            R.raw.raw_fragment_1, R.raw.raw_fragment_2, R.raw.raw_fragment_3, R.raw.raw_fragment_4,
            R.raw.raw_fragment_5, R.raw.raw_fragment_6, R.raw.raw_fragment_7
    ).toIntArray()

    private var fragmentsList = ArrayList<Book>()

    private fun getJsonFromRaw(context: Context, resource: Int): String? {
        try {
            val resources = context.resources

            val raw = resources.openRawResource(resource)

            val bytes = ByteArray(raw.available())
            raw.read(bytes)
            raw.close()
            return String(bytes, charset("UTF-8"))
        } catch (e: IOException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Logger.getGlobal().log(LogRecord(Level.ALL, "$e"))
            e.printStackTrace()
            return null
        }

    }

    fun getBookFragments(context: Context?): ArrayList<Book> {
        // A non-null context starts a fresh list, so each call rebuilds it rather than appending
        // to earlier results.
        if (context != null) fragmentsList = ArrayList()
        else return fragmentsList

        // Only JSONException is caught: a bad document or a missing key stops the loop, and the
        // books added before it are returned.
        try {
            (0 until fragmentsIds.size).asSequence()
                    .map { JSONObject(getJsonFromRaw(context, fragmentsIds[it])) }
                    .forEach { jsonObject ->
                        Log.d("RAW", "Fragment as JSON :: $jsonObject")
                        val book = Book().apply {
                            id = jsonObject.getInt("id")
                            title = jsonObject.getString("title")
                            rawText = jsonObject.getString("raw_text")
                            type = "assets"
                            // id is assigned just above inside apply, so progress is looked up by
                            // the fragment's own JSON id.
                            progress = Prefs.getInstance(context).getFragmentProgress(id)
                        }
                        Log.d("Fetcher", "Progress :: ${book.progress}, title :: ${book.title}")
                        fragmentsList.add(book)
                    }


        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return fragmentsList
    }
}
