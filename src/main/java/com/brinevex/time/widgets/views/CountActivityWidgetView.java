/*
 * Widget for an activity counted toward a target. refresh shows "amount / count" from the current
 * activity, fills the ring by the ratio of the two, and chooses a status icon in the same fixed
 * order as the check widget. Each toggle override hides the quantity text and then calls the base
 * method, so every status view also removes the count.
 */
package com.brinevex.time.widgets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brinevex.time.R;
import com.brinevex.time.utils.Env;

public class CountActivityWidgetView extends AppWidgetView {
    protected TextView quantityView;
    protected int currentValue;
    protected String name;
    protected int color;

    public CountActivityWidgetView(Context context) {
        super(context);
        init();
    }

    public CountActivityWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void refresh() {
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
            // Both numbers come from currentActivity, not from currentValue; for example, 3 done
            // with a count of 5 shows "3 / 5".
            quantityView.setText(getCurrentActivity().getAmountThisPeriod() + " / " + getCurrentActivity().getCount());
            quantityView.setTextColor(textColor);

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
     * Gives a percentage of the period's count. A goal with 3 of 5 gives 60. A limit gives the
     * share still left: 40 for 3 of 5, and -20 for 6 of 5, which refresh draws as 0. The float
     * cast keeps the fraction; integer division would make 3/5 equal to zero.
     */
    public float getProgress() {
        if (isSimple())
            return 0;

        float progress;
        if (isLimit()) {
            progress = (1 - ((float) getCurrentActivity().getAmountThisPeriod() / getCurrentActivity().getCount())) * 100;
        } else {
            progress = ((float) getCurrentActivity().getAmountThisPeriod() / getCurrentActivity().getCount()) * 100;
        }

        return progress;
    }

    /**
     * A limit succeeds while the amount has not passed the count (progress 0 or more, so exactly 5
     * of 5 still counts). A goal succeeds once progress reaches 100. Simple activities never
     * report success, so neither reached icon appears for them.
     */
    public boolean getSuccessful() {
        if (isSimple())
            return false;

        else if (isLimit())
            return getProgress() >= 0;

        else
            return getProgress() >= 100;
    }

    /**
     * Hides the count first; the base method then hides the label and shows the status icon.
     */
    @Override
    public void toggleGoalReachedView () {
        quantityView.setVisibility(GONE);


        super.toggleGoalReachedView();
    }

    @Override
    public void toggleLimitReachedView () {
        quantityView.setVisibility(GONE);
        super.toggleLimitReachedView();
    }

    @Override
    public void toggleArchivedView () {
        quantityView.setVisibility(GONE);
        super.toggleArchivedView();
    }

    @Override
    public void toggleDayOffView() {
        quantityView.setVisibility(GONE);
        super.toggleDayOffView();
    }

    @Override
    public void toggleNeedPrimeView() {
        quantityView.setVisibility(GONE);
        super.toggleNeedPrimeView();
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void setCurrentValue(int value) {
        currentValue = value;
    }

    public void setTitle (String name) {
        this.name = name;
    }

    @Override
    protected Integer getInnerLayoutId() {
        return R.layout.widget_item_count;
    }

    /**
     * Uses the same sizing as the check widget. Only the label's text size is capped here;
     * quantityView keeps the size set by its layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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
        // Looked up here because the base class does not resolve this id. The base constructor has
        // already inflated widget_item_count, so the view exists by this point.
        quantityView = findViewById(R.id.quantity_view);

        // Preview-only sample data for the layout editor.
        if (isInEditMode()) {
            this.currentValue = 4;
            this.name = "Wake up early";
            this.habitColor = ContextCompat.getColor(getContext(), R.color.theme_blue);

            refresh();
        }
    }
}
