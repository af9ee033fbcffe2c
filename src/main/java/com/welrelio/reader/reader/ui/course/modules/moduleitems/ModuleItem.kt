package com.welrelio.reader.reader.ui.course.modules.moduleitems

/**
 * One step of a course lesson: a training to start or a dialog to show.
 */
abstract class ModuleItem
