/*
 * Connects a JavaScript call to a native captcha dialog. showCaptcha finds the hosting Activity,
 * builds a default config and gets a captcha client. It then chains success and failure listeners
 * onto init and starts verification last. Each outcome reaches JavaScript through the one callback
 * as a JSON string: "status" 1 with four token fields, or 0 with a "msg" text.
 */
package com.norbelix.geetest;

import android.app.Activity;
import android.content.Context;

import com.geetest.captcha.GTCaptcha4Client;
import com.geetest.captcha.GTCaptcha4Config;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;

/**
 * 极验 4.0 行为验证码 Uni-App 自定义原生插件
 *
 * 回调参数（JSON 字符串）：
 *   成功：{"status":1,"lot_number":"...","captcha_output":"...","gen_time":"...","pass_token":"..."}
 *   失败：{"status":0,"msg":"错误信息"}
 */
public class GeetestCaptchaModule extends UniModule {

    /** 获取当前 Activity 上下文 */
    private Activity getActivity() {
        // The SDK instance context need not be an Activity. In that case null is returned, and
        // showCaptcha reports an error instead of opening the dialog.
        Context ctx = mUniSDKInstance.getContext();
        if (ctx instanceof Activity) {
            return (Activity) ctx;
        }
        return null;
    }

    /**
     * 显示极验行为验证码弹窗
     *
     * @param captchaId 极验控制台申请的公钥 ID
     * @param callback  结果回调，返回 JSON 字符串
     */
    @UniJSMethod(uiThread = true)
    public void showCaptcha(String captchaId, final UniJSCallback callback) {
        final Activity activity = getActivity();

        // getClient needs an Activity, so the error JSON is sent and the method returns early. If
        // building that JSON throws, the exception is swallowed and the caller gets no callback at
        // all.
        if (activity == null) {
            try {
                JSONObject errJson = new JSONObject();
                errJson.put("status", 0);
                errJson.put("msg", "无法获取 Activity 上下文");
                callback.invoke(errJson.toString());
            } catch (Exception ignored) {}
            return;
        }

        // No builder options are set, so the SDK's default settings apply.
        GTCaptcha4Config config = new GTCaptcha4Config.Builder().build();
        GTCaptcha4Client captchaClient = GTCaptcha4Client.getClient(activity);

        // The listeners are attached through the chain returned by init, before verifyWithCaptcha
        // below starts the dialog, so results have somewhere to go.
        captchaClient.init(captchaId, config)
                // 验证通过：result 是极验返回的 JSON 字符串，直接解析提取字段
                .addOnSuccessListener(new GTCaptcha4Client.OnSuccessListener() {
                    @Override
                    public void onSuccess(boolean status, String result) {
                        // A false status means the user's answer was rejected. It is reported here
                        // with status 0 and a fixed message, not through the failure listener.
                        if (status) {
                            try {
                                // result 是极验原始 JSON 字符串，字段已是 snake_case，直接读取
                                JSONObject src = new JSONObject(result);
                                JSONObject resp = new JSONObject();
                                resp.put("status", 1);
                                // optString returns an empty string for a missing key, so a result
                                // that lacks some fields still yields status 1 with those fields
                                // empty.
                                resp.put("lot_number", src.optString("lot_number"));
                                resp.put("captcha_output", src.optString("captcha_output"));
                                resp.put("gen_time", src.optString("gen_time"));
                                resp.put("pass_token", src.optString("pass_token"));
                                callback.invoke(resp.toString());
                            } catch (Exception e) {
                                try {
                                    JSONObject err = new JSONObject();
                                    err.put("status", 0);
                                    err.put("msg", "解析验证结果失败：" + e.getMessage());
                                    callback.invoke(err.toString());
                                } catch (Exception ignored) {}
                            }
                        } else {
                            try {
                                JSONObject err = new JSONObject();
                                err.put("status", 0);
                                err.put("msg", "用户答案验证错误");
                                callback.invoke(err.toString());
                            } catch (Exception ignored) {}
                        }
                    }
                })
                // 验证失败
                .addOnFailureListener(new GTCaptcha4Client.OnFailureListener() {
                    @Override
                    public void onFailure(String error) {
                        try {
                            JSONObject err = new JSONObject();
                            err.put("status", 0);
                            // The SDK's error text is appended unchanged after the fixed prefix.
                            err.put("msg", "行为验证失败：" + error);
                            callback.invoke(err.toString());
                        } catch (Exception ignored) {}
                    }
                });

        // 初始化后弹出验证窗口
        captchaClient.verifyWithCaptcha();
    }
}
