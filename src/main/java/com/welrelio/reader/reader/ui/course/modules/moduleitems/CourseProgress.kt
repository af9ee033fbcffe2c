/*
 * Holds mutable counters for course position and score, all starting at zero, and renders them as
 * labelled multi-line text.
 */
package com.welrelio.reader.reader.ui.course.modules.moduleitems

class CourseProgress {
    var currentModule: Int = 0
    var currentLesson: Int = 0
    var currentTraining: Int = 0
    var currentScore: Int = 0
    var maxScore: Int = 0

    /**
     * A new object yields five lines, each ending in "- 0", and then a trailing newline.
     */
    override fun toString(): String {
        var s = ""
        s += "Current module - $currentModule"
        s += "\nCurrent lesson - $currentLesson"
        s += "\nCurrent training - $currentTraining"
        s += "\nCurrent score - $currentScore"
        s += "\nMax score - $maxScore"
        s += "\n"
        return s
    }
}
