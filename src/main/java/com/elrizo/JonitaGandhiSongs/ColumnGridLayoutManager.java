package com.elrizo.JonitaGandhiSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom {@link GridLayoutManager} that adapts the number of columns in the view to the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Attached RecyclerView
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count
     */
    protected int spanCount;


    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    /**
     * Creates the layout manager with the given initial span count.
     *
     * @param context          The current context.
     * @param initialSpanCount The initial span count.
     */
    public ColumnGridLayoutManager(final Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }


    // ------------------------------------------------------------------------
    // PRIVATE
    // ------------------------------------------------------------------------
    /**
     * Calculate span count regarding new RecyclerView width.
     *
     * @return The span count.
     */
    protected final int computeSpanCount(final int initialSpanCount) {


        RecyclerView recyclerView = recyclerViewRef.get();
        if (null == recyclerView) {
            return initialSpanCount;
        }


        // We get the recycler view from weak reference. If it is not yet measured
        // the width will be zero. So register a global layout listener to postpone
        // the computation until we get a non zero value.
        int width = recyclerView.getWidth();
        // Before the first layout the width is 0; computing with it would divide a zero width, so
        // the count is fixed once a layout pass gives a real width.
        if (0 == width) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return initialSpanCount;
        }


        Context context = recyclerView.getContext();

        if (ScreenUtils.isTablet(context)) {

            // on a tablet, pick the span count whose column width is
            // closest to the ideal column width

            // calculate the ideal column width
            int idealColWidth = ScreenUtils.getIdealGridWidth(context) / initialSpanCount;

            int colWidthDiff = Integer.MAX_VALUE;
            int prevColWidthDiff = Integer.MAX_VALUE;
            int returnedSpanCount = initialSpanCount;

            // try up to 9 span counts starting at the initial one
            for (int i = 0 ; i < 9; i++) {
                int spanCount = initialSpanCount + i;

                // calculate the column width per the current span count
                // and compare that with the ideal column width
                int diff = Math.abs(
                        // an estimated potential column width
                        (width / spanCount)
                                // the difference between that estimate and
                                // the ideal column width
                                - idealColWidth
                );

                if (diff < colWidthDiff) {
                    colWidthDiff = diff;
                    returnedSpanCount = spanCount;
                } else if (diff > prevColWidthDiff) {
                    break; // the differences started growing again
                }

                prevColWidthDiff = diff;
            }

            return returnedSpanCount;
        }
        else {
            // if not on a tablet, keep the span count
            return initialSpanCount;
        }
    }


    // ------------------------------------------------------------------------
    // INHERITED
    // ------------------------------------------------------------------------
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);


        // Set the recycler view in the weak reference
        recyclerViewRef = new WeakReference<>(view);

        // Update the span count immediately
        int newSpanCount = computeSpanCount(spanCount);
        super.setSpanCount(newSpanCount);
    }


    @Override
    public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);


        // Cleared so that a pending compute after detaching falls back to the given span count.
        recyclerViewRef = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(final int spanCount) {
        // update our variable with the currently set value
        super.setSpanCount(spanCount);
        // The field follows every count set from outside, including the one set by the superclass
        // constructor; adapted counts are set on the superclass alone, so computeSpanCount always
        // starts from the given value.
        this.spanCount = spanCount;
    }


    // ------------------------------------------------------------------------
    // INNER ELEMENTS
    // ------------------------------------------------------------------------
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        public SpanUpdateListener(final RecyclerView rv) {
            recyclerView = rv;
        }


        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove global layout listener
            // removeOnGlobalLayoutListener exists only from API 16; older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }


            // Update span count now that the view has been laid out
            // The listener is removed first so the layout pass started by setSpanCount does not
            // call it again.
            int newSpanCount = computeSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
        }
    }
}
