package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback, which hands a module's reply back to the page.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
