/*
 * Checks the module that the page calls. syncTimetableData must save the JSON under the module's
 * preference key, redraw every small and medium widget and reply "ok". A null timetable clears the
 * data, and a missing context gives an "error: " reply. requestPinWidget replies according to
 * whether the launcher supports pinning.
 */
package com.norbelix.widget;

import static com.norbelix.widget.TimetableTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimetableWidgetModuleTest {

    private final List<Object> replies = new ArrayList<>();

    private static TimetableWidgetModule module(Context context) {
        TimetableWidgetModule module = new TimetableWidgetModule();
        // module(null) gives an instance with no context, the case the last sync expects to fail.
        module.mWXSDKInstance = new UniSDKInstance(context);
        return module;
    }

    private static String saved() {
        return context().getSharedPreferences(TimetableWidgetModule.SP_NAME, Context.MODE_PRIVATE)
                .getString(TimetableWidgetModule.KEY_DATA, null);
    }

    @Test
    public void syncSavesTheTimetableAndRedrawsBothSizes() throws InterruptedException {
        awayFromMidnight();
        int small = addWidget(TimetableWidgetProvider.class);
        int medium = addWidget(TimetableWidgetProviderMedium.class);
        // There are two upcoming sections today: the small widget shows the first and counts the
        // other as +1节, and the medium widget lists both.
        JSONObject timetable = timetable(upcoming(), upcoming());

        module(context()).syncTimetableData(timetable, replies::add);
        assertEquals("ok", replies.get(0));
        assertEquals(timetable.toJSONString(), saved());
        assertEquals("课程1  +1节", text(small, R.id.tv_name_1));
        assertEquals("课程2", text(medium, R.id.tv_name_2));

        module(context()).syncTimetableData(null, replies::add);
        assertEquals("ok", replies.get(1));
        // A null timetable is saved as an empty string rather than removed, and both widgets fall
        // back to the sync prompt.
        assertEquals("", saved());
        assertEquals("打开课表应用以同步数据", text(small, R.id.tv_widget_no_course));
        assertEquals("打开课表应用以同步数据", text(medium, R.id.tv_widget_no_course));

        module(null).syncTimetableData(timetable, replies::add);
        assertTrue(replies.get(2).toString().startsWith("error: "));
    }

    @Test
    public void pinRequestAnswersByWhatTheLauncherSupports() {
        // The shadow's pin-support flag alone decides between not_supported and ok.
        shadowOf(AppWidgetManager.getInstance(context())).setRequestPinAppWidgetSupported(false);
        module(context()).requestPinWidget(replies::add);
        shadowOf(AppWidgetManager.getInstance(context())).setRequestPinAppWidgetSupported(true);
        module(context()).requestPinWidget(replies::add);
        assertEquals(List.of("not_supported", "ok"), replies);
    }
}
