package com.brinevex.time.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinevex.time.data.poko.ActivityState;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Reads what the Dart app keeps with Flutter's shared_preferences: the file
 * "FlutterSharedPreferences", keys prefixed "flutter.", Dart ints stored as Long.
 */
public class AuthPreferences {
    private static final String PREFERENCES_NAME = "FlutterSharedPreferences";
    private static final String THEME_KEY = "flutter.theme";
    private static final String ACTIVITY_STATES_KEY = "flutter.activity_states";
    /**
     * A prefix; the activity id is appended, giving one key per activity.
     */
    private static final String CURRENT_HOT_STREAK_KEY = "flutter.current_hot_streak_";

    private final SharedPreferences preferences;
    private final Gson gson;

    public AuthPreferences(Context context, Gson gson) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    /**
     * 2 is light, 3 dark; any other value follows the system.
     */
    public long getTheme() {
        // getLong, since Dart ints come back as Long; a missing key gives 0, which follows the
        // system.
        return preferences.getLong(THEME_KEY, 0);
    }

    /**
     * The states the Dart app saved as a JSON list, or null when it saved none.
     */
    public List<ActivityState> getActivityStates() {
        String json = preferences.getString(ACTIVITY_STATES_KEY, null);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the element type; a bare List would give maps instead of
        // ActivityState.
        return gson.fromJson(json, new TypeToken<List<ActivityState>>(){}.getType());
    }

    public long getCurrentHotStreakValue(int activityId) {
        // 0 when no streak is saved for the activity.
        return preferences.getLong(CURRENT_HOT_STREAK_KEY + activityId, 0);
    }
}
