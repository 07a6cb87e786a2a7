package com.geetest.captcha;

/**
 * Stand-in for the Geetest 4 captcha SDK's settings, which no registry serves. The stand-in
 * client needs none of them.
 */
public class GTCaptcha4Config {

    /**
     * Unlike the Geetest SDK's builder, this one has no option setters.
     */
    public static class Builder {
        public GTCaptcha4Config build() {
            return new GTCaptcha4Config();
        }
    }
}
