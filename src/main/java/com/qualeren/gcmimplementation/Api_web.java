package com.qualeren.gcmimplementation;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class Api_web
{
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * GET of a page of the push server; the system property base_url, when set, replaces
     * GCM_Config.BASE_URL.
     */
    public static void get(String page, RequestParams params, AsyncHttpResponseHandler handler)
    {
        client.get(System.getProperty("base_url", GCM_Config.BASE_URL) + page, params, handler);
    }
}
