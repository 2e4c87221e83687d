/*
 * Linear layout manager whose smooth scrolls take at least the millisecond count given to the
 * constructor. Each smoothScrollToPosition call builds a new LinearSmoothScroller that raises its
 * computed duration to that minimum, then starts it toward the target.
 */
package sk.talberel.messenger.helpers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {
    /**
     * A value of 0 or less leaves every computed time unchanged.
     */
    private int minScrollTime = 0;
    public SpeedyLinearLayoutManager(final Context context, int scrollTime) {
        super(context);
        minScrollTime = scrollTime;
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                final int calculatedTime = super.calculateTimeForScrolling(dx);
                // This puts a floor on the time, so short scrolls are slowed down to
                // minScrollTime and long ones keep their computed time.
                return Math.max(minScrollTime, calculatedTime);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
