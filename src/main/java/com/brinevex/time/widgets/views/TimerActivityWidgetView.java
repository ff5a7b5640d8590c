/*
 * Renders a home-screen widget tile for a timed activity, building on the shared tile machinery in
 * AppWidgetView. Callers set the accumulated seconds, the start timestamp, whether the timer is
 * running and a title, then call refresh. refresh adds the live running span when active and
 * derives progress and success from the activity's total period, according to whether it is a
 * goal, a limit or simple. It shows elapsed time, or remaining time for limits, and switches
 * between an active layout with the status icon and an inactive one with the streak counter.
 * Overlay states hide the time text before the superclass toggles run.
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
import com.brinevex.time.utils.DateTimeUtil;
import com.brinevex.time.utils.Env;
import com.brinevex.time.utils.Utils;

import org.joda.time.DateTime;

public class TimerActivityWidgetView extends AppWidgetView {
    protected TextView timeView;

    /**
     * Seconds accumulated before the current running span; refresh adds the time since startedAt
     * only while isActive is set.
     */
    protected long currentTimeInSeconds;
    /**
     * Compared against DateTime.getMillis, so this is an epoch timestamp in milliseconds.
     */
    protected long startedAt;
    protected boolean isActive;
    protected String title;

    public TimerActivityWidgetView(Context context) {
        super(context);
        init();
    }

    public TimerActivityWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void refresh() {
        // Returns without drawing while frameBackgroundPaint or frame is null.
        if (frameBackgroundPaint == null || frame == null) {
            return;
        }

        int maxSeconds = getCurrentActivity().getTotalPeriodSeconds();
        int themeColor = (ContextCompat.getColor(getContext(), R.color.white) & 0x00FFFFFF) | 0xE6000000;

        // Narrowed to int; running time is added in whole seconds because the integer division
        // truncates, for example 60 stored seconds plus 90,500 ms since startedAt gives 150.
        int effectiveTime = (int) currentTimeInSeconds;

        if (isActive) {
            DateTime now = DateTime.now();
            effectiveTime += (now.getMillis() - startedAt) / 1000;
            // The active or inactive layout is set here, before the overlays below, so any overlay
            // applies on top of it.
            toggleActiveViews();
        } else {
            toggleInactiveViews();
        }

        // Progress and success come from elapsed time before the limit conversion below, for
        // example 150 of 600 seconds gives 25 for a goal or 75 for a limit.
        float progress = getProgress(effectiveTime);
        boolean successful = getSuccessful(effectiveTime);
        // Only an exceeded limit yields negative progress; the bar is clamped to 0, while success
        // was already decided from the raw value.
        float widgetProgress = progress < 0 ? 0 : progress;

        // For limits the displayed time becomes what remains, 600 - 150 = 450 seconds, floored at
        // 0 once the limit has been passed.
        if (isLimit()) {
            effectiveTime = maxSeconds - effectiveTime;

            if (effectiveTime < 0) {
                effectiveTime = 0;
            }
        }

        streakView.setText(String.valueOf(currentStreak));
        progressView.setProgress(widgetProgress);
        frameBackgroundPaint.setColor(habitColor);
        frameBackgroundPaint.setAlpha(200);
        frame.setBackground(frameBackground);
        firstBackgroundPaint.setColor(habitColor);
        firstBackgroundPaint.setAlpha(175);
        widgetBackground.setBackground(firstBackground);

        labelView.setText(title);
        labelView.setTextColor(themeColor);

        timeView.setText(DateTimeUtil.getHumanFromSeconds(effectiveTime));
        timeView.setTextColor(themeColor);

        // Goal-reached and limit-reached overlays apply only while the timer is stopped, and
        // limit-reached only once elapsed time exceeds the period.
        if (!isActive && isGoal() && successful) {
            toggleGoalReachedView();
        }

        if (!isActive && isLimit() && !successful) {
            toggleLimitReachedView();
        }

        if (currentActivity.getArchivedAt() != null) {
            toggleArchivedView();
        }

        // The day-off overlay is skipped while the timer runs, while the archived and prime
        // overlays apply in either state.
        if (!isActive && !activityEnabled) {
            toggleDayOffView();
        }

        if (!hasPrime) {
            toggleNeedPrimeView();
        }

        requestLayout();
        postInvalidate();
    }

    /**
     * Running layout: shows the 32 dp status icon with no margins, hides the streak, and stacks
     * the label 25 dp and the time 45 dp from the top.
     */
    public void toggleActiveViews() {
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(32F, getContext())),
                Math.round(Utils.convertDpToPixel(32F, getContext())),
                Gravity.CENTER
        );
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );

        statusIconView.setVisibility(View.VISIBLE);
        streakContainerView.setVisibility(View.GONE);

        labelParams.setMargins(
                Math.round(Utils.convertDpToPixel(26F, getContext())),
                Math.round(Utils.convertDpToPixel(25F, getContext())),
                Math.round(Utils.convertDpToPixel(26F, getContext())),
                0
        );
        timeParams.setMargins(
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                Math.round(Utils.convertDpToPixel(45F, getContext())),
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                0
        );
        statusParams.setMargins(0, 0, 0, 0);

        labelView.setLayoutParams(labelParams);
        statusIconView.setLayoutParams(statusParams);
        timeView.setLayoutParams(timeParams);
    }

    /**
     * Stopped layout: hides the status icon, shows the streak, drops the label's top margin and
     * lifts the time to 23 dp; the icon keeps a 32 dp bottom margin even while gone.
     */
    public void toggleInactiveViews() {
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(32F, getContext())),
                Math.round(Utils.convertDpToPixel(32F, getContext())),
                Gravity.CENTER
        );
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );

        statusIconView.setVisibility(View.GONE);
        streakContainerView.setVisibility(View.VISIBLE);

        labelParams.setMargins(
                Math.round(Utils.convertDpToPixel(16F, getContext())),
                0,
                Math.round(Utils.convertDpToPixel(16F, getContext())),
                0
        );
        timeParams.setMargins(
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                Math.round(Utils.convertDpToPixel(23F, getContext())),
                Math.round(Utils.convertDpToPixel(20F, getContext())),
                0
        );
        statusParams.setMargins(0, 0, 0, Math.round(Utils.convertDpToPixel(32F, getContext())));

        labelView.setLayoutParams(labelParams);
        statusIconView.setLayoutParams(statusParams);
        timeView.setLayoutParams(timeParams);
    }

    /**
     * Returns a percentage of the activity's total period: time/total*100 for goals, 100 minus
     * that for limits, and 0 for simple activities. The result can fall below 0 or go above 100.
     */
    public float getProgress(int time) {
        if (isSimple()) {
            return 0f;
        }

        if (isLimit()) {
            return (1f - (float) time / (float) currentActivity.getTotalPeriodSeconds()) * 100f;
        }

        return (float) time / (float) currentActivity.getTotalPeriodSeconds() * 100f;
    }

    /**
     * Simple activities never succeed. A limit succeeds while time is at most the period (progress
     * >= 0), and a goal succeeds once time reaches it (progress >= 100); for example, 600 of 600
     * seconds succeeds for both.
     */
    public boolean getSuccessful(int time) {
        if (isSimple()) {
            return false;
        }

        if (isLimit()) {
            return getProgress(time) >= 0;
        }

        return getProgress(time) >= 100;
    }

    @Override
    public void toggleGoalReachedView() {
        // Each overlay override hides the time text first, so the superclass state appears without
        // the clock.
        timeView.setVisibility(View.GONE);
        super.toggleGoalReachedView();
    }

    @Override
    public void toggleLimitReachedView() {
        timeView.setVisibility(View.GONE);
        super.toggleLimitReachedView();
    }

    @Override
    public void toggleArchivedView() {
        timeView.setVisibility(View.GONE);
        super.toggleArchivedView();
    }

    @Override
    public void toggleDayOffView() {
        timeView.setVisibility(View.GONE);
        super.toggleDayOffView();
    }

    @Override
    public void toggleNeedPrimeView() {
        timeView.setVisibility(View.GONE);
        super.toggleNeedPrimeView();
    }

    public void setCurrentTimeInSeconds(long timeInSeconds) {
        this.currentTimeInSeconds = timeInSeconds;
    }

    public void setStartedAt(long timestamp) {
        this.startedAt = timestamp;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected Integer getInnerLayoutId() {
        return R.layout.widget_item_timer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        float heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY);

        // The label font is 30% of the height but never larger than the widgetTextSize dimension,
        // for example 30 px for a 100 px tile unless that dimension is smaller.
        float textSize = Math.min(heightSize * .3f, Env.getDimension(getContext(), R.dimen.widgetTextSize));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

    private void init() {
        timeView = findViewById(R.id.time_view);

        if (isInEditMode()) {
            // A stopped sample of 134 seconds, so the layout editor draws the inactive layout
            // without reading the clock.
            isActive = false;
            currentTimeInSeconds = 134;
            title = "Wake up early";
            habitColor = ContextCompat.getColor(getContext(), R.color.theme_cambridge);
            refresh();
        }
    }
}
