/*
 * One PultusORM row that keeps a right-answer count and a maxVisible count with a dateTime, keyed
 * by an auto-incremented id.
 */
package com.welrelio.reader.reader.repositories.entities

import ninja.sakib.pultusorm.annotations.AutoIncrement
import ninja.sakib.pultusorm.annotations.PrimaryKey

class RememberNumber {

    @AutoIncrement
    @PrimaryKey
    var id: Int = 0

    var rightCount: Int = 0
    var maxVisible: Int = 0
    var dateTime: Long = 0

}
