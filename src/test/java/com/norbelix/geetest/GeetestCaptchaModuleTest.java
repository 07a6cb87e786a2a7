/*
 * Checks the captcha module's replies by driving the dialog it opens as a user would. Each
 * showCaptcha call builds a fresh module and instance, and every reply, a JSON string, is parsed
 * into the replies list in arrival order. answer and press click a button and then idle the main
 * looper, so the reply has arrived before any assert.
 */
package com.norbelix.geetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeetestCaptchaModuleTest {

    /**
     * JUnit makes a new test object for each test, so the list starts empty in each.
     */
    private final List<JSONObject> replies = new ArrayList<>();

    private AlertDialog showCaptcha(Context context) {
        GeetestCaptchaModule module = new GeetestCaptchaModule();
        module.mUniSDKInstance = new UniSDKInstance(context);
        module.showCaptcha("captcha-id", data -> replies.add(JSON.parseObject((String) data)));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Types an answer as the user would, shown code plus what is given, and confirms it. */
    private static void answer(AlertDialog dialog, String extra) {
        String message = shadowOf(dialog).getMessage().toString();
        ((EditText) shadowOf(dialog).getView()).setText(message.substring(message.length() - 4) + extra);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightAnswerRepliesWithTheCaptchaResult() {
        answer(showCaptcha(activity()), "");

        assertEquals(1, replies.size());
        JSONObject reply = replies.get(0);
        assertEquals(1, reply.getIntValue("status"));
        for (String key : new String[] {"lot_number", "captcha_output", "pass_token"}) {
            assertTrue(key, reply.getString(key).length() > 0);
        }
        // gen_time is in seconds since the epoch and must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(reply.getString("gen_time"))) < 60);
    }

    @Test
    public void wrongAnswerCancelAndMissingActivityReplyWithStatusZero() {
        answer(showCaptcha(activity()), "0");
        press(showCaptcha(activity()), DialogInterface.BUTTON_NEGATIVE);
        // The Application is not an Activity, so no dialog opens and the reply comes at once; the
        // order of these three calls fixes the indexes checked below.
        showCaptcha(RuntimeEnvironment.getApplication());

        assertEquals(3, replies.size());
        for (JSONObject reply : replies) {
            assertEquals(0, reply.getIntValue("status"));
        }
        assertEquals("用户答案验证错误", replies.get(0).getString("msg"));
        assertTrue(replies.get(1).getString("msg").startsWith("行为验证失败："));
        assertEquals("无法获取 Activity 上下文", replies.get(2).getString("msg"));
    }
}
