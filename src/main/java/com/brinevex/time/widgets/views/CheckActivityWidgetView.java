/*
 * Widget for an activity tracked as a single checked or unchecked state. The setters store the
 * title and check state, and refresh turns them, along with the base class fields, into the streak
 * text, the progress ring, the tinted backgrounds and at most one status icon. getProgress and
 * getSuccessful read checkState and the activity type to choose a full or empty ring and decide
 * which status, if any, replaces the label.
 */
package com.brinevex.time.widgets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.brinevex.time.R;
import com.brinevex.time.utils.Env;

public class CheckActivityWidgetView extends AppWidgetView {
    protected String name;

    protected boolean checkState;

    public CheckActivityWidgetView(Context context) {
        super(context);
        // Runs after the base constructor has inflated widget_item_check and resolved the shared
        // views.
        init();
    }

    public CheckActivityWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void refresh() {
        // Does nothing when the inflated layout has no frame view.
        if (frameBackgroundPaint != null && frame != null) {
            int textColor = ContextCompat.getColor(getContext(), R.color.white);
            // force the text alpha to 0xE6
            textColor = (textColor & 0x00FFFFFF) | 0xE6000000;
            float progress = getProgress();
            boolean successState = getSuccessful();

            streakView.setText(String.valueOf(currentStreak));
            progressView.setProgress(progress < 0 ? 0 : progress);
            frameBackgroundPaint.setColor(habitColor);
            frameBackgroundPaint.setAlpha(200);

            frame.setBackground(frameBackground);

            firstBackgroundPaint.setColor(habitColor);
            firstBackgroundPaint.setAlpha(175);
            widgetBackground.setBackground(firstBackground);

            labelView.setText(name);
            labelView.setTextColor(textColor);

            // The status checks run in this fixed order, and each later toggle overwrites the icon
            // set by an earlier one, so locked outranks day off, day off outranks archived, and
            // archived outranks goal or limit reached. None of them sets hidden views back to
            // VISIBLE.
            if (isGoal() && successState) {
                toggleGoalReachedView();
            }

            if (isLimit() && !successState) {
                toggleLimitReachedView();
            }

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
    }

    /**
     * A limit inverts the ring: unchecked shows 100 and checked shows 0. Goal and simple
     * activities show 100 only when checked.
     */
    public float getProgress() {
        if (isLimit()) {
            return checkState ? 0 : 100;
        } else  {
            return checkState ? 100 : 0;
        }
    }

    /**
     * For goal and simple activities, checked means success. For a limit, checking means the limit
     * was hit, so success is the unchecked state.
     */
    public boolean getSuccessful() {
        if (isSimple())
            return checkState;

        else if (isLimit())
            return !checkState;

        else
            return checkState;
    }

    public void setCheckState (boolean state) {
        checkState = state;
    }

    public void setTitle (String name) {
        this.name = name;
    }

    @Override
    protected Integer getInnerLayoutId() {
        return R.layout.widget_item_check;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the offered width and height on as EXACTLY specs, so the view fills the space it
        // is given. The label text is capped at 30% of the height: a 100px-tall widget gets at
        // most 30px, or the widgetTextSize dimension if that is smaller. The size is set before
        // super.onMeasure so that this pass measures the label with it.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        float parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childSize = parentWidth;

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int)parentHeight, MeasureSpec.EXACTLY);

        float progressBarTextSize = Math.min(parentHeight * .3f, Env.getDimension(
                getContext(),
                R.dimen.widgetTextSize
        ));

        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, progressBarTextSize);
        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    private void init() {
        // Sample values used only in the layout editor preview; at runtime the setters supply
        // them.
        if (isInEditMode()) {
            this.name = "Wake up early";
            this.habitColor = ContextCompat.getColor(getContext(), R.color.theme_blue);

            refresh();
        }
    }
}
