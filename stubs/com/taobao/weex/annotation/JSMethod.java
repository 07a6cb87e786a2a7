package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the Weex name of the uni-app host's annotation that exposes a module method to
 * the page's JavaScript.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Only uiThread is declared, whereas Weex's JSMethod also has alias.
     */
    boolean uiThread() default true;
}
