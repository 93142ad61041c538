/*
 * Logs each outgoing request through android.util.Log, reading the tag and level from its owner's
 * current logConfig on every call, so config changes take effect on the next request.
 */
package com.quararex.location.http;

import android.util.Log;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * 发起请求时输出日志
 */
class LoggingInterceptor implements HttpRequestInterceptor {

    final HttpLogSupport owner;

    LoggingInterceptor(HttpLogSupport owner) {
        super();
        this.owner = owner;
    }

    public void process(HttpRequest request, HttpContext context) {
        final LogConfig cfg = owner.logConfig;
        // A null config turns logging off. The unbraced second if is the body of the first, and
        // requests that are not HttpUriRequest are never logged.
        if (null != cfg && Log.isLoggable(cfg.tag, cfg.level))
        if (request instanceof HttpUriRequest) {
            Log.println(cfg.level, cfg.tag, HttpLogSupport.formatRequest((HttpUriRequest) request, false));
        }
    }

}
