/*
 * PultusORM row that keeps a table size, its Float time and a dateTime under an auto-incremented
 * primary key.
 */
package com.welrelio.reader.reader.repositories.entities

import ninja.sakib.pultusorm.annotations.AutoIncrement
import ninja.sakib.pultusorm.annotations.PrimaryKey

class Shulte {

    @AutoIncrement
    @PrimaryKey
    var id: Int = 0

    var tableSize: Int = 0
    var time: Float = 0f
    var dateTime: Long = 0

}
