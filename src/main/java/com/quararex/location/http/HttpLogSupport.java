/*
 * Builds a DefaultHttpClient with pooled connections, 20-second timeouts, no automatic redirects
 * and the given user agent. It adds two request interceptors, one that checks the per-thread
 * forbidden flag and one that logs through logConfig. formatRequest renders a request as a curl
 * command for that log. The constructor is private, so newInstance is the only way to create one.
 */
package com.quararex.location.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;

/**
 * 带请求检查和请求日志的 HttpClient：
 * 被禁止网络请求的线程发出请求时抛出异常，设置了 logConfig 时把每个请求输出为一条 curl 命令
 */
public class HttpLogSupport extends DefaultHttpClient {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int SOCKET_TIMEOUT = 20 * 1000;

    /** 当前线程为 TRUE 时禁止发出请求，见 ForbiddenThreadInterceptor */
    static final ThreadLocal<Boolean> forbidden = new ThreadLocal<Boolean>();

    /** 请求日志的 tag 和级别，为 null 时不输出，见 LoggingInterceptor */
    volatile LogConfig logConfig;

    private HttpLogSupport(ClientConnectionManager ccm, HttpParams params) {
        super(ccm, params);
    }

    public static HttpLogSupport newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        // Turning off stale checks skips a probe before each reuse of a pooled connection.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Redirect responses are returned to the caller instead of being followed.
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", createTlsSocketFactory(), 443));

        // The pooling manager lets one client serve requests from several threads at once.
        return new HttpLogSupport(new PoolingClientConnectionManager(schemeRegistry), params);
    }

    /**
     * 不传 truststore，使用系统默认的受信任证书
     */
    private static SocketFactory createTlsSocketFactory() {
        try {
            // If the custom TLS factory cannot be built, the library's default SSL factory is
            // used, so https stays registered.
            return new TlsSocketFactory(null);
        } catch (Exception e) {
            return SSLSocketFactory.getSocketFactory();
        }
    }

    @Override
    protected BasicHttpProcessor createHttpProcessor() {
        BasicHttpProcessor processor = super.createHttpProcessor();
        // Interceptors run in the order they are added, so the thread check runs before the
        // request is logged.
        processor.addRequestInterceptor(new ForbiddenThreadInterceptor());
        processor.addRequestInterceptor(new LoggingInterceptor(this));
        return processor;
    }

    /** 没有设置 DEFAULT_PROXY 时按系统的代理设置（http.proxyHost 等）选路 */
    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        // A null selector means the JVM's default ProxySelector is used.
        return new SystemDefaultRoutePlanner(null);
    }

    /**
     * 把请求写成一条 curl 命令。logAuthToken 为 false 时省略 Authorization 和 Cookie 头；
     * 请求体只在可重复读取且不超过 1024 字节时写出。
     */
    static String formatRequest(HttpUriRequest request, boolean logAuthToken) {
        StringBuilder builder = new StringBuilder();
        builder.append("curl ");
        // The output has the form curl -X POST --header "Content-Type: text/plain" --data-ascii
        // "a=1" "<uri>".
        builder.append("-X ").append(request.getMethod()).append(' ');

        for (Header header : request.getAllHeaders()) {
            // Header names are matched ignoring case.
            if (!logAuthToken
                    && (header.getName().equalsIgnoreCase("Authorization")
                    || header.getName().equalsIgnoreCase("Cookie"))) {
                continue;
            }
            builder.append("--header \"").append(header.toString().trim()).append("\" ");
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                long length = entity.getContentLength();
                // Only a repeatable entity of known length from 0 to 1024 bytes is read, so
                // logging never consumes a one-shot body. An unknown length of -1 is omitted.
                if (entity.isRepeatable() && length >= 0 && length <= 1024) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        entity.writeTo(stream);
                        builder.append("--data-ascii \"").append(stream.toString("UTF-8")).append("\" ");
                    } catch (IOException e) {
                        // The rest of the command is still built when the body cannot be written
                        // out.
                        builder.append(" [request body unreadable] ");
                    }
                } else {
                    builder.append(" [request body omitted] ");
                }
            }
        }

        builder.append('"').append(request.getURI()).append('"');
        return builder.toString();
    }
}
