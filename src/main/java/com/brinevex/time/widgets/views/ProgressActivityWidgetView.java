/*
 * Renders a home-screen widget tile for an activity tracked by a numeric value, on top of the
 * shared tile machinery in AppWidgetView. Callers set the title and current value through the
 * setters, then call refresh. refresh paints the backgrounds in habitColor, shows either the value
 * as text or a plus icon, and repositions the child views for that state. Archived, day-off and
 * missing-prime states are then layered on through the overridden toggles, each of which first
 * hides the streak container.
 */
package com.brinevex.time.widgets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brinevex.time.R;
import com.brinevex.time.utils.Utils;

public class ProgressActivityWidgetView extends AppWidgetView {
    protected TextView progressTextView;

    protected int color;
    /**
     * Null means nothing has been recorded; any non-null value, even 0.0, counts as recorded, so
     * getProgress and getSuccessful depend only on nullness and not on the number.
     */
    protected Double currentProgress;
    protected String name;

    public ProgressActivityWidgetView(Context context) {
        super(context);
        init();
    }

    public ProgressActivityWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void refresh() {
        // Does nothing while any of the shared paints or the frame is null, so calling refresh
        // before they exist leaves the tile untouched.
        if (frameBackgroundPaint == null || firstBackgroundPaint == null || frame == null) {
            return;
        }

        // Masking and ORing in 0xE6000000 replaces the alpha byte of the resolved white, giving a
        // slightly translucent text color shared by the label and the progress text.
        int themeColor = (ContextCompat.getColor(getContext(), R.color.white) & 0x00FFFFFF) | 0xE6000000;

        // With a value set this gives progress 100 and success true; with null it gives 0 and
        // false, so the bar is only ever full or empty.
        float progress = getProgress();
        boolean successful = getSuccessful();

        // The streak counter is never shown for this tile, so it is hidden on every refresh
        // whichever branch runs below.
        streakContainerView.setVisibility(View.GONE);
        progressView.setProgress(progress);
        frameBackgroundPaint.setColor(habitColor);
        // Frame and inner background share habitColor but differ in alpha (200 versus 175 out of
        // 255), which makes the inner one slightly more transparent.
        frameBackgroundPaint.setAlpha(200);
        frame.setBackground(frameBackground);
        firstBackgroundPaint.setColor(habitColor);
        firstBackgroundPaint.setAlpha(175);
        widgetBackground.setBackground(firstBackground);

        labelView.setText(name);
        labelView.setTextColor(themeColor);

        if (successful) {
            statusIconView.setVisibility(View.VISIBLE);

            progressTextView.setVisibility(View.VISIBLE);
            // Formats with two decimals in the default locale, for example 94.0 becomes "94.00",
            // or "94,00" where the comma is the decimal separator.
            progressTextView.setText(String.format("%.2f", currentProgress));
            progressTextView.setTextColor(themeColor);

            toggleGoalReachedView();
        } else {
            statusIconView.setVisibility(View.VISIBLE);
            // Without a value the status icon switches to the plus image and the number is hidden
            // before toggleNotSetView repositions the icon and the label.
            statusIconView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_plus_progress));

            progressTextView.setVisibility(View.GONE);

            toggleNotSetView();
        }

        // These overlays run after the goal or not-set layout, and in this order, so their
        // superclass toggles apply on top of whatever the branch above set up.
        if (currentActivity.getArchivedAt() != null) {
            toggleArchivedView();
        }

        if (!activityEnabled) {
            toggleDayOffView();
        }

        if (!hasPrime) {
            toggleNeedPrimeView();
        }

        requestLayout();
        postInvalidate();
    }

    public float getProgress() {
        return currentProgress != null ? 100 : 0F;
    }

    public boolean getSuccessful() {
        return currentProgress != null;
    }

    public void toggleNotSetView() {
        // Lays out a 32 dp square status icon with 10 dp below it and a full-width label 25 dp
        // from the top, with dp values converted to pixels for the current display density.
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(32F, getContext())),
                Math.round(Utils.convertDpToPixel(32F, getContext())),
                Gravity.CENTER
        );
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );

        statusParams.setMargins(
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                0,
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                Math.round(Utils.convertDpToPixel(10F, getContext())));

        labelParams.setMargins(
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                Math.round(Utils.convertDpToPixel(25F, getContext())),
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                0
        );

        statusIconView.setLayoutParams(statusParams);
        labelView.setLayoutParams(labelParams);
    }

    @Override
    public void toggleGoalReachedView() {
        // Places the progress text 45 dp from the top before the superclass applies its
        // goal-reached state.
        streakContainerView.setVisibility(View.GONE);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );

        progressParams.setMargins(
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                Math.round(Utils.convertDpToPixel(45F, getContext())),
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                0
        );

        progressTextView.setLayoutParams(progressParams);
        super.toggleGoalReachedView();
    }

    @Override
    public void toggleArchivedView() {
        streakContainerView.setVisibility(View.GONE);
        super.toggleArchivedView();
    }

    @Override
    public void toggleDayOffView() {
        streakContainerView.setVisibility(View.GONE);
        super.toggleDayOffView();
    }

    @Override
    public void toggleNeedPrimeView() {
        streakContainerView.setVisibility(View.GONE);
        super.toggleNeedPrimeView();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCurrentProgress(Double currentProgress) {
        this.currentProgress = currentProgress;
    }

    public void setTitle(String name) {
        this.name = name;
    }

    @Override
    protected Integer getInnerLayoutId() {
        return R.layout.widget_item_progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are re-wrapped as EXACTLY with the sizes the parent offered, so AT_MOST
        // specs are treated as fixed sizes.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        float heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY);
        // The label font is 16% of the height in pixels, for example 32 px for a 200 px tall tile,
        // and it is set before super.onMeasure so the new size is measured.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightSize * 0.16f);

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

    private void init() {
        // refresh and toggleGoalReachedView use this reference directly, so the inner layout must
        // contain progress_view.
        progressTextView = findViewById(R.id.progress_view);

        if (isInEditMode()) {
            // A sample value and title so the layout editor draws the tile in its recorded state.
            currentProgress = 94D;
            name = "Weight";
            // Only reached in the layout editor to draw a sample tile.
            habitColor = ContextCompat.getColor(getContext(), R.color.theme_blue);
            refresh();
        }
    }
}
