/*
 * Holder pairing an integer id with an optional word, defaulting to 0 and null.
 */
package com.welrelio.reader.reader.repositories.dto

class WordItem(
        val id: Int = 0,
        val word: String? = null
)
