/*
 * Couples a page-per-item RecyclerView with an auto scroller, a word highlighter and a speed
 * calculator; the first two receive this view. initAndRestoreProgress must run once the split book
 * is available: it stores the book, derives words per page, clamps the auto speed, sets up the
 * speed calculator and positions the list. Each scroll passes through onScrolled, which feeds the
 * measured speed and updates the current page. Page changes, speed changes, paywall refusals and
 * auto-reader state reach the host through nullable Kotlin function callbacks.
 */
package com.welrelio.reader.reader.ui.reading.reading.views;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrelio.reader.reader.money.controllers.PurchaseController;
import com.welrelio.reader.reader.ui.reading.ScrollSmartProcessingLinearLayoutManager;
import com.welrelio.reader.reader.ui.reading.reading.helpers.AutoScroller;
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook;
import com.welrelio.reader.reader.ui.reading.reading.helpers.SpeedCalculator;
import com.welrelio.reader.reader.ui.reading.reading.helpers.WordsHighlighter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The page list of the reader: one item per page. It keeps the current page, runs the auto
 * readers (scrolling and word highlighting) at the auto speed, and measures the manual speed.
 */
public class ReadingRecyclerView extends RecyclerView {

    /**
     * Speed changes move in 50 wpm steps, and setAutoReadingSpeed keeps the result at 50 or above.
     */
    private static final int SPEED_STEP = 50;
    private static final int MIN_SPEED = 50;
    /** The highest auto-reading speed an unpaid user may set, in words per minute. */
    private static final int FREE_MAX_SPEED = 600;

    private final AutoScroller autoScroller = new AutoScroller(this);
    private final WordsHighlighter wordsHighlighter = new WordsHighlighter(this);
    private final SpeedCalculator speedCalculator = new SpeedCalculator();

    private ReadingBook readingBook = new ReadingBook();
    private int currentPage = 0;
    private int wordsPerPage = 1;
    private int autoReadingSpeed = 100;
    /**
     * Every speed set through setAutoReadingSpeed is capped here. The free limit is checked only
     * in increaseSpeed.
     */
    private int autoReadingMaxSpeed = 1500;
    /**
     * Running total of vertical scroll in pixels since the last init; it gives the speed
     * calculator an absolute position.
     */
    private int scrolledDistance = 0;

    @Nullable private Function0<Unit> onScrollCallback;
    @Nullable private Function0<Unit> onPageChangeListener;
    @Nullable private Function0<Unit> onReadingSpeedChangeListener;
    @Nullable private Function0<Unit> onSpeedViolationListener;
    @Nullable private Function1<Boolean, Unit> onAutoReaderStateChangeListener;

    public ReadingRecyclerView(Context context) {
        super(context);
    }

