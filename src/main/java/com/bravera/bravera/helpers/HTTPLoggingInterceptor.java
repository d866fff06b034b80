/*
 * Times each call with a monotonic clock, logs a debug line before it goes out and another once it
 * returns, and on an I/O failure logs a warning and rethrows, so the interceptor only watches and
 * never changes the outcome.
 */
package com.bravera.bravera.helpers;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its response (status, time taken, body length) and proceeds once. The
 * response body is left unread, so callers can still stream it.
 */
public class HTTPLoggingInterceptor implements Interceptor {
    private static final String LOG_TAG = "HTTPLoggingInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long startNanos = System.nanoTime();
        CustomLog.d(LOG_TAG, String.format("Sending %s request to %s", request.method(), request.url()));

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            CustomLog.w(LOG_TAG, String.format("%s request to %s failed: %s", request.method(), request.url(), e.getMessage()));
            // Rethrowing keeps the failure visible to OkHttp and the caller.
            throw e;
        }

        // Integer division truncates: 2,700,000 ns elapsed logs as 2ms.
        long tookMs = (System.nanoTime() - startNanos) / 1000000;
        // A length of -1 means unknown and is logged as "unknown".
        long contentLength = response.body() != null ? response.body().contentLength() : -1;
        CustomLog.d(LOG_TAG, String.format("Received %d %s for %s in %dms (body length %s)",
                response.code(), response.message(), response.request().url(), tookMs,
                contentLength >= 0 ? contentLength + " bytes" : "unknown"));
        return response;
    }
}
