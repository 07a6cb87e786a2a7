package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Stand-in for the Weex name of the uni-app host's callback.
 */
public interface JSCallback extends UniJSCallback {
}
