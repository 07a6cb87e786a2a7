/*
 * Keeps the home-screen timetable widgets in sync with data pushed from JavaScript, and asks the
 * launcher to pin one. syncTimetableData stores the JSON under the public preferences name and
 * key, then refreshes both provider classes. requestPinWidget is independent and runs on the UI
 * thread. Both methods report to JavaScript with short status strings and catch every exception.
 */
package com.norbelix.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * 桌面小组件原生插件
 */
public class TimetableWidgetModule extends WXModule {

    public static final String SP_NAME  = "norbelix_timetable";
    public static final String KEY_DATA = "timetable_data";

    /**
     * 将课表 JSON 数据存入 SharedPreferences，并刷新所有已添加的 2×2 和 2×4 小组件
     *
     * @param timetableData 课表 JSON 数据
     * @param callback      回调结果 "ok" 或 "error: ..."
     */
    @JSMethod(uiThread = false)
    public void syncTimetableData(JSONObject timetableData, JSCallback callback) {
        try {
            Context context = this.mWXSDKInstance.getContext();

            // 写入 SharedPreferences
            SharedPreferences sp =
                    context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // Null data is stored as an empty string, so the key is overwritten rather than left
            // holding old data. apply() updates the in-memory copy at once and writes to disk in
            // the background.
            sp.edit().putString(
                    KEY_DATA,
                    timetableData == null ? "" : timetableData.toJSONString()
            ).apply();

            // 刷新所有已添加的小组件（2×2 和 2×4）
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Called once per provider class so placed widgets of either size are refreshed. The
            // last argument is false for the base provider and true for the medium one.
            TimetableWidgetProvider.updateWidgetsForProvider(context, manager, TimetableWidgetProvider.class, false);
            TimetableWidgetProvider.updateWidgetsForProvider(context, manager, TimetableWidgetProviderMedium.class, true);

            // "ok" is sent only after both refreshes return. Any exception earlier, including a
            // null context, produces "error: " plus its message instead.
            if (callback != null) callback.invoke("ok");
        } catch (Exception e) {
            if (callback != null) callback.invoke("error: " + e.getMessage());
        }
    }

    /**
     * 弹出系统引导对话框，让用户将小组件固定到桌面（Android 8.0+）
     *
     * @param callback 回调 "ok" / "not_supported" / "api_too_low" / "error: ..."
     */
    @JSMethod(uiThread = true)
    public void requestPinWidget(JSCallback callback) {
        try {
            // isRequestPinAppWidgetSupported and requestPinAppWidget exist only from API 26, so
            // older devices get "api_too_low" before either is called.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (callback != null) callback.invoke("api_too_low");
                return;
            }

            Context context = this.mWXSDKInstance.getContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Only the base provider is offered for pinning, not the medium one.
            ComponentName widget = new ComponentName(context, TimetableWidgetProvider.class);

            if (manager.isRequestPinAppWidgetSupported()) {
                // With null extras and no success callback, "ok" means the request was passed to
                // the launcher, not that the user placed the widget.
                manager.requestPinAppWidget(widget, null, null);
                if (callback != null) callback.invoke("ok");
            } else {
                if (callback != null) callback.invoke("not_supported");
            }
        } catch (Exception e) {
            if (callback != null) callback.invoke("error: " + e.getMessage());
        }
    }
}
