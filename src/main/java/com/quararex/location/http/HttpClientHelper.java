/*
 * Sends HTTP POST requests through one shared client and turns successful responses into bytes or
 * UTF-8 text. postForJson may rewrite the request host from a three-column table, then adds Host
 * and gzip headers and a form body before passing the request through executeForBytes, execute and
 * entityToBytes. The client, the application context and a freshness flag are static and shared by
 * every caller. createClient builds the client and picks a proxy for the active network through
 * getProxyHost. A failed request closes and rebuilds the client unless it was already rebuilt
 * after the last request started.
 */
package com.quararex.location.http;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper {

    private final static String TAG = HttpClientHelper.class.getName();

    /**
     * Created on the first getInstance call; that first context is kept for every later client
     * rebuild, and contexts passed afterwards are ignored.
     */
    private static HttpClientHelper instance = null;

    private static HttpLogSupport httpClient = null;
    private static Context appContext = null;

    /**
     * True right after createClient builds a client and false once a request begins, so a failing
     * request can skip the rebuild when another failure has already replaced the client.
     */
    private static boolean clientFresh = false;

    /**
     * Last network label set by getProxyHost; stays cmnet until a network check changes it.
     */
    private static String networkType = "cmnet";

    /**
     * Runs once, under the getInstance lock, and fills the static fields that execute later needs
     * to rebuild the client.
     */
    private HttpClientHelper(Context context) {
        appContext = context;
        httpClient = createClient(context);
    }

    /**
     * 以懒汉模式实现单例
     */
    public static synchronized HttpClientHelper getInstance(Context context) {
        if (instance == null)
            instance = new HttpClientHelper(context);
        return instance;
    }

    public HttpResponse execute(HttpRequestBase requestBase) throws IOException {
        try {
            // Drops pooled connections already marked expired before reuse; clearing the flag
            // records that this client has now served a request.
            httpClient.getConnectionManager().closeExpiredConnections();
            clientFresh = false;
            return httpClient.execute(requestBase);
        } catch (IOException e) {
            // Aborting releases this request's connection before the client itself is closed.
            requestBase.abort();
            synchronized (this) {
                // If another thread's failure already rebuilt the client, the flag is true again
                // and the new client is kept instead of closed.
                if (!clientFresh) {
                    httpClient.close();
                    httpClient = createClient(appContext);
                }
            }
            // The client is reset, but the caller still receives the original IOException.
            throw e;
        } catch (NullPointerException e) {
            requestBase.abort();
            synchronized (this) {
                if (!clientFresh) {
                    httpClient.close();
                    httpClient = createClient(appContext);
                }
            }
            // A null response here makes executeForBytes return null and postForJson return an
            // empty string instead of throwing.
            return null;
        }
    }

    /**
     * Executes the request and returns a byte array of the entity using a
     * ByteArrayOutputStream
     */
    public byte[] executeForBytes(HttpRequestBase requestBase) throws IOException {

        // Returns null when execute returns null or when the status is anything but 200.
        HttpResponse response = execute(requestBase);
        return entityToBytes(response);
    }

    /**
     * Returns byte array using a ByteArrayOutputStream from the input stream
     * the response entity returns, or null if the status code is not 200
     */
    private byte[] entityToBytes(HttpResponse response) throws IOException {

        if (response == null)
            return null;

        HttpEntity entity = null;
        final int statusCode = response.getStatusLine().getStatusCode();

        // Only 200 goes on to read the body; every other status reads or consumes the body fully
        // and returns null, which lets the connection be released.
        switch (statusCode) {
        case HttpStatus.SC_OK: // we're okay
            entity = response.getEntity();
            break;
        case HttpStatus.SC_BAD_REQUEST:
            // read out the error body
            EntityUtils.toString(response.getEntity());
            return null;
        case HttpStatus.SC_UNAUTHORIZED:
            response.getEntity().consumeContent();
            return null;
        case HttpStatus.SC_NOT_FOUND:
            response.getEntity().consumeContent();
            return null;
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            response.getEntity().consumeContent();
            return null;
        default:
            response.getEntity().consumeContent();
            return null;
        }

        InputStream in = null;

        // inspect the encoding of a response for gzip
        InputStream is = entity.getContent();
        Header contentEncoding = entity.getContentEncoding();
        // The body is unzipped only when a Content-Encoding header is present and its value
        // contains gzip; a missing header, a null value or any other value leaves the raw stream.
        if (contentEncoding == null) {
            in = is;
        } else {
            String val = contentEncoding.getValue();
            if (val == null)
                in = is;
            else if (val.contains("gzip")) {
                in = new GZIPInputStream(is);
            } else {
                in = is;
            }
        }

        byte[] buffer = new byte[4096];
        int read;
        byte[] returnValue = null;

        // Both branches copy the stream into memory 4096 bytes at a time until end of stream and
        // then close it; an empty body gives a zero-length array.
        if (in instanceof GZIPInputStream) {
            GZIPInputStream gis = (GZIPInputStream) in;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((read = gis.read(buffer, 0, 4096)) != -1) {
                baos.write(buffer, 0, read);
            }

            returnValue = baos.toByteArray();
            baos.close();
            gis.close();
        } else {
            DataInputStream dis = new DataInputStream(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((read = dis.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            returnValue = baos.toByteArray();
            baos.close();
            dis.close();
        }

        return returnValue;
    }

    /*
     * 测试环境域名：每三项为 原域名、替换地址、Host 头
     */
    private static String[] testHosts = { "api.front-site.example", "203.0.113.10:8012", "api2.staging.back-site.example",
            "api2.front-site.example", "203.0.113.10:8012", "api3.staging.back-site.example", "img1.staging.media-site.example",
            "203.0.113.10:8012", "img1.staging.media-site.example", "img2.staging.media-site.example", "203.0.113.10:8012",
            "img2.staging.media-site.example", "img3.staging.media-site.example", "203.0.113.10:8012", "img3.staging.media-site.example",
            "img4.staging.media-site.example", "203.0.113.10:8012", "img4.staging.media-site.example", "gal1.staging.media-site.example",
            "203.0.113.10:8012", "gal1.staging.media-site.example", "gal2.staging.media-site.example", "203.0.113.10:8012",
            "gal2.staging.media-site.example" };

    /*
     * 生成环境域名：每三项为 原域名、替换地址、Host 头
     */
    private static String[] productionHosts = { "api.front-site.example", "203.0.113.10:8011", "api3.back-site.example",
            "api2.front-site.example", "203.0.113.10:8011", "api3.back-site.example", "img1.media-site.example", "203.0.113.10:8011",
            "img1.media-site.example", "img2.media-site.example", "203.0.113.10:8011", "img2.media-site.example", "img3.media-site.example",
            "203.0.113.10:8011", "img3.media-site.example", "img4.media-site.example", "203.0.113.10:8011", "img4.media-site.example",
            "gal1.media-site.example", "203.0.113.10:8011", "gal1.media-site.example", "gal2.media-site.example", "203.0.113.10:8011",
            "gal2.media-site.example", "web.back-site.example", "203.0.113.10:8011", "web.back-site.example" };

    /**
     * Any value other than 1 or 2 leaves the URL and headers untouched; each host table is read as
     * rows of three, so it has length / 3 rows.
     */
    private static int hostMode = 0; // 1-生成环境; 2-测试环境; 0-原始

    public String postForJson(String requestUrl, List<NameValuePair> params, boolean isGzip) throws IOException {
        String rsp = "";
        int index = -1;
        // Only the first row whose original name appears in the URL is used; replace swaps every
        // occurrence of that name, and index points at the row's third column, so a match in row 1
        // gives index 5.
        if (hostMode == 1) {
            int len = productionHosts.length / 3;
            for (int i = 0; i < len; i++) {
                if (requestUrl.contains(productionHosts[i * 3])) {
                    requestUrl = requestUrl.replace(productionHosts[i * 3], productionHosts[i * 3 + 1]);
                    index = i * 3 + 2;
                    break;
                }
            }
        } else if (hostMode == 2) {
            int len = testHosts.length / 3;
            for (int i = 0; i < len; i++) {
                if (requestUrl.contains(testHosts[i * 3])) {
                    requestUrl = requestUrl.replace(testHosts[i * 3], testHosts[i * 3 + 1]);
                    index = i * 3 + 2;
                    break;
                }
            }
        }
        HttpPost post = new HttpPost(requestUrl);

        // index is at least 2 whenever a row matched and stays -1 otherwise, so index > 0 means a
        // match was found.
        if (hostMode == 1 && index > 0) {
            post.addHeader("Host", productionHosts[index]);
        } else if (hostMode == 2 && index > 0) {
            post.addHeader("Host", testHosts[index]);
        }

        if (isGzip) {
            post.addHeader("Accept-Encoding", "gzip");
        }
        // Null or empty params send a POST with no body.
        if (params != null && params.size() > 0) {
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            post.setEntity(entity);
        }
        byte[] result = executeForBytes(post);
        // A null or zero-length result becomes the empty string, so callers cannot tell a failed
        // request from an empty reply.
        if (result != null && result.length > 0) {
            rsp = new String(result, "UTF-8");
        }
        return rsp;
    }

    private final static HttpLogSupport createClient(Context context) {
        final String userAgent = "Mozilla/5.0 AppleWebKit/530.17(KHTML,like Gecko) Version/4.0 Mobile Safari/530.17";
        HttpLogSupport client = HttpLogSupport
                .newInstance(userAgent);
        // Marked fresh as soon as it is built, so a failure racing in execute does not close it
        // again.
        clientFresh = true;

        // set the proxy host if available
        HttpHost host = getProxyHost(context);
        if (host != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
        }

        return client;
    }

    /**
     * Returns a proxy only for certain mobile APNs and updates networkType as a side effect.
     */
    public static HttpHost getProxyHost(Context context) {
        HttpHost host = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager)

            context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // With no active or available network, host stays null and networkType keeps its
            // previous value.
            if (info != null && info.isAvailable()) {
                String name = info.getTypeName();
                String netType = info.getExtraInfo();
                // For mobile networks the extra info string is matched by prefix, ignoring case;
                // for example, a value starting with 3gwap gets a proxy on port 80.
                if (name.equalsIgnoreCase("MOBILE")) {
                    if (netType == null) {
                        networkType = "unknown";
                    } else {
                        networkType = netType;
                    }
                    if (netType != null) {
                        if (netType.toLowerCase().startsWith("cmwap")
                                || netType.toLowerCase().startsWith("uniwap")
                                || netType.toLowerCase().startsWith("3gwap")) {
                            host = new HttpHost("10.0.0.172", 80);
                        } else if (netType.startsWith("#777")) {
                            Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
                            ContentResolver resolver = context.getContentResolver();
                            Cursor c = resolver.query(PREFERRED_APN_URI, null, null, null, null);
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                String apn = c.getString(c.getColumnIndex("user"));
                                if (apn != null && !apn.equals("")) {
                                    // ctwap is tested before the broader wap prefix; ctwap and
                                    // ctnet are case sensitive while wap and card ignore case, and
                                    // an unmatched user leaves networkType as the extra info.
                                    if (apn.startsWith("ctwap")) {
                                        host = new HttpHost("10.0.0.200", 80);
                                        networkType = "ctwap";
                                    } else if (apn.toLowerCase().startsWith("wap")) {
                                        host = new HttpHost("10.0.0.200", 80);
                                        networkType = "1x_wap";
                                    } else if (apn.startsWith("ctnet")) {
                                        networkType = "ctnet";
                                    } else if (apn.toLowerCase().startsWith("card")) {
                                        networkType = "1x_net";
                                    }
                                }
                            }
                            c.close();
                        }
                    }
                } else if (name.equalsIgnoreCase("WIFI") || name.equalsIgnoreCase("WI FI")) {
                    networkType = "wifi";
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission or a null cursor, falls back to no proxy.
            host = null;
            networkType = "unknown";
        }
        return host;
    }
}
