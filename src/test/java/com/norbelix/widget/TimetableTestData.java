/*
 * Helpers shared by the widget tests. They write a timetable into the preferences the module uses,
 * add widgets through Robolectric's widget manager, and read or click the views it drew. Times are
 * built from the current minute of the day, so callers first wait with awayFromMidnight. A widget
 * draws from whatever save stored at the moment it is added or refreshed.
 */
package com.norbelix.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * Builds timetables relative to now, as the app saves them, and reads what a widget shows.
 */
final class TimetableTestData {

    private TimetableTestData() {}

    /** Waits out the first and last minutes of the day, so that past and upcoming times fit in today. */
    static void awayFromMidnight() throws InterruptedException {
        // past and upcoming reach three minutes either side of now. At minute 2 a past time would
        // be negative, and at 23:58 an upcoming one would pass 24:00, so the loop polls every five
        // seconds until clear.
        while (minuteOfDay() < 3 || minuteOfDay() > 1436) {
            Thread.sleep(5000);
        }
    }

    private static int minuteOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** "HH:MM-HH:MM" from and to the given minutes after now. */
    static String range(int from, int to) {
        int now = minuteOfDay();
        // At 09:30, minute 570, range(-1, 1) gives "09:29-09:31"; each call reads the clock again.
        return String.format("%02d:%02d-%02d:%02d", (now + from) / 60, (now + from) % 60, (now + to) / 60, (now + to) % 60);
    }

    static String past() {
        return range(-3, -2);
    }

    static String current() {
        return range(-1, 1);
    }

    static String upcoming() {
        return range(2, 3);
    }

    /** One section a name, each with its course in today's column only. */
    static JSONArray todayRows(boolean weekStartsOnSunday, String... names) {
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. A Sunday-first column is dow - 1 and a
        // Monday-first one is (dow + 5) % 7, so Monday gives 0 and Sunday gives 6.
        int today = weekStartsOnSunday ? dow - 1 : (dow + 5) % 7;
        JSONArray rows = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            JSONArray days = new JSONArray();
            for (int day = 0; day < 7; day++) {
                // Other days hold empty objects, and section i gets location A10 followed by i +
                // 1.
                days.add(day != today ? new JSONObject() : new JSONObject()
                        .fluentPut("name", names[i]).fluentPut("location", "A10" + (i + 1)).fluentPut("teacher", "王老师"));
            }
            rows.add(days);
        }
        return rows;
    }

    /** Week 1 of a timetable whose sections today hold 课程1, 课程2, …, labelled in sectionTimes. */
    static JSONObject timetable(String... labels) {
        JSONArray sectionTimes = new JSONArray();
        String[] names = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            sectionTimes.add(new JSONObject().fluentPut("label", labels[i]));
            names[i] = "课程" + (i + 1);
        }
        return new JSONObject()
                .fluentPut("sectionTimes", sectionTimes)
                .fluentPut("allTimetables", new JSONObject().fluentPut("1", todayRows(false, names)));
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void save(Object timetable) {
        // commit writes at once, so the next widget draw reads this value; save("") stores an
        // empty string, which the widgets treat as no synced data.
        context().getSharedPreferences(TimetableWidgetModule.SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(TimetableWidgetModule.KEY_DATA, timetable.toString()).commit();
    }

    /** Adds a widget as the launcher does. */
    static int addWidget(Class<? extends AppWidgetProvider> provider) {
        // Any provider other than the small one gets the medium layout.
        int layout = provider == TimetableWidgetProvider.class ? R.layout.widget_small_2x2 : R.layout.widget_medium_2x4;
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, layout);
    }

    static View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId).findViewById(viewId);
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    static void click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // Idling runs what the click queued on the main looper, such as a redraw or activity
        // start, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
