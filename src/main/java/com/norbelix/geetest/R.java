package com.norbelix.geetest;

/**
 * 占位 R 类。
 */
public final class R {
    private R() {}
}
