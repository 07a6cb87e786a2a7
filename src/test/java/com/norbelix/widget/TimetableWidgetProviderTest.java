/*
 * Checks what the two widget providers draw from the saved timetable: each test saves JSON, then
 * adds or refreshes a widget, which reads it. It covers the date and week header, which of today's
 * courses fill the rows and how they look, and that refresh redraws only its own size. It also
 * covers the tap intent and the fallbacks for week, today's courses and section labels. setUp
 * waits away from midnight because every time is relative to now.
 */
package com.norbelix.widget;

import static com.norbelix.widget.TimetableTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimetableWidgetProviderTest {

    @Before
    public void setUp() throws InterruptedException {
        awayFromMidnight();
    }

    @Test
    public void smallWidgetShowsTodaysFirstCurrentOrUpcomingCourse() {
        String next = upcoming();
        // The past section is skipped and the next one is shown, while the one after it is only
        // counted in the name as +1节.
        save(timetable(past(), next, range(4, 5)));
        int id = addWidget(TimetableWidgetProvider.class);

        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK - 1 indexes the Sunday-first weekday characters, so Sunday (1) gives 日.
        assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日  星期"
                + "日一二三四五六".charAt(now.get(Calendar.DAY_OF_WEEK) - 1), text(id, R.id.tv_widget_date));
        assertEquals("第 1 周", text(id, R.id.tv_widget_week));
        assertEquals(View.GONE, view(id, R.id.tv_widget_no_course).getVisibility());
        assertEquals(next, text(id, R.id.tv_section_1));
        assertEquals("课程2  +1节", text(id, R.id.tv_name_1));
        assertEquals("A102 · 王老师", text(id, R.id.tv_location_1));
    }

    @Test
    public void mediumWidgetMarksPastCurrentAndUpcomingCourses() {
        save(timetable(past(), current(), upcoming(), upcoming()));
        int id = addWidget(TimetableWidgetProviderMedium.class);

        // Past names are grey and struck through, the current one uses the accent colour, and
        // upcoming ones use the primary text colour.
        assertName(id, R.id.tv_name_1, R.color.widget_text_disabled, true);
        assertName(id, R.id.tv_name_2, R.color.widget_accent, false);
        assertName(id, R.id.tv_name_3, R.color.widget_text_primary, false);
        // Rows alternate widget_row_bg and widget_row_bg_alt from the first row, and a current
        // course's row takes widget_bg_current instead.
        assertEquals(R.drawable.widget_row_bg, background(id, R.id.row_course_1));
        assertEquals(R.drawable.widget_bg_current, background(id, R.id.row_course_2));
        assertEquals(R.drawable.widget_row_bg, background(id, R.id.row_course_3));
        assertEquals(R.drawable.widget_row_bg_alt, background(id, R.id.row_course_4));
        assertEquals("课程4", text(id, R.id.tv_name_4));
        assertEquals(View.GONE, view(id, R.id.row_course_5).getVisibility());

        // The first row, drawn again for a current course, drops the grey of its past one.
        save(timetable(current()));
        // Refresh rereads the saved timetable, so the new save shows without a sync.
        click(id, R.id.btn_widget_refresh);
        assertEquals(context().getColor(R.color.widget_text_secondary),
                ((TextView) view(id, R.id.tv_location_1)).getCurrentTextColor());
    }

    private static void assertName(int widgetId, int viewId, int color, boolean struckThrough) {
        TextView name = (TextView) view(widgetId, viewId);
        assertEquals(context().getColor(color), name.getCurrentTextColor());
        assertEquals(struckThrough, (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    private static int background(int widgetId, int viewId) {
        return shadowOf(view(widgetId, viewId).getBackground()).getCreatedFromResId();
    }

    @Test
    public void refreshRedrawsOnlyThatSizeFromSavedData() {
        save(timetable(upcoming()));
        int small = addWidget(TimetableWidgetProvider.class);
        int medium = addWidget(TimetableWidgetProviderMedium.class);
        // Both widgets were drawn with the course, and clearing the data afterwards shows which
        // widget each refresh redraws.
        save("");

        click(small, R.id.btn_widget_refresh);
        assertEquals("打开课表应用以同步数据", text(small, R.id.tv_widget_no_course));
        // The medium widget still shows the old course, so the small widget's refresh left it
        // alone.
        assertEquals(View.VISIBLE, view(medium, R.id.row_course_1).getVisibility());

        click(medium, R.id.btn_widget_refresh);
        assertEquals("打开课表应用以同步数据", text(medium, R.id.tv_widget_no_course));
        assertEquals(View.GONE, view(medium, R.id.row_course_1).getVisibility());
    }

    @Test
    public void tapOpensTheAppAtTheTimetableOrAPlainMainIntent() {
        save("");
        click(addWidget(TimetableWidgetProvider.class), R.id.widget_root);
        Intent plain = shadowOf(context()).getNextStartedActivity();
        // With no launcher activity registered, the tap starts a plain ACTION_MAIN intent without
        // the widget extras.
        assertEquals(Intent.ACTION_MAIN, plain.getAction());
        assertFalse(plain.hasExtra("from_widget"));

        ComponentName app = new ComponentName(context(), "com.norbelix.widget.MainActivity");
        ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a MAIN/LAUNCHER filter makes the tap target it and add
        // from_widget and target_page.
        packageManager.addIntentFilterForActivity(app, launcher);
        click(addWidget(TimetableWidgetProvider.class), R.id.widget_root);
        Intent launch = shadowOf(context()).getNextStartedActivity();
        assertEquals(app, launch.getComponent());
        assertTrue(launch.getBooleanExtra("from_widget", false));
        assertEquals("timetable", launch.getStringExtra("target_page"));
    }

    /**
     * Saves the timetable and returns the week text of a newly added small widget, which reads the
     * saved data as it is drawn.
     */
    private static String week(JSONObject timetable) {
        save(timetable);
        return text(addWidget(TimetableWidgetProvider.class), R.id.tv_widget_week);
    }

    private static String date(Calendar cal) {
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void weekComesFromStartDateWithinMaxWeekThenSavedWeekThenOne() {
        Calendar sunday = Calendar.getInstance();
        boolean todayIsSunday = sunday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // Moves back to the Sunday of the current Calendar week: from a Wednesday (4) the offset
        // is 1 - 4 = -3 days, and from a Sunday it is 0.
        sunday.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
        JSONObject timetable = new JSONObject().fluentPut("startDate", date(sunday)).fluentPut("currentWeek", 9);
        // A Sunday closes a Monday-start week and opens a Sunday-start one.
        assertEquals(todayIsSunday ? "第 1 周" : "第 2 周", week(timetable));
        // Sunday-first, that Sunday opens week 1, which holds today.
        assertEquals("第 1 周", week(timetable.fluentPut("weekStartsOnSunday", true)));

        Calendar longAgo = Calendar.getInstance();
        longAgo.add(Calendar.DAY_OF_MONTH, -70);
        // About ten weeks ago gives a week beyond maxWeek 5, so the saved currentWeek 9 is used.
        assertEquals("第 9 周", week(timetable.fluentPut("startDate", date(longAgo)).fluentPut("maxWeek", 5)));
        // A startDate that does not parse also falls back to currentWeek.
        assertEquals("第 9 周", week(timetable.fluentPut("startDate", "9月1日")));
        // With neither startDate nor currentWeek the week is 1.
        assertEquals("第 1 周", week(new JSONObject().fluentPut("maxWeek", 5)));
    }

    private static String firstName(JSONObject timetable) {
        save(timetable);
        return text(addWidget(TimetableWidgetProvider.class), R.id.tv_name_1);
    }

    @Test
    public void todaysCoursesComeFromAllTimetablesThenWeekTimetableThenCourses() {
        JSONArray courses = new JSONArray();
        courses.add(new JSONObject().fluentPut("name", "列表课程"));
        JSONObject timetable = timetable(upcoming())
                .fluentPut("weekTimetable", todayRows(true, "周课表课程"))
                .fluentPut("courses", courses);
        // No startDate or currentWeek makes this week 1, and allTimetables has that week.
        assertEquals("课程1", firstName(timetable));

        timetable.put("allTimetables", new JSONObject().fluentPut("2", todayRows(false, "第二周课程")));
        // allTimetables lacks week 1, and weekTimetable was built Sunday-first but is read
        // Monday-first, so its today column is empty and the courses list is used.
        assertEquals("列表课程", firstName(timetable));

        timetable.remove("allTimetables");
        assertEquals("列表课程", firstName(timetable));
        // Read Sunday-first, weekTimetable has a course today, and it comes before courses.
        assertEquals("周课表课程", firstName(timetable.fluentPut("weekStartsOnSunday", true)));
    }

    @Test
    public void sectionLabelComesFromSectionTimesThenSectionsThenPosition() {
        JSONObject timetable = timetable("第一大节");
        timetable.getJSONObject("allTimetables").put("1", todayRows(false, "课程1", "课程2", "课程3"));
        timetable.put("sections", new JSONArray().fluentAdd("上午一").fluentAdd("上午二"));
        save(timetable);
        int id = addWidget(TimetableWidgetProviderMedium.class);

        // Per section, a sectionTimes label wins, then the sections entry, then 第N节 with N the
        // 1-based position.
        assertEquals("第一大节", text(id, R.id.tv_section_1));
        assertEquals("上午二", text(id, R.id.tv_section_2));
        assertEquals("第3节", text(id, R.id.tv_section_3));
    }

    @Test
    public void fiveRowWindowStartsAtTheFirstCurrentOrUpcomingCourse() {
        // Captured once, so every section built from them carries the same times.
        String past = past();
        String current = current();
        String upcoming = upcoming();
        // There are eight sections, so the window starts at the current 课程3, fills five rows up to
        // 课程7, and counts 课程8 as +1节 on the last row.
        save(timetable(past, past, current, upcoming, upcoming, upcoming, upcoming, upcoming));
        int id = addWidget(TimetableWidgetProviderMedium.class);
        assertEquals("课程3", text(id, R.id.tv_name_1));
        assertEquals("课程7  +1节", text(id, R.id.tv_name_5));

        // Only two sections start at the current 课程6, so the window moves back to the last five,
        // 课程3 to 课程7, with nothing left to count.
        save(timetable(past, past, past, past, past, current, upcoming));
        id = addWidget(TimetableWidgetProviderMedium.class);
        assertEquals("课程3", text(id, R.id.tv_name_1));
        assertEquals("课程7", text(id, R.id.tv_name_5));

        // With every section past, the window is again the last five.
        save(timetable(past, past, past, past, past, past, past));
        id = addWidget(TimetableWidgetProviderMedium.class);
        assertEquals("课程3", text(id, R.id.tv_name_1));
    }

    @Test
    public void messagesForNoSavedDataAndNoCourseToday() {
        save("");
        int id = addWidget(TimetableWidgetProviderMedium.class);
        assertEquals("打开课表应用以同步数据", text(id, R.id.tv_widget_no_course));
        assertEquals("", text(id, R.id.tv_widget_week));
        assertEquals(View.GONE, view(id, R.id.row_course_1).getVisibility());

        save(new JSONObject().fluentPut("currentWeek", 4));
        id = addWidget(TimetableWidgetProviderMedium.class);
        // Data with no course today gives the rest message, and the week still comes from
        // currentWeek.
        assertEquals("今天没有课程，好好休息 ~", text(id, R.id.tv_widget_no_course));
        assertEquals(View.VISIBLE, view(id, R.id.tv_widget_no_course).getVisibility());
        assertEquals("第 4 周", text(id, R.id.tv_widget_week));
        assertEquals(View.GONE, view(id, R.id.row_course_1).getVisibility());
    }
}
