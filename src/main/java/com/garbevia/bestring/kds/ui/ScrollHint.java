package com.garbevia.bestring.kds.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Wires an overflow cue to a scroll pane's position. The cue is visible whenever the
 * content extends more than {@link #SLACK_PX} past the bottom edge, and hidden otherwise.
 * It is recomputed from the measured overhang on scroll and on layout, so a late layout
 * pass that grows the content still shows it.
 */
final class ScrollHint {

    /**
     * Raw pixels, not dp.
     */
    private static final int SLACK_PX = 48;

    private ScrollHint() {
    }

    static void attach(ScrollView pane, View hint) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                View content = pane.getChildAt(0);
                // Overhang is the content height past the padded viewport. Content 1000, scrollY
                // 200, pane 700 and no padding give 100, which is over 48, so the cue shows.
                int overhang = content == null ? 0
                        : content.getHeight() - pane.getScrollY() - pane.getHeight()
                                + pane.getPaddingTop() + pane.getPaddingBottom();
                hint.setVisibility(overhang > SLACK_PX ? View.VISIBLE : View.GONE);
            }
        };
        // Neither listener is ever removed, so they live as long as the pane.
        pane.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                update.run();
            }
        });
        pane.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Posted so the check runs after the layout pass completes, rather than changing
                // visibility inside it.
                pane.post(update);
            }
        });
        // The first check is also posted, so it runs once the pane has been measured.
        pane.post(update);
    }
}
