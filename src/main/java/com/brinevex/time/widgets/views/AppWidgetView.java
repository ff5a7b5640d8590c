/*
 * Base class for the activity widget views. Each subclass names a layout, and the constructor
 * inflates it into this FrameLayout. rebuildBackground then looks up the shared child views and
 * builds two tinted drawables, a rounded rectangle and an oval. Callers set the activity, color,
 * streak and flag fields through the setters, and subclass refresh code reads them. The toggle
 * methods replace the label with a centered status icon; they all write the same icon view, so
 * when several run in a row the last drawable set is the one shown.
 */
package com.brinevex.time.widgets.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.brinevex.time.R;
import com.brinevex.time.data.db.models.Activity;
import com.brinevex.time.utils.Utils;

import java.util.Arrays;

public abstract class AppWidgetView extends FrameLayout {
    /**
     * Starting alphas (0 to 255) for the two drawables built in rebuildBackground; the shown
     * subclasses' refresh overwrites them with 175 and 200.
     */
    protected int backgroundAlpha = 150;
    protected int frameAlpha = 150;


    /**
     * The paint of the wrapped rounded-rectangle ShapeDrawable is kept so its color and alpha can
     * be changed later without rebuilding firstBackground.
     */
    protected Paint firstBackgroundPaint;
    protected InsetDrawable firstBackground;

    protected FrameLayout frame;
    protected FrameLayout widgetBackground;

    /**
     * Paint of the oval drawable behind frame, kept for the same reason as firstBackgroundPaint.
     */
    protected Paint frameBackgroundPaint;
    protected InsetDrawable frameBackground;

    protected TextView labelView;
    protected LinearLayout waitContainer;
    protected TextView streakView;
    protected LinearLayout streakContainerView;
    protected LinearLayout actionsContainer;
    protected CircleProgressBar progressView;

    protected int habitColor;
    /**
     * Starts false, so unless setHasPrime(true) is called, the subclasses' refresh ends by showing
     * the locked status icon.
     */
    protected boolean hasPrime;

    private boolean isDarkMode;
    /**
     * Also starts false, which makes refresh show the day-off icon until setActivityEnabled(true)
     * is called.
     */
    protected boolean activityEnabled;
    protected boolean activityArchived;

    protected long currentStreak;
    /**
     * Must be set before isGoal, isLimit, isSimple or a subclass refresh runs, because they call
     * methods on it without a null check.
     */
    protected Activity currentActivity;

    protected AppCompatImageView statusIconView;

    public AppWidgetView(Context context) {
        super(context);
        init();
    }

    public AppWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Builds fresh drawables tinted with the current habitColor, so setHabitColor alone does not
     * recolor existing ones. It also resolves every shared child view by id again; an id missing
     * from the inflated layout leaves its field null, which is why frame is checked below.
     */
    public void rebuildBackground() {
        float radius = dpToPixels(getContext(), 16F);
        // RoundRectShape reads eight values, an x and a y radius for each corner, so filling the
        // array gives all four corners the same radius; at density 2.0 the 16dp radius becomes
        // 32px.
        float[] outerRadii = new float[16];
        Arrays.fill(outerRadii, radius);

        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        final ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        firstBackground = new InsetDrawable(shapeDrawable, 0, 0, 0, 0);
        firstBackgroundPaint = shapeDrawable.getPaint();
        firstBackgroundPaint.setColor(this.habitColor);
        firstBackgroundPaint.setAlpha(this.backgroundAlpha);


        OvalShape shape = new OvalShape();
        final ShapeDrawable frameShapeDrawable = new ShapeDrawable(shape);
        frameBackground = new InsetDrawable(frameShapeDrawable, 0, 0, 0, 0);
        frameBackgroundPaint = frameShapeDrawable.getPaint();
        frameBackgroundPaint.setColor(this.habitColor);
        frameBackgroundPaint.setAlpha(this.frameAlpha);

        widgetBackground = findViewById(R.id.widget_background);
        frame = findViewById(R.id.frame);
        waitContainer = findViewById(R.id.wait_container);
        actionsContainer = findViewById(R.id.action_container);
        labelView = findViewById(R.id.label);
        statusIconView = findViewById(R.id.status_icon);
        streakView = findViewById(R.id.streak);
        streakContainerView = findViewById(R.id.streak_container);
        progressView = findViewById(R.id.custom_progressBar);

        // Only the oval is attached here; firstBackground is put on widgetBackground by the
        // subclasses' refresh.
        if (this.frame != null)
            this.frame.setBackground(frameBackground);
    }

