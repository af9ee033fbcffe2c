/*
 * One result row persisted through PultusORM, with an auto-incremented primary key; every value
 * starts at zero.
 */
package com.welrelio.reader.reader.repositories.entities

import ninja.sakib.pultusorm.annotations.AutoIncrement
import ninja.sakib.pultusorm.annotations.PrimaryKey

class LineOfSight {

    @AutoIncrement
    @PrimaryKey
    var id: Int = 0

    var tableSize: Int = 0
    var fieldType: Int = 0
    var countMistakes: Int = 0
    var founded: Int = 0
    var dateTime: Long = 0

}
