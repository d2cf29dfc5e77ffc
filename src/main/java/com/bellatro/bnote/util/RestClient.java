/*
 * Resolves a relative path against a base URL and hands GET and POST calls to the given
 * JTHttpProxy, along with the caller's params and response handler.
 */
package com.bellatro.bnote.util;

import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.IHttpResponseHandle;

public class RestClient {
    /**
     * Read once from the system property bnote.ocr.url, falling back to the default when the
     * property is unset.
     */
    private static final String BASE_URL = System.getProperty("bnote.ocr.url", "https://api.notes.example");


    public static void get(JTHttpProxy proxy, String url, JTHttpRequestParams params, IHttpResponseHandle responseHandler) {
        proxy.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(JTHttpProxy proxy, String url, JTHttpRequestParams params, IHttpResponseHandle responseHandler) {
        proxy.post(getAbsoluteUrl(url), params, responseHandler);
    }


    private static String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation adds no separator, so the relative url needs its own leading "/" to
        // form a proper path.
        return BASE_URL + relativeUrl;
    }
}
