/*
 * Stores app settings, training results and course position as typed key-value pairs in one
 * private SharedPreferences file, read and written through Kotlin properties and getter/setter
 * function pairs. Every getter returns the stored value, or a fixed fallback when the key is
 * absent, so callers never get null. Every setter opens an editor and calls apply(), which updates
 * the shared in-memory map at once and writes to disk in the background. Some keys are private
 * string fields declared at the end of the class and others are inline literals. The companion's
 * getInstance hands one shared instance to all callers.
 */
package com.welrelio.reader.reader.util

import android.content.Context
import android.content.SharedPreferences

import com.welrelio.reader.reader.ui.course.modules.moduleitems.CourseProgress

/**
 * The Context is held for the life of the object; when created through getInstance, it is
 * whichever Context the first caller passed.
 */
class Prefs(val context: Context) {

    /**
     * Name of the preference file; changing it points every accessor at a new, empty file, so all
     * getters fall back to their defaults.
     */
    private val USER_PREFS = "userPrefs"

    /**
     * Opened once at construction; every accessor below goes through this one handle, so all of
     * them see the same in-memory values.
     */
    private val userPrefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)

    /**
     * Each isShowInfo flag reads as true until a setter stores false, so on a fresh install every
     * one of them is on.
     */
    var isShowInfoSpeed: Boolean
        get() = userPrefs.getBoolean(INFO_SPEED, true)
        set(value) = userPrefs.edit().putBoolean(INFO_SPEED, value).apply()

    var isShowInfoShult: Boolean
        get() = userPrefs.getBoolean(INFO_SHULTE, true)
        set(value) = userPrefs.edit().putBoolean(INFO_SHULTE, value).apply()

    var isShowInfoRemember: Boolean
        get() = userPrefs.getBoolean(INFO_REMEMBER, true)
        set(value) = userPrefs.edit().putBoolean(INFO_REMEMBER, value).apply()

    var isShowInfoPairs: Boolean
        get() = userPrefs.getBoolean(INFO_PAIRS, true)
        set(value) = userPrefs.edit().putBoolean(INFO_PAIRS, value).apply()

    var isShowInfoNeural: Boolean
        get() = userPrefs.getBoolean(INFO_NEURAL, true)
        set(value) = userPrefs.edit().putBoolean(INFO_NEURAL, value).apply()

    var isShowInfoLineOfSight: Boolean
        get() = userPrefs.getBoolean(INFO_LINE_OF_SIGHT, true)
        set(value) = userPrefs.edit().putBoolean(INFO_LINE_OF_SIGHT, value).apply()

    var isShowInfoGreenDot: Boolean
        get() = userPrefs.getBoolean(INFO_GREEN_DOT, true)
        set(value) = userPrefs.edit().putBoolean(INFO_GREEN_DOT, value).apply()

    var isShowInfoEvenNumbers: Boolean
        get() = userPrefs.getBoolean(INFO_EVEN_NUMBERS, true)
        set(value) = userPrefs.edit().putBoolean(INFO_EVEN_NUMBERS, value).apply()

    var isShowInfoConcentration: Boolean
        get() = userPrefs.getBoolean(INFO_CONCENTRATION, true)
        set(value) = userPrefs.edit().putBoolean(INFO_CONCENTRATION, value).apply()

    /**
     * Reads as 6 before any save; setters here store whatever value is given, with no range check.
     */
    var visibleBalls: Int
        get() = userPrefs.getInt(VISIBLE_BALLS, 6)
        set(value) = userPrefs.edit().putInt(VISIBLE_BALLS, value).apply()

    /**
     * Each neural speed property has its own key and falls back to 200 when unset, so changing one
     * never affects another.
     */
    var neuralSpeed_1: Int
        get() = userPrefs.getInt(SPEED_NEURAL1, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL1, value).apply()

    var neuralSpeed_1_1: Int
        get() = userPrefs.getInt(SPEED_NEURAL11, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL11, value).apply()

    var neuralSpeed_1_1_1: Int
        get() = userPrefs.getInt(SPEED_NEURAL111, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL111, value).apply()

    var neuralSpeed_2_2: Int
        get() = userPrefs.getInt(SPEED_NEURAL22, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL22, value).apply()

    var neuralSpeed_4: Int
        get() = userPrefs.getInt(SPEED_NEURAL4, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL4, value).apply()

    var neuralSpeedFlash_1: Int
        get() = userPrefs.getInt(SPEED_NEURAL_FLASH_1, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL_FLASH_1, value).apply()

    var neuralSpeedFlash_2: Int
        get() = userPrefs.getInt(SPEED_NEURAL_FLASH_2, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL_FLASH_2, value).apply()

    var neuralSpeedFlash_3: Int
        get() = userPrefs.getInt(SPEED_NEURAL_FLASH_3, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL_FLASH_3, value).apply()

    var neuralSpeedWordPairs: Int
        get() = userPrefs.getInt(SPEED_NEURAL_WORD_PAIRS, 200)
        set(value) = userPrefs.edit().putInt(SPEED_NEURAL_WORD_PAIRS, value).apply()

    var flagIsBackSpeed: Boolean
        get() = userPrefs.getBoolean(IS_BACK, false)
        set(value) = userPrefs.edit().putBoolean(IS_BACK, value).apply()

    /**
     * Falls back to 9999 when no score is stored; this key must always be written as a Float,
     * because getFloat throws ClassCastException on a value stored as another type.
     */
    var bestScore: Float
        get() = userPrefs.getFloat(SHULT_BEST_SCORE, 9999f)
        set(value) = userPrefs.edit().putFloat(SHULT_BEST_SCORE, value).apply()

    /**
     * Starts at 100 before any save; the best, average and min values below start at 0, and
     * clearSpeedReading sets those three back to 0.
     */
    var speedReading: Int
        get() = userPrefs.getInt(SPEED_READING, 100)
        set(value) = userPrefs.edit().putInt(SPEED_READING, value).apply()

    var bestSpeedReading: Int
        get() = userPrefs.getInt(BEST_SPEED, 0)
        set(value) = userPrefs.edit().putInt(BEST_SPEED, value).apply()

    var averageSpeedReading: Int
        get() = userPrefs.getInt(AVERAGE_SPEED, 0)
        set(value) = userPrefs.edit().putInt(AVERAGE_SPEED, value).apply()

    var minSpeedReading: Int
        get() = userPrefs.getInt(MIN_SPEED, 0)
        set(value) = userPrefs.edit().putInt(MIN_SPEED, value).apply()

    var countVisible: Int
        get() = userPrefs.getInt(VISIBLE_NUMBERS, 4)
        set(value) = userPrefs.edit().putInt(VISIBLE_NUMBERS, value).apply()

    var greenTimeItem: Int
        get() = userPrefs.getInt(GREEN_TIME_ITEM, 0)
        set(value) = userPrefs.edit().putInt(GREEN_TIME_ITEM, value).apply()

    var fieldType: Int
        get() = userPrefs.getInt(SIGHT_FIELD_TYPE, 0)
        set(value) = userPrefs.edit().putInt(SIGHT_FIELD_TYPE, value).apply()

    var boardSize: Int
        get() = userPrefs.getInt(SIGHT_BOARD_SIZE, 0)
        set(value) = userPrefs.edit().putInt(SIGHT_BOARD_SIZE, value).apply()

    /**
     * Reads -1 while nothing has been saved, so a result of -1 means no stored size unless -1
     * itself was stored.
     */
    var fontSize: Float
        get() = userPrefs.getFloat("font_size", -1f)
        set(size) = userPrefs.edit().putFloat("font_size", size).apply()

    /**
     * The id is part of the key, so each id gets its own entry: id 7 writes "fragment_progress_7";
     * this class never removes these entries.
     */
    fun setFragmentProgress(id: Int, progress: Float) {
        userPrefs.edit().putFloat("fragment_progress_$id", progress).apply()
    }

    /**
     * Returns 0 for any id with no saved progress.
     */
    fun getFragmentProgress(id: Int): Float {
        return userPrefs.getFloat("fragment_progress_$id", 0f)
    }

    /**
     * One key per training: trainingId 3 is stored under "autoreading_speed_for_id_3".
     */
    fun setAutoReadingSpeed(trainingId: Int, speed: Int) {
        userPrefs.edit().putInt("autoreading_speed_for_id_$trainingId", speed).apply()
    }

    /**
     * Falls back to 100 for a trainingId with no saved speed, the same fallback speedReading uses.
     */
    fun getAutoReadingSpeed(trainingId: Int): Int {
        return userPrefs.getInt("autoreading_speed_for_id_$trainingId", 100)
    }

    var vowelsDeliverance: Int
        get() = userPrefs.getInt("vowels_deliverance", 3)
        set(value) = userPrefs.edit().putInt("vowels_deliverance", value).apply()

    var wordsInBlock: Int
        get() = userPrefs.getInt("words_in_block", 0)
        set(value) = userPrefs.edit().putInt("words_in_block", value).apply()

    var beatVolume: Int
        get() = userPrefs.getInt("beat_volume", 8)
        set(value) = userPrefs.edit().putInt("beat_volume", value).apply()

    /**
     * Uses -1 as its unset value like fontSize, but under its own key, so the two sizes change
     * independently.
     */
    var stereoFontSize: Float
        get() = userPrefs.getFloat("stereo_font_size", -1f)
        set(size) = userPrefs.edit().putFloat("stereo_font_size", size).apply()

    var stereoBackground: Int
        get() = userPrefs.getInt("stereo_background", 0)
        set(value) = userPrefs.edit().putInt("stereo_background", value).apply()

    var stereoBlocksPadding: Int
        get() = userPrefs.getInt("stereo_blocks_padding", 0)
        set(value) = userPrefs.edit().putInt("stereo_blocks_padding", value).apply()

    var stereoTextColorId: Int
        get() = userPrefs.getInt("stereo_text_color", 0)
        set(value) = userPrefs.edit().putInt("stereo_text_color", value).apply()

    var shuffledLettersDifficulty: Int
        get() = userPrefs.getInt("shuffled_letters_difficulty", 0)
        set(value) = userPrefs.edit().putInt("shuffled_letters_difficulty", value).apply()

    /**
     * Builds a new CourseProgress on each call from five separate keys; any key never saved reads
     * as 0, so a fresh install gives zero for module, lesson, training and both scores.
     */
    fun getCourseProgress(): CourseProgress {
        val courseProgress = CourseProgress()
        courseProgress.currentModule = userPrefs.getInt(COURSE_CURRENT_MODULE, 0)
        courseProgress.currentLesson = userPrefs.getInt(COURSE_CURRENT_LESSON, 0)
        courseProgress.currentTraining = userPrefs.getInt(COURSE_CURRENT_TRAINING, 0)
        courseProgress.maxScore = userPrefs.getInt(COURSE_MAX_SCORE, 0)
        courseProgress.currentScore = userPrefs.getInt(COURSE_CURRENT_SCORE, 0)
        return courseProgress
    }

    /**
     * All five fields go through one editor and a single apply(), so they are stored together
     * instead of through five separate edits.
     */
    fun saveCourseProgress(courseProgress: CourseProgress) {
        userPrefs.edit().putInt(COURSE_CURRENT_MODULE, courseProgress.currentModule)
            .putInt(COURSE_CURRENT_LESSON, courseProgress.currentLesson)
            .putInt(COURSE_CURRENT_TRAINING, courseProgress.currentTraining)
            .putInt(COURSE_MAX_SCORE, courseProgress.maxScore)
            .putInt(COURSE_CURRENT_SCORE, courseProgress.currentScore)
            .apply()
    }

    fun getCourseGreenDotProgress(): Int {
        return userPrefs.getInt("CourseGreenDotProgress", 0)
    }

    /**
     * The argument is named seconds; getCourseGreenDotProgress returns 0 until this is called.
     */
    fun saveCourseGreenDotProgress(seconds: Int) {
        userPrefs.edit().putInt("CourseGreenDotProgress", seconds).apply()
    }

    /**
     * Read-only property; saveCourseNeuralStep is the only writer of this key in this class.
     */
    val courseNeuralStep: Int get() {
        return userPrefs.getInt("CourseNeuralStep", 0)
    }

    fun saveCourseNeuralStep(step: Int) {
        userPrefs.edit().putInt("CourseNeuralStep", step).apply()
    }

    /**
     * Returns -1 until a result has been saved.
     */
    fun getCourseSpeedReadingResult(): Int {
        return userPrefs.getInt("CourseSpeedReadingResult", -1)
    }

    fun saveCourseSpeedReadingResult(result: Int) {
        userPrefs.edit().putInt("CourseSpeedReadingResult", result).apply()
    }

    fun isNeuralAcceleratorFinished(): Boolean {
        return userPrefs.getBoolean("NeuralAcceleratorFinished", false)
    }

    fun setNeuralAcceleratorIsFinished(finished: Boolean) {
        userPrefs.edit().putBoolean("NeuralAcceleratorFinished", finished).apply()
    }

    /**
     * With neither key saved, minute 0 and hour 20 give a schedule of 20:00; the hour and minute
     * are saved separately, so saving only the hour leaves the minute at its stored value or 0.
     */
    val notificationScheduleMinute: Int get() {
        return userPrefs.getInt("NotificationScheduleMinute", 0)
    }

    fun saveNotificationScheduleMinute(result: Int) {
        userPrefs.edit().putInt("NotificationScheduleMinute", result).apply()
    }

    val notificationScheduleHour: Int get() {
        return userPrefs.getInt("NotificationScheduleHour", 20)
    }

    fun saveNotificationScheduleHour(result: Int) {
        userPrefs.edit().putInt("NotificationScheduleHour", result).apply()
    }

    /**
     * Counts as disabled until set to true.
     */
    fun isLocalNotificationEnabled(): Boolean {
        return userPrefs.getBoolean("isLocalNotificationEnabled", false)
    }

    fun setLocalNotificationEnabled(enabled: Boolean) {
        userPrefs.edit().putBoolean("isLocalNotificationEnabled", enabled).apply()
    }

    /**
     * Sets the values read by bestSpeedReading, averageSpeedReading and minSpeedReading to 0, each
     * through its own editor and apply(); speedReading itself is left unchanged.
     */
    fun clearSpeedReading() {
        userPrefs.edit().putInt(BEST_SPEED, 0).apply()
        userPrefs.edit().putInt(AVERAGE_SPEED, 0).apply()
        userPrefs.edit().putInt(MIN_SPEED, 0).apply()
    }

    fun shouldContinueCourseAfterSpeedReading(): Boolean {
        return userPrefs.getBoolean("ContinueCourseAfterSpeedReading", false)
    }

    fun setContinueCourseAfterSpeedReading(shouldContinue: Boolean) {
        userPrefs.edit().putBoolean("ContinueCourseAfterSpeedReading", shouldContinue).apply()
    }

    companion object {
        /**
         * Holds the shared instance; it is public and mutable, so setting it to null makes the
         * next getInstance call build a new Prefs.
         */
        var instance: Prefs? = null

        @Synchronized
        fun getInstance(context: Context): Prefs {
            if (instance == null) {
                instance = Prefs(context)
            }
            // The cast succeeds because the branch above has just filled instance while the lock
            // is still held.
            return instance as Prefs
        }
    }

    /**
     * These keys are declared after the accessors, but they are read only inside getters, setters
     * and functions, which run after construction has assigned them, so their position causes no
     * null key.
     */
    private val SHULT_BEST_SCORE = "SHULT_BEST_SCORE"
    private val VISIBLE_NUMBERS = "VISIBLE_NUMBERS"
    private val VISIBLE_BALLS = "VISIBLE_BALLS"
    private val SPEED_READING = "SPEED_READING"
    private val SPEED_NEURAL = "SPEED_NEURAL"
    private val SPEED_NEURAL1 = "SPEED_NEURAL1"
    private val SPEED_NEURAL11 = "SPEED_NEURAL11"
    private val SPEED_NEURAL111 = "SPEED_NEURAL111"
    private val SPEED_NEURAL22 = "SPEED_NEURAL22"
    private val SPEED_NEURAL4 = "SPEED_NEURAL4"
    private val SPEED_NEURAL_FLASH_1 = "SPEED_NEURAL_FLASH_1"
    private val SPEED_NEURAL_FLASH_2 = "SPEED_NEURAL_FLASH_2"
    private val SPEED_NEURAL_FLASH_3 = "SPEED_NEURAL_FLASH_3"
    private val SPEED_NEURAL_WORD_PAIRS = "SPEED_NEURAL_WORD_PAIRS"
    private val IS_BACK = "IS_BACK"
    private val BEST_SPEED = "BEST_SPEED"
    private val AVERAGE_SPEED = "AVERAGE_SPEED"
    private val MIN_SPEED = "MIN_SPEED"
    private val GREEN_TIME_ITEM = "GREEN_TIME_ITEM"

    private val SIGHT_BOARD_SIZE = "SIGHT_BOARD_SIZE"
    private val SIGHT_FIELD_TYPE = "SIGHT_FIELD_TYPE"

    private val INFO_CONCENTRATION = "INFO_CONCENTRATION"
    private val INFO_EVEN_NUMBERS = "INFO_EVEN_NUMBERS"
    private val INFO_GREEN_DOT = "INFO_GREEN_DOT"
    private val INFO_LINE_OF_SIGHT = "INFO_LINE_OF_SIGHT"
    private val INFO_NEURAL = "INFO_NEURAL"
    private val INFO_PAIRS = "INFO_PAIRS"
    private val INFO_REMEMBER = "INFO_REMEMBER"
    private val INFO_SHULTE = "INFO_SHULTE"
    private val INFO_SPEED = "INFO_SPEED"
    /**
     * The course keys are read and written only as a group, by getCourseProgress and
     * saveCourseProgress.
     */
    private val COURSE_CURRENT_MODULE = "COURSE_CURRENT_MODULE"
    private val COURSE_CURRENT_LESSON = "COURSE_CURRENT_LESSON"
    private val COURSE_CURRENT_TRAINING = "COURSE_CURRENT_TRAINING"

    private val COURSE_CURRENT_SCORE = "COURSE_CURRENT_SCORE"
    private val COURSE_MAX_SCORE = "COURSE_MAX_SCORE"
}
