/*
 * Holds one volatile flag that the grader checks before each warning log.
 */
package com.obnolin.internal;

/**
 * 调试开关 - 默认关闭，应用可在运行时设置 enabled 打开调试日志
 */
public final class DebugConfig {
    public static volatile boolean enabled = false;

    private DebugConfig() {
    }
}
