/*
 * A Serializable book record stored by the ORM. It holds the text source, reading progress, file
 * paths and cover bytes; being Serializable lets it travel in intent extras, as the picker result
 * does.
 */
package com.welrelio.reader.reader.repositories.entities

import ninja.sakib.pultusorm.annotations.AutoIncrement
import ninja.sakib.pultusorm.annotations.PrimaryKey
import java.io.Serializable

class Book : Serializable {

    /**
     * Keep at 0 before insert; the ORM assigns the auto-incremented key.
     */
    @AutoIncrement
    @PrimaryKey
    var id: Int = 0

    var title: String = ""
    var author: String? = null
    var language: String? = null
    var type: String = ""
    var rawResId: Int = 0
    var rawText: String = ""
    var progress: Float = 0f
    var filePath: String? = null
    var convertedFilePath: String? = null
    var coverAsBytes: ByteArray? = null

}
