/*
 * Keeps the widget-to-activity bindings in the private "widget_preferences" file as one JSON
 * string under "widgets". Each call reads and parses the whole map. addWidget and removeWidget
 * change one entry and write the whole map back with apply, which saves asynchronously.
 */
package com.brinevex.time.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Which activity each widget shows, kept as one JSON map from widget id to activity id.
 */
public class WidgetPreferences {
    private static final String PREFERENCES_NAME = "widget_preferences";
    private static final String WIDGETS_KEY = "widgets";
    /**
     * Given for a widget that is not bound; no activity has this id.
     */
    private static final int NO_ACTIVITY_ID = -1;

    private final SharedPreferences preferences;
    private final Gson gson;

    public WidgetPreferences(Context context, Gson gson) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    /**
     * Adding an id that is already present replaces its activity, so each widget keeps one
     * activity.
     */
    public void addWidget(int widgetId, int activityId) {
        HashMap<Integer, Integer> widgets = getWidgets();
        widgets.put(widgetId, activityId);
        saveWidgets(widgets);
    }

    public Integer getActivityIdFromWidgetId(int widgetId) {
        Integer activityId = getWidgets().get(widgetId);
        // An unbound id, e.g. 99 when the map is {11: 1}, yields -1, never null.
        return activityId != null ? activityId : NO_ACTIVITY_ID;
    }

    public void removeWidget(int widgetId) {
        HashMap<Integer, Integer> widgets = getWidgets();
        widgets.remove(widgetId);
        saveWidgets(widgets);
    }

    private HashMap<Integer, Integer> getWidgets() {
        // An absent key reads as "{}", so the first addWidget starts from an empty map.
        String json = preferences.getString(WIDGETS_KEY, "{}");
        return gson.fromJson(json, new TypeToken<HashMap<Integer, Integer>>(){}.getType());
    }

    private void saveWidgets(HashMap<Integer, Integer> widgets) {
        preferences.edit().putString(WIDGETS_KEY, gson.toJson(widgets)).apply();
    }
}
