/*
 * Medium variant of the timetable card, using the same drawing code with the 2x4 layout and up to
 * five rows. Its refresh broadcasts are handled here rather than passed to the parent's onReceive,
 * whose refresh branch would redraw the small cards instead.
 */
package com.norbelix.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class TimetableWidgetProviderMedium extends TimetableWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidgetsForProvider(context, appWidgetManager, TimetableWidgetProviderMedium.class, true);
        } else {
            super.onReceive(context, intent);
        }
    }
}
