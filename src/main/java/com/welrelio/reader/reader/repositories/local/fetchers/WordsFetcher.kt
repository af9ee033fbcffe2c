package com.welrelio.reader.reader.repositories.local.fetchers

import android.content.Context
import android.os.Build
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.dto.WordItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Collections
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

object WordsFetcher {
    /**
     * The cache of getWords. getDoubleWords keeps its own in doublePositionList.
     */
    var positionList: WordList? = null
    var doublePositionList: WordList? = null


    //Read Json from raw file and return String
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

    //Fetching shuffled list of words from the string array resource
    fun getWords(context: Context): WordsFetcher.WordList {
        // Once the list is built it is returned unchanged. The shuffle happens only on the first
        // call, so word order stays fixed afterwards.
        if (positionList != null)
            return positionList as WordsFetcher.WordList
        positionList = WordList()


        try {
            val nameList = context.resources?.getStringArray(R.array.speed_reading_words)?.toMutableList() ?: arrayListOf()

            // Ids are assigned after the shuffle, so they are positions in the shuffled order. For
            // example, three words get ids 0, 1 and 2 whatever their order in the resource.
            Collections.shuffle(nameList)

            (0 until nameList.size)
                    .forEach { id ->
                        positionList!!.add(WordItem(id, nameList[id].lowercase()))
                    }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return positionList as WordsFetcher.WordList
    }

    fun getDoubleWords(context: Context): WordsFetcher.WordList {
        if (doublePositionList != null)
            return doublePositionList as WordList
        doublePositionList = WordList()


        // On a JSONException the words added so far are kept. doublePositionList stays non-null, so
        // later calls return that partial list.
        try {
            val wordsJson = JSONArray(getJsonFromRaw(context, R.raw.raw_words))
            (0 until wordsJson.length()).asSequence()
                    .map { wordsJson.get(it) as JSONObject }
                    .filter { 4 <= it.getString("word").length && 7 >= it.getString("word").length }
                    .forEach {
                        doublePositionList!!.add(WordItem(it.getInt("id"), it.getString("word").lowercase()))
                    }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return doublePositionList as WordsFetcher.WordList
    }

    class WordList : ArrayList<WordItem>() {
        /**
         * Returns index of element word. If not present returns -1
         * @param word word
         */
        fun indexOfWord(word: String): Int {
            // Matches ignore case and return the first hit.
            return (0 until size).firstOrNull { get(it).word.equals(word.lowercase(), ignoreCase = true) } ?: -1
        }

        /**
         * Returns index of element with given id. If not present returns -1
         * @param id id of element
         */
        fun indexOfId(id: Int): Int {
            return (0 until size).firstOrNull { get(it).id == id } ?: -1
        }
    }
}
