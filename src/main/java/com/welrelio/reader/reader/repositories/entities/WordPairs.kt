/*
 * PultusORM row that pairs a scores value with a dateTime under an auto-incremented primary key.
 */
package com.welrelio.reader.reader.repositories.entities

import ninja.sakib.pultusorm.annotations.AutoIncrement
import ninja.sakib.pultusorm.annotations.PrimaryKey

class WordPairs {

    @AutoIncrement
    @PrimaryKey
    var id: Int = 0

    var scores: Int = 0
    var dateTime: Long = 0

}
