/*
 * Stores one training id with a visit duration as a PultusORM row that has an auto-incremented
 * primary key.
 */
package com.welrelio.reader.reader.repositories.entities

import ninja.sakib.pultusorm.annotations.AutoIncrement
import ninja.sakib.pultusorm.annotations.PrimaryKey

class CourseTrainingVisit(
        var trainingId: Int = 0,
        var visitDuration: Long = 0
) {

    @AutoIncrement
    @PrimaryKey
    var id: Int = 0

}