    public ReadingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the split book, sets the auto speed and opens the page holding progressPercent (the
     * percent read through the end of a page), or restores the given layout state instead.
     */
    public void initAndRestoreProgress(float progressPercent, int autoSpeed, ReadingBook book, @Nullable Parcelable layoutState) {
        readingBook = book;
        // Both divisors are kept at 1 or more: 12000 words over 40 pages gives 300 words per page,
        // and a book with no words still gives 1.
        wordsPerPage = Math.max(1, book.getTotalWords() / Math.max(1, getPagesSize()));
        // With a maximum of 1500, a stored 2000 becomes 1500 and a stored 20 becomes 50.
        autoReadingSpeed = Math.max(MIN_SPEED, Math.min(autoSpeed, autoReadingMaxSpeed));
        scrolledDistance = 0;
        // The view height is 0 before layout, so at least 1 is passed.
        speedCalculator.init(wordsPerPage, Math.max(1, getHeight()), () -> {
            call(onReadingSpeedChangeListener);
            return Unit.INSTANCE;
        });
        if (layoutState != null && getLayoutManager() != null) {
            getLayoutManager().onRestoreInstanceState(layoutState);
            // The current page is recomputed on a later pass, after the restored state has been
            // applied to the layout.
            post(this::updateCurrentPage);
        } else {
            // Converts the percent to a 0-based page. At 25% of 40 pages, round(10) - 1 = 9, the
            // tenth page; 0% gives -1, which is clamped to 0.
            int page = Math.round(progressPercent * getPagesSize() / 100f) - 1;
            scrollToPage(Math.max(0, Math.min(page, getPagesSize() - 1)));
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPagesSize() {
        return readingBook.getPages().size();
    }

    public int getWordsPerPage() {
        return wordsPerPage;
    }

    public int getAutoReadingSpeed() {
        return autoReadingSpeed;
    }

    public void setAutoReadingSpeed(int speed) {
        autoReadingSpeed = Math.max(MIN_SPEED, Math.min(speed, autoReadingMaxSpeed));
        // The listener fires even when the clamped value equals the old one.
        call(onReadingSpeedChangeListener);
    }

    public int getAutoReadingMaxSpeed() {
        return autoReadingMaxSpeed;
    }

    public void setAutoReadingMaxSpeed(int maxSpeed) {
        autoReadingMaxSpeed = maxSpeed;
    }

    public int getManualReadingSpeed() {
        return speedCalculator.getReadingSpeed();
    }

    public int getAvgManualReadingSpeed() {
        return speedCalculator.getAvgSpeed();
    }

    /**
     * True while the page moves by itself: auto stream or fast highlighting.
     */
    public boolean isAutoScrollInProcess() {
        return autoScroller.isRunning() || wordsHighlighter.isRunning();
    }

    /**
     * Raises the auto speed by one step up to the maximum. An unpaid user cannot pass the free
     * limit: the speed stays and the violation listener is called.
     */
    public void increaseSpeed() {
        // The step is capped at the maximum first and then checked against the free limit. At 600,
        // an unpaid user's step to 650 is refused; a speed already above 600 cannot be raised
        // either.
        int speed = Math.min(autoReadingSpeed + SPEED_STEP, autoReadingMaxSpeed);
        if (!PurchaseController.INSTANCE.isPayed() && speed > FREE_MAX_SPEED) {
            call(onSpeedViolationListener);
            return;
        }
        setAutoReadingSpeed(speed);
    }

    public void decreaseSpeed() {
        // At 50 the speed stays 50, because setAutoReadingSpeed clamps it.
        setAutoReadingSpeed(autoReadingSpeed - SPEED_STEP);
    }

    public void showPrevPage() {
        // Steps past the first or last page are skipped before scrollToPage is reached.
        if (currentPage > 0) scrollToPage(currentPage - 1);
    }

    public void showNextPage() {
        if (currentPage < getPagesSize() - 1) scrollToPage(currentPage + 1);
    }

    /**
     * Puts the page at the top of the list. Pages outside the book, and forward jumps refused by
     * the layout manager, are ignored.
     */
    public void scrollToPage(int page) {
        if (page < 0 || page >= getPagesSize()) return;
        // Stopping any fling first keeps its remaining momentum from moving the list after the
        // jump.
        stopScroll();
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null) return;
        layoutManager.scrollToPositionWithOffset(page, 0);
        // A forward target with a locked manager leaves currentPage unchanged.
        if (page > currentPage && layoutManager instanceof ScrollSmartProcessingLinearLayoutManager
                && !((ScrollSmartProcessingLinearLayoutManager) layoutManager).isScrollable()) return;
        setCurrentPage(page);
    }

    public void startOrPauseAutoScroll() {
        autoScroller.resumeOrPause();
        // The listener receives the combined state of both auto readers.
        notifyAutoReaderState();
    }

    public void pauseAutoScroll() {
        autoScroller.pause();
        notifyAutoReaderState();
    }

    public void startOrPauseHighlighter() {
        wordsHighlighter.resumeOrPause();
        notifyAutoReaderState();
    }

    public void pauseHighlighter() {
        wordsHighlighter.pause();
        notifyAutoReaderState();
    }

    public void stopHighlighter() {
        wordsHighlighter.stop();
        notifyAutoReaderState();
    }

    public void setOnScrollCallback(Function0<Unit> callback) {
        onScrollCallback = callback;
    }

    public void setOnPageChangeListener(Function0<Unit> listener) {
        onPageChangeListener = listener;
    }

    public void setOnReadingSpeedChangeListener(Function0<Unit> listener) {
        onReadingSpeedChangeListener = listener;
    }

    public void setOnSpeedViolationListener(Function0<Unit> listener) {
        onSpeedViolationListener = listener;
    }

    public void setOnAutoReaderStateChangeListener(Function1<Boolean, Unit> listener) {
        onAutoReaderStateChangeListener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Zero-distance calls, which RecyclerView makes after layout, skip the speed update but
        // still refresh the page.
        scrolledDistance += dy;
        if (dy != 0) speedCalculator.onScrollPositionChange(scrolledDistance);
        updateCurrentPage();
        call(onScrollCallback);
    }

    /**
     * The current page is the first visible one, or the next one once less than half of it is
     * still on screen.
     */
    private void updateCurrentPage() {
        if (!(getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first == NO_POSITION) return;
        View firstView = layoutManager.findViewByPosition(first);
        // A bottom above half the height means most of the page has scrolled off. For a 1000 px
        // page with its bottom at 400, the next page becomes current; the last page never advances
        // past the end.
        if (firstView != null && firstView.getBottom() < firstView.getHeight() / 2 && first + 1 < getPagesSize()) {
            first++;
        }
        setCurrentPage(first);
    }

    private void setCurrentPage(int page) {
        // Repeated values are ignored, so the listener fires once per real page change.
        if (page == currentPage) return;
        currentPage = page;
        call(onPageChangeListener);
    }

    private void notifyAutoReaderState() {
        if (onAutoReaderStateChangeListener != null) {
            // True while either reader runs; false only when neither does.
            onAutoReaderStateChangeListener.invoke(autoScroller.isRunning() || wordsHighlighter.isRunning());
        }
    }

    /**
     * Null callbacks are skipped, so every listener is optional.
     */
    private static void call(@Nullable Function0<Unit> listener) {
        if (listener != null) listener.invoke();
    }
}
