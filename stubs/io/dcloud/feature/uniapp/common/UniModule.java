package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host's module base class. The host creates the module and sets its
 * instance before any page calls it.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
