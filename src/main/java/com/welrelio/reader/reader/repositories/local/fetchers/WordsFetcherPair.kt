/*
 * Builds WordList collections of WordItemPair from string-array resources. getWords pairs entries
 * of two arrays by position into items whose words differ, and getRightWordsPair pairs each entry
 * of one array with itself. Each call replaces its shared field, oddList or rightList, with a new
 * list, so nothing is cached and the field holds the last result. WordList adds linear lookups by
 * first word or by id.
 */
package com.welrelio.reader.reader.repositories.local.fetchers

import android.content.Context
import android.os.Build
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.dto.WordItemPair
import org.json.JSONException
import java.io.IOException
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

object WordsFetcherPair {

    var oddList: WordList? = null

    var rightList: WordList? = null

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

    fun getWords(context: Context): WordsFetcherPair.WordList {
        oddList = WordList()

        try {
            val firstList = context.resources?.getStringArray(R.array.word_pairs_non_equal_first_words)?.toMutableList() ?: arrayListOf()
            val secondList = context.resources?.getStringArray(R.array.word_pairs_non_equal_second_words)?.toMutableList() ?: arrayListOf()
            // Only the shorter array's length is used, so extra entries in the longer one are
            // dropped; arrays of 10 and 8 give 8 pairs with ids 0 to 7.
            val capacity = if (firstList.size > secondList.size) secondList.size else firstList.size

            (0 until capacity).forEach { id ->
                oddList!!.add(WordItemPair(id, firstList[id].lowercase(), secondList[id].lowercase()))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return oddList as WordsFetcherPair.WordList
    }

    fun getRightWordsPair(context: Context): WordsFetcherPair.WordList {
        rightList = WordList()

        try {
            // Unlike WordsFetcher.getWords, this array is not shuffled, so ids follow resource
            // order and both words of a pair are the same lowercased entry.
            val nameList = context.resources?.getStringArray(R.array.speed_reading_words)?.toMutableList() ?: arrayListOf()

            (0 until nameList.size).forEach { id ->
                rightList!!.add(WordItemPair(id, nameList[id].lowercase(), nameList[id].lowercase()))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return rightList as WordsFetcherPair.WordList
    }

    class WordList : ArrayList<WordItemPair>() {

        /**
         * Returns index of element word. If not present returns -1
         * @param word word
         */
        fun indexOfWord(word: String): Int {
            // Only the first word is compared, case-insensitively, and the lowest matching index
            // wins.
            return (0 until size).firstOrNull { get(it).first.equals(word.lowercase(), ignoreCase = true) } ?: -1
        }

        /**
         * Returns index of element with given id. If not present returns -1
         * @param id id of element
         */
        fun indexOfId(id: Int): Int {
            // With duplicate ids the first one found is returned.
            return (0 until size).firstOrNull { get(it).id == id } ?: -1
        }
    }
}
