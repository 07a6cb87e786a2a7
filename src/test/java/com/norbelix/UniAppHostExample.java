/*
 * Plays the uni-app host against the real modules in one Robolectric run and prints what happens.
 * It registers a small and a medium widget and gives both modules one UniSDKInstance built on an
 * Activity. It then syncs a timetable read from a JSON file, asks to pin a widget and shows the
 * captcha, and each callback prints its reply. The widgets must exist before the sync so that the
 * sync has them to redraw. The captcha is answered through its dialog and the main looper idled
 * before both widgets' text is printed.
 */
package com.norbelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norbelix.geetest.GeetestCaptchaModule;
import com.norbelix.widget.R;
import com.norbelix.widget.TimetableWidgetModule;
import com.norbelix.widget.TimetableWidgetProvider;
import com.norbelix.widget.TimetableWidgetProviderMedium;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the uni-app host's part under Robolectric, which stands in for the launcher.
 * Run it with: mvn -q test -Dtest=UniAppHostExample -Dtimetable=example/timetable.json
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    @Test
    public void run() throws Exception {
        // An Activity rather than the Application, because the captcha module replies with an
        // error when its instance's context is not an Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        int small = shadowOf(manager).createWidget(TimetableWidgetProvider.class, R.layout.widget_small_2x2);
        int medium = shadowOf(manager).createWidget(TimetableWidgetProviderMedium.class, R.layout.widget_medium_2x4);
        // Without this the pin request is answered with not_supported.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);

        UniSDKInstance instance = new UniSDKInstance(activity);
        TimetableWidgetModule widgetModule = new TimetableWidgetModule();
        // Both fields are set directly, as the host does before any page call, and the modules
        // read their context from them.
        widgetModule.mWXSDKInstance = instance;
        GeetestCaptchaModule captchaModule = new GeetestCaptchaModule();
        captchaModule.mUniSDKInstance = instance;

        String json = new String(Files.readAllBytes(
                Paths.get(System.getProperty("timetable", "example/timetable.json"))), StandardCharsets.UTF_8);
        widgetModule.syncTimetableData(JSON.parseObject(json), reply -> System.out.println("syncTimetableData: " + reply));
        widgetModule.requestPinWidget(reply -> System.out.println("requestPinWidget: " + reply));
        captchaModule.showCaptcha("example-captcha-id", reply -> System.out.println("showCaptcha: " + reply));

        // The user types the code that the captcha dialog shows and confirms it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        ((EditText) shadowOf(dialog).getView()).setText(message.substring(message.length() - 4));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper, so any reply posted there is
        // printed before the widget text.
        shadowOf(Looper.getMainLooper()).idle();

        print("2×2", shadowOf(manager).getViewFor(small));
        print("2×4", shadowOf(manager).getViewFor(medium));
    }

    /**
     * Prints the date and week line, then the no-course message only when it is visible, then the
     * section, name and location of each visible course row.
     */
    private static void print(String size, View widget) {
        System.out.println(size + " widget: " + text(widget, R.id.tv_widget_date) + " | " + text(widget, R.id.tv_widget_week));
        if (widget.findViewById(R.id.tv_widget_no_course).getVisibility() == View.VISIBLE) {
            System.out.println("  " + text(widget, R.id.tv_widget_no_course));
        }
        int[][] rows = {
                {R.id.row_course_1, R.id.tv_section_1, R.id.tv_name_1, R.id.tv_location_1},
                {R.id.row_course_2, R.id.tv_section_2, R.id.tv_name_2, R.id.tv_location_2},
                {R.id.row_course_3, R.id.tv_section_3, R.id.tv_name_3, R.id.tv_location_3},
                {R.id.row_course_4, R.id.tv_section_4, R.id.tv_name_4, R.id.tv_location_4},
                {R.id.row_course_5, R.id.tv_section_5, R.id.tv_name_5, R.id.tv_location_5}};
        for (int[] row : rows) {
            View view = widget.findViewById(row[0]);
            // A row missing from a layout gives null and is skipped, as is a row hidden because
            // there are fewer courses.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                System.out.println("  " + text(widget, row[1]) + " | " + text(widget, row[2]) + " | " + text(widget, row[3]));
            }
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
