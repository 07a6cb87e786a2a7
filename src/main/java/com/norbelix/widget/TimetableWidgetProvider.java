/*
 * Builds the RemoteViews for the home-screen timetable card from the JSON kept in shared
 * preferences and pushes it to each widget id. System updates, refresh broadcasts and outside
 * callers all end in the private five-argument updateWidget. That method reads the stored data,
 * resolves the current week, picks that week's grid, pulls out today's column and hands the list
 * to setWidgetCourseRows. Row styling depends on the wall clock through getCourseStatus, so the
 * card is only as current as its last update. A medium flag chooses the layout and how many rows
 * show, while the provider class decides which component receives the refresh broadcast.
 */
package com.norbelix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home-screen widget that shows today's courses from the JSON the app saves in the
 * "norbelix_timetable" preferences. This class draws the small card, and
 * TimetableWidgetProviderMedium draws the larger one through the same code.
 */
public class TimetableWidgetProvider extends AppWidgetProvider {

    /**
     * Custom action sent by the refresh button; the refresh PendingIntent names the provider class
     * explicitly, so only that provider receives it.
     */
    static final String ACTION_REFRESH = "com.norbelix.widget.ACTION_REFRESH";

    /**
     * Time-of-day state of a course relative to now; it drives row colors, strike-through and
     * which course the visible window starts at.
     */
    private enum CourseStatus {
        PAST,
        CURRENT,
        UPCOMING
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Small cards always use the 2x2 layout and name this class as the refresh target.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, false, TimetableWidgetProvider.class);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first dispatches the standard widget broadcasts, such as update to
        // onUpdate; the custom refresh action then redraws every small widget of this provider.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidgetsForProvider(context, appWidgetManager, TimetableWidgetProvider.class, false);
        }
    }

    /**
     * Public entry for redrawing one small card from outside the package.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateWidget(context, appWidgetManager, appWidgetId, false, TimetableWidgetProvider.class);
    }

    /**
     * Maps the medium flag to the matching provider so the refresh button broadcasts back to the
     * right class.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean isMedium) {
        Class<?> providerClass = isMedium ? TimetableWidgetProviderMedium.class : TimetableWidgetProvider.class;
        updateWidget(context, appWidgetManager, appWidgetId, isMedium, providerClass);
    }

    /**
     * Redraws every instance currently placed for the given provider; the id array is null-checked
     * before the loop.
     */
    static void updateWidgetsForProvider(Context context, AppWidgetManager appWidgetManager, Class<?> providerClass, boolean isMedium) {
        ComponentName componentName = new ComponentName(context, providerClass);
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        if (ids != null) {
            for (int id : ids) {
                updateWidget(context, appWidgetManager, id, isMedium, providerClass);
            }
        }
    }

    /**
     * Any exception from parsing or building views is swallowed before updateAppWidget runs, so a
     * bad payload leaves the widget showing whatever it last displayed.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean isMediumCard, Class<?> providerClass) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(TimetableWidgetModule.SP_NAME, Context.MODE_PRIVATE);
            String data = prefs.getString(TimetableWidgetModule.KEY_DATA, "");

            int layoutId = isMediumCard ? R.layout.widget_medium_2x4 : R.layout.widget_small_2x2;
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

            views.setTextViewText(R.id.tv_widget_date, buildDateTitle());
            // Cleared up front so the path with no stored data shows no week label.
            views.setTextViewText(R.id.tv_widget_week, "");

            if (data.isEmpty()) {
                views.setTextViewText(R.id.tv_widget_no_course, "打开课表应用以同步数据");
                views.setViewVisibility(R.id.tv_widget_no_course, View.VISIBLE);
                setWidgetCourseRows(views, null, context);
            } else {
                JSONObject obj = JSON.parseObject(data);

                // Prefers today's column from the current week's grid; if that yields nothing (no
                // grid, a missing week, or no classes today), it falls back to a ready-made
                // top-level courses array.
                int currentWeek = resolveCurrentWeek(obj);
                JSONArray weekArr = resolveWeekTimetable(obj, currentWeek);
                JSONArray courses = null;
                if (weekArr != null && !weekArr.isEmpty()) {
                    courses = extractTodayCourses(obj, weekArr);
                }
                if (courses == null || courses.isEmpty()) {
                    courses = obj.getJSONArray("courses");
                }

                views.setTextViewText(R.id.tv_widget_week, "第 " + currentWeek + " 周");

                if (courses == null || courses.isEmpty()) {
                    views.setTextViewText(R.id.tv_widget_no_course, "今天没有课程，好好休息 ~");
                    views.setViewVisibility(R.id.tv_widget_no_course, View.VISIBLE);
                    setWidgetCourseRows(views, null, context);
                } else {
                    views.setViewVisibility(R.id.tv_widget_no_course, View.GONE);
                    // The medium flag reaches row rendering only here; the calls with null courses
                    // use the three-argument overload, which just hides all rows.
                    setWidgetCourseRows(views, courses, context, isMediumCard);
                }
            }

            // Tapping the card opens the app's launcher activity with extras asking for the
            // timetable page; if the package has no launch intent, a bare ACTION_MAIN intent is
            // used instead.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.putExtra("from_widget", true);
                launchIntent.putExtra("target_page", "timetable");
            } else {
                launchIntent = new Intent(Intent.ACTION_MAIN);
            }
            // Request code 0 means every widget shares one launch PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its extras; recent Android versions require a
            // mutability flag such as FLAG_IMMUTABLE.
            PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_root, openPendingIntent);

            Intent refreshIntent = new Intent(context, providerClass);
            refreshIntent.setAction(ACTION_REFRESH);
            // Using the widget id as the request code gives each widget its own refresh
            // PendingIntent instead of one shared one.
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.btn_widget_refresh, refreshPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            // Widget update failure should be silent
        }
    }

    /**
     * Parses the first HH:MM–HH:MM range (en dash or hyphen) in the section label and compares it
     * with the current minute of the day, with both ends inclusive. For 08:00-09:35 at 09:00,
     * now=540, start=480 and end=575 give CURRENT, and 09:36 gives PAST. A null label, a label
     * without such a range, or any parse error counts as UPCOMING.
     */
    private static CourseStatus getCourseStatus(JSONObject course) {
        try {
            String section = course.getString("section");
            if (section == null) return CourseStatus.UPCOMING;

            Pattern pattern = Pattern.compile("(\\d{2}:\\d{2})[\u2013\\-](\\d{2}:\\d{2})");
            Matcher matcher = pattern.matcher(section);
            if (!matcher.find()) return CourseStatus.UPCOMING;

            String startTime = matcher.group(1);
            String endTime = matcher.group(2);

            Calendar cal = Calendar.getInstance();
            int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            String[] startParts = startTime.split(":");
            String[] endParts = endTime.split(":");
            int startMinutes = Integer.parseInt(startParts[0]) * 60 + Integer.parseInt(startParts[1]);
            int endMinutes = Integer.parseInt(endParts[0]) * 60 + Integer.parseInt(endParts[1]);

            if (nowMinutes < startMinutes) {
                return CourseStatus.UPCOMING;
            } else if (nowMinutes > endMinutes) {
                return CourseStatus.PAST;
            } else {
                return CourseStatus.CURRENT;
            }
        } catch (Exception e) {}
        return CourseStatus.UPCOMING;
    }

    /**
     * Defaults to the medium row count; this overload is only called with null courses, where the
     * flag has no effect.
     */
    private static void setWidgetCourseRows(RemoteViews views, JSONArray courses, Context context) {
        setWidgetCourseRows(views, courses, context, true);
    }

    private static void setWidgetCourseRows(RemoteViews views, JSONArray courses, Context context, boolean isMediumCard) {
        // The four id arrays are parallel, so index i in each refers to the same of the five fixed
        // row slots.
        int[] rows = {R.id.row_course_1, R.id.row_course_2,
                R.id.row_course_3, R.id.row_course_4, R.id.row_course_5};
        int[] sections = {R.id.tv_section_1, R.id.tv_section_2,
                R.id.tv_section_3, R.id.tv_section_4, R.id.tv_section_5};
        int[] names = {R.id.tv_name_1, R.id.tv_name_2,
                R.id.tv_name_3, R.id.tv_name_4, R.id.tv_name_5};
        int[] locations = {R.id.tv_location_1, R.id.tv_location_2,
                R.id.tv_location_3, R.id.tv_location_4, R.id.tv_location_5};

        if (courses == null || courses.isEmpty()) {
            for (int i = 0; i < rows.length; i++) {
                views.setViewVisibility(rows[i], View.GONE);
            }
            return;
        }

        // Small cards show one course, medium cards up to five.
        int maxDisplay = isMediumCard ? 5 : 1;
        int startIndex = 0;
        // When not everything fits, the window starts at the first current or upcoming course and
        // is then pulled back so it stays full. With seven courses, five slots and the first
        // active course at index 4, 4+5 exceeds 7, so startIndex becomes 2 and indexes 2 to 6
        // show. If every course is past, the last maxDisplay courses show.
        if (courses.size() > maxDisplay) {
            boolean foundActiveCourse = false;
            for (int i = 0; i < courses.size(); i++) {
                JSONObject course = courses.getJSONObject(i);
                CourseStatus status = getCourseStatus(course);
                if (status == CourseStatus.CURRENT || status == CourseStatus.UPCOMING) {
                    startIndex = i;
                    foundActiveCourse = true;
                    break;
                }
            }

            if (!foundActiveCourse) {
                startIndex = Math.max(0, courses.size() - maxDisplay);
            } else if (startIndex + maxDisplay > courses.size()) {
                startIndex = Math.max(0, courses.size() - maxDisplay);
            }
        }

        int endIndex = Math.min(startIndex + maxDisplay, courses.size());
        int displayCount = endIndex - startIndex;

        for (int i = 0; i < rows.length; i++) {
            if (i < displayCount) {
                int courseIdx = startIndex + i;
                JSONObject c = courses.getJSONObject(courseIdx);
                String section = c.getString("section");
                String name = c.getString("name");
                String location = c.getString("location");
                String teacher = c.getString("teacher");

                if (section == null || section.isEmpty()) {
                    // The generated label uses the position in today's list, not the course's
                    // original section index.
                    section = "第" + (courseIdx + 1) + "节";
                }
                if (name == null) name = "";
                if (location == null) location = "";
                if (teacher == null) teacher = "";

                // Location and teacher share one line, joined by a middle dot; with only a
                // teacher, the teacher alone shows.
                if (!location.isEmpty() && !teacher.isEmpty()) {
                    location = location + " · " + teacher;
                } else if (location.isEmpty()) {
                    location = teacher;
                }

                views.setViewVisibility(rows[i], View.VISIBLE);
                views.setTextViewText(sections[i], section);
                views.setTextViewText(names[i], name);
                views.setTextViewText(locations[i], location);

                // Status is computed again for each row, so colors, strike-through and background
                // reflect the clock at render time.
                CourseStatus status = getCourseStatus(c);
                int nameColor;
                int textPaintFlags;
                switch (status) {
                    case CURRENT:
                        nameColor = ContextCompat.getColor(context, R.color.widget_accent);
                        textPaintFlags = Paint.ANTI_ALIAS_FLAG;
                        break;
                    case PAST:
                        nameColor = ContextCompat.getColor(context, R.color.widget_text_disabled);
                        textPaintFlags = Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG;
                        break;
                    default:
                        nameColor = ContextCompat.getColor(context, R.color.widget_text_primary);
                        textPaintFlags = Paint.ANTI_ALIAS_FLAG;
                        break;
                }
                views.setTextColor(names[i], nameColor);
                // Paint flags are set for every status, so strike-through appears only on past
                // courses and anti-aliasing stays on for all.
                views.setInt(names[i], "setPaintFlags", textPaintFlags);

                if (status == CourseStatus.CURRENT) {
                    views.setInt(rows[i], "setBackgroundResource", R.drawable.widget_bg_current);
                    views.setTextColor(locations[i],
                            ContextCompat.getColor(context, R.color.widget_text_secondary));
                } else if (status == CourseStatus.PAST) {
                    // Rows that are not current alternate between two backgrounds by slot
                    // position.
                    views.setInt(rows[i], "setBackgroundResource",
                            (i % 2 == 0) ? R.drawable.widget_row_bg : R.drawable.widget_row_bg_alt);
                    views.setTextColor(locations[i],
                            ContextCompat.getColor(context, R.color.widget_text_disabled));
                } else {
                    views.setInt(rows[i], "setBackgroundResource",
                            (i % 2 == 0) ? R.drawable.widget_row_bg : R.drawable.widget_row_bg_alt);
                    views.setTextColor(locations[i],
                            ContextCompat.getColor(context, R.color.widget_text_secondary));
                }

                int sectionColor = status == CourseStatus.PAST ?
                        ContextCompat.getColor(context, R.color.widget_text_disabled) :
                        ContextCompat.getColor(context, R.color.widget_accent);
                views.setTextColor(sections[i], sectionColor);
            } else {
                views.setViewVisibility(rows[i], View.GONE);
            }
        }

        // Courses after the window are summed up on the last visible row's name. For example,
        // three classes on a small card with the first one shown give remaining 2, and the name
        // gets +2 appended. Courses skipped before the window are not counted.
        int remaining = courses.size() - endIndex;
        if (remaining > 0) {
            JSONObject lastVisibleCourse = courses.getJSONObject(endIndex - 1);
            String lastName = lastVisibleCourse.getString("name");
            if (lastName == null) lastName = "";
            String displayName = lastName + "  +" + remaining + "节";
            views.setTextViewText(names[displayCount - 1], displayName);
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one into the Sunday-first name array.
     */
    private static String buildDateTitle() {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String[] weekDays = {"日", "一", "二", "三", "四", "五", "六"};
        String weekDay = "星期" + weekDays[cal.get(Calendar.DAY_OF_WEEK) - 1];
        return month + "月" + day + "日  " + weekDay;
    }

    /**
     * Parses a year-month-day start date, snaps it back to the first day of its week, and counts
     * whole weeks from there to now, starting at 1. With Monday-first weeks, a Wednesday start
     * (dow 4) gives offset 2; ten days after that Wednesday is 12 days after the snapped Monday,
     * so 12/7+1 gives week 2. Dates before the start give 1, and missing or malformed dates give
     * -1.
     */
    private static int computeCurrentWeek(String startDate, boolean weekStartsOnSunday) {
        try {
            if (startDate == null || startDate.isEmpty()) return -1;
            String[] parts = startDate.split("-");
            if (parts.length != 3) return -1;

            Calendar start = Calendar.getInstance();
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]) - 1;
            int day = Integer.parseInt(parts[2]);
            start.set(year, month, day, 0, 0, 0);
            start.set(Calendar.MILLISECOND, 0);

            int dow = start.get(Calendar.DAY_OF_WEEK);
            // Offset counts days since the week's first day: Sunday-first uses dow-1, while
            // Monday-first maps Sunday to 6 and other days to dow-2.
            int offset = weekStartsOnSunday ? dow - 1 : (dow == Calendar.SUNDAY ? 6 : dow - 2);
            start.add(Calendar.DAY_OF_MONTH, -offset);

            Calendar now = Calendar.getInstance();
            long diffMillis = now.getTimeInMillis() - start.getTimeInMillis();
            int diffDays = (int) (diffMillis / (24L * 60 * 60 * 1000));
            if (diffDays < 0) return 1;
            return diffDays / 7 + 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A computed week wins only when it is positive and no larger than maxWeek, or when maxWeek is
     * absent or not positive. Otherwise the stored currentWeek is used, or 1 when that is missing
     * or not positive.
     */
    private static int resolveCurrentWeek(JSONObject obj) {
        int saved = obj.getIntValue("currentWeek");
        String startDate = obj.getString("startDate");
        if (startDate != null && !startDate.isEmpty()) {
            boolean weekStartsOnSunday = isWeekStartsOnSunday(obj);
            int computed = computeCurrentWeek(startDate, weekStartsOnSunday);
            if (computed > 0) {
                int maxWeek = obj.getIntValue("maxWeek");
                if (maxWeek <= 0 || computed <= maxWeek) {
                    return computed;
                }
            }
        }
        return saved > 0 ? saved : 1;
    }

    /**
     * allTimetables maps week numbers, as string keys, to grids. If the map exists but lacks the
     * week, an empty array comes back, and the caller then falls back to the top-level courses.
     * weekTimetable is read only when the map is missing, empty or unreadable.
     */
    private static JSONArray resolveWeekTimetable(JSONObject obj, int weekIndex) {
        try {
            JSONObject all = obj.getJSONObject("allTimetables");
            if (all != null && !all.isEmpty()) {
                JSONArray arr = all.getJSONArray(String.valueOf(weekIndex));
                return arr != null ? arr : new JSONArray();
            }
        } catch (Exception e) {}
        return obj.getJSONArray("weekTimetable");
    }

    private static boolean isWeekStartsOnSunday(JSONObject obj) {
        return obj != null && Boolean.TRUE.equals(obj.getBoolean("weekStartsOnSunday"));
    }

    /**
     * Today's column in the grid: Monday-first runs from Monday 0 to Sunday 6, and Sunday-first
     * from Sunday 0 to Saturday 6.
     */
    private static int getTodayIndex(JSONObject obj) {
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (isWeekStartsOnSunday(obj)) {
            return dow - 1;
        }
        return dow == Calendar.SUNDAY ? 6 : dow - 2;
    }

    /**
     * The grid is indexed by section first and then by day, so each section row is read at today's
     * column, and cells without a name are skipped. The label comes from sectionTimes[i].label,
     * else sections[i], else a generated one. Any exception turns the whole result into null,
     * which sends the caller to the fallback array.
     */
    private static JSONArray extractTodayCourses(JSONObject obj, JSONArray weekArr) {
        try {
            if (weekArr == null || weekArr.isEmpty()) return null;
            JSONArray sections = obj.getJSONArray("sections");
            JSONArray sectionTimes = obj.getJSONArray("sectionTimes");
            int todayIndex = getTodayIndex(obj);
            JSONArray result = new JSONArray();

            int sectionCount = weekArr.size();
            for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
                JSONArray daySessions = weekArr.getJSONArray(sectionIndex);
                if (daySessions == null || todayIndex >= daySessions.size()) {
                    continue;
                }
                JSONObject course = daySessions.getJSONObject(todayIndex);
                if (course == null) continue;
                String name = course.getString("name");
                if (name == null || name.isEmpty()) continue;

                JSONObject courseInfo = new JSONObject();
                courseInfo.put("name", name);
                courseInfo.put("location", course.getString("location"));
                courseInfo.put("teacher", course.getString("teacher"));
                courseInfo.put("remark", course.getString("remark"));
                courseInfo.put("sectionIndex", sectionIndex);

                String sectionLabel = null;
                if (sectionTimes != null && sectionIndex < sectionTimes.size()) {
                    JSONObject st = sectionTimes.getJSONObject(sectionIndex);
                    if (st != null) sectionLabel = st.getString("label");
                }
                if (sectionLabel == null && sections != null && sectionIndex < sections.size()) {
                    sectionLabel = sections.getString(sectionIndex);
                }
                if (sectionLabel == null) {
                    sectionLabel = "第" + (sectionIndex + 1) + "节";
                }
                courseInfo.put("section", sectionLabel);
                result.add(courseInfo);
            }
            return result;
        } catch (Exception e) {}
        return null;
    }
}
