/*
 * Holder for an id and two optional strings, defaulting to 0 and null.
 */
package com.welrelio.reader.reader.repositories.dto

class WordItemPair(
        val id: Int = 0,
        val first: String? = null,
        val second: String? = null
)
