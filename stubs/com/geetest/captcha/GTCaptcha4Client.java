package com.geetest.captcha;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Stand-in for the Geetest 4 captcha SDK and its service, which no registry serves. It shows a
 * plain dialog with a random 4-digit code and a field to type it in: the right code passes, a
 * wrong one is rejected, and cancelling fails.
 */
public class GTCaptcha4Client {

    public interface OnSuccessListener {
        void onSuccess(boolean status, String result);
    }

    public interface OnFailureListener {
        void onFailure(String error);
    }

    private final Activity activity;
    private OnSuccessListener successListener;
    private OnFailureListener failureListener;

    private GTCaptcha4Client(Activity activity) {
        this.activity = activity;
    }

    public static GTCaptcha4Client getClient(Activity activity) {
        return new GTCaptcha4Client(activity);
    }

    /**
     * The captcha id and config are ignored here, whereas the Geetest SDK uses the id to load that
     * captcha.
     */
    public GTCaptcha4Client init(String captchaId, GTCaptcha4Config config) {
        return this;
    }

    public GTCaptcha4Client addOnSuccessListener(OnSuccessListener listener) {
        successListener = listener;
        return this;
    }

    public GTCaptcha4Client addOnFailureListener(OnFailureListener listener) {
        failureListener = listener;
        return this;
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void verifyWithCaptcha() {
        final String code = String.format("%04d", new SecureRandom().nextInt(10000));
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("行为验证")
                .setMessage("请输入验证码 " + code)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (!code.equals(input.getText().toString())) {
                        successListener.onSuccess(false, "{}");
                        return;
                    }
                    try {
                        JSONObject result = new JSONObject();
                        result.put("lot_number", randomToken());
                        result.put("captcha_output", randomToken());
                        result.put("pass_token", randomToken());
                        result.put("gen_time", String.valueOf(System.currentTimeMillis() / 1000));
                        successListener.onSuccess(true, result.toString());
                    } catch (Exception e) {
                        failureListener.onFailure(e.getMessage());
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> failureListener.onFailure("用户取消"))
                .show();
    }
}