    /**
     * Hides the label and shows a 60dp square success icon, centered with 15dp left and right
     * margins, while the other toggles use 50dp. Like the limit toggle, it leaves the streak
     * container visible, unlike the archived, day-off and locked toggles.
     */
    public void toggleGoalReachedView () {
        int sizeInDp = 60;
        int marginInDp = 15;
        // A new LayoutParams replaces whatever the icon had, so the size and margins do not depend
        // on which toggle ran before.
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext())),
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext()))
                , Gravity.CENTER);
        labelView.setVisibility(GONE);

        statusIconView.setVisibility(VISIBLE);
        statusIconView.setImageDrawable(getResources().getDrawable(R.mipmap.success_circle));
        statusParams.setMargins(Math.round(Utils.convertDpToPixel(marginInDp, getContext())), 0, Math.round(Utils.convertDpToPixel(marginInDp, getContext())),0);
        statusIconView.setLayoutParams(statusParams);
    }

    public void toggleLimitReachedView () {
        int sizeInDp = 50;
        int marginInDp = 15;
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext())),
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext()))
                , Gravity.CENTER);
        labelView.setVisibility(GONE);
        statusIconView.setVisibility(VISIBLE);
        statusIconView.setImageDrawable(getResources().getDrawable(R.mipmap.failed_circle));
        statusParams.setMargins(Math.round(Utils.convertDpToPixel(marginInDp, getContext())), 0, Math.round(Utils.convertDpToPixel(marginInDp, getContext())),0);
        statusIconView.setLayoutParams(statusParams);
    }

    public void toggleArchivedView () {
        int sizeInDp = 50;
        int marginInDp = 15;
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext())),
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext()))
                , Gravity.CENTER);
        streakContainerView.setVisibility(GONE);
        labelView.setVisibility(GONE);
        statusIconView.setVisibility(VISIBLE);
        statusIconView.setImageDrawable(getResources().getDrawable(R.mipmap.status_archived));
        statusParams.setMargins(Math.round(Utils.convertDpToPixel(marginInDp, getContext())), 0, Math.round(Utils.convertDpToPixel(marginInDp, getContext())),0);
        statusIconView.setLayoutParams(statusParams);
    }

    public void toggleDayOffView() {
        int sizeInDp = 50;
        int marginInDp = 15;
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext())),
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext()))
                , Gravity.CENTER);
        streakContainerView.setVisibility(GONE);
        labelView.setVisibility(GONE);
        statusIconView.setVisibility(VISIBLE);
        statusIconView.setImageDrawable(getResources().getDrawable(R.mipmap.status_day_off));
        statusParams.setMargins(Math.round(Utils.convertDpToPixel(marginInDp, getContext())), 0, Math.round(Utils.convertDpToPixel(marginInDp, getContext())),0);
        statusIconView.setLayoutParams(statusParams);
    }

    public void toggleNeedPrimeView() {
        int sizeInDp = 50;
        int marginInDp = 15;
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext())),
                Math.round(Utils.convertDpToPixel(sizeInDp, getContext()))
                , Gravity.CENTER);
        streakContainerView.setVisibility(GONE);
        labelView.setVisibility(GONE);
        statusIconView.setVisibility(VISIBLE);
        statusIconView.setImageDrawable(getResources().getDrawable(R.mipmap.status_locked));
        statusParams.setMargins(Math.round(Utils.convertDpToPixel(marginInDp, getContext())), 0, Math.round(Utils.convertDpToPixel(marginInDp, getContext())),0);
        statusIconView.setLayoutParams(statusParams);
    }

    /**
     * Called from the base constructor before any subclass field is initialized, so
     * implementations must return a value that needs no subclass state.
     */
    protected abstract Integer getInnerLayoutId();

    /**
     * Runs inside the base constructors, before any subclass constructor body. With attachToRoot
     * set to true, the layout's views become children of this view, which rebuildBackground can
     * then find by id.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(
                getInnerLayoutId(), this, true);

        rebuildBackground();
    }


    public void showLoading() {
        waitContainer.setVisibility(VISIBLE);
    }

    /**
     * Converts density-independent pixels to pixels for the current screen; for example, 16dp at
     * density 3.0 gives 48px.
     */
    private float dpToPixels(final Context context, Float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // activity type codes: 1 = goal, 2 = limit, 3 = simple
    public boolean isGoal () {
        return currentActivity.getType() == 1;
    }

    public boolean isLimit () {
        return currentActivity.getType() == 2;
    }

    public boolean isSimple () {
        return currentActivity.getType() == 3;
    }


    public boolean getIsDarkMode() {
        return isDarkMode;
    }

    public void setIsDarkMode(boolean isDarkMode) {
        this.isDarkMode = isDarkMode;
    }

    public boolean getActivityEnabled() {
        return activityEnabled;
    }

    public void setActivityEnabled(boolean activityEnabled) {
        this.activityEnabled = activityEnabled;
    }

    public boolean getActivityArchived() {
        return activityArchived;
    }

    public void setActivityArchived(boolean activityArchived) {
        this.activityArchived = activityArchived;
    }

    public boolean isHasPrime() {
        return hasPrime;
    }

    public void setHasPrime(boolean hasPrime) {
        this.hasPrime = hasPrime;
    }

    public void setHabitColor (int habitColor) {
        this.habitColor = habitColor;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public long getCurrentStreak() {
        return currentStreak;
    }

    public void setCurrentStreak(long currentStreak) {
        this.currentStreak = currentStreak;
    }
}
