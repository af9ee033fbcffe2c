/*
 * Maps the type string stored on a Book to an enum value, and toTypeEnum gives Book instances a
 * shorthand for it.
 */
package com.welrelio.reader.reader.presentation

import com.welrelio.reader.reader.repositories.entities.Book

enum class BookType(val type: String) {
    EPUB("epub"),
    TXT("txt"),
    ASSETS("assets"),
    RAW("raw_epub"),
    RAW_TXT("raw_txt");

    companion object {
        fun from(type: String): BookType {
            // Unrecognised strings, such as "pdf", fall back to TXT rather than failing.
            return when (type) {
                EPUB.type -> EPUB
                TXT.type -> TXT
                ASSETS.type -> ASSETS
                RAW.type -> RAW
                RAW_TXT.type -> RAW_TXT
                else -> TXT
            }
        }
    }
}

fun Book.toTypeEnum(): BookType {
    return BookType.from(this.type)
}
