/*
 * Blocks outgoing HTTP requests by throwing a RuntimeException from the interceptor whenever
 * HttpLogSupport's forbidden flag is set.
 */
package com.quararex.location.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * 检查当前线程是否允许网络请求 如果不允许就抛出异常
 */
final class ForbiddenThreadInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // A null flag counts as allowed, and checking it first avoids unboxing null.
        if (HttpLogSupport.forbidden.get() != null && HttpLogSupport.forbidden.get()) {
            throw new RuntimeException("This thread forbids HTTP requests");
        }
    }

}
