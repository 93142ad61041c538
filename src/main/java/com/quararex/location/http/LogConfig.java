/*
 * Holds the log tag and priority level that LoggingInterceptor checks and writes with.
 */
package com.quararex.location.http;

/**
 * 日志配置
 */
class LogConfig {

    String tag;
    int level;

}
