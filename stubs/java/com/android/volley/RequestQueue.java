/*
 * Stand-in for Volley's RequestQueue (see Response): runs each request added through its HttpStack on a
 * pool of worker threads and calls the request's listeners on the main thread.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {

    private static final String TAG = "Volley";

    private final HttpStack stack;
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> current = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "volley-network");
                    t.setDaemon(true);
                    return t;
                }
            });

    public RequestQueue(HttpStack stack) {
        this.stack = stack;
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Each request starts on the pool as soon as it is added; this stub has no start(), whereas
     * Volley's queue runs nothing until start() is called.
     */
    public <T> Request<T> add(final Request<T> request) {
        current.add(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    /** Cancels every request still in this queue whose tag is the given object. */
    public void cancelAll(Object tag) {
        for (Request<?> request : current) {
            // A null tag here cancels every request that has no tag, unlike Volley, which throws
            // IllegalArgumentException when cancelAll gets a null tag.
            if (request.getTag() == tag) request.cancel();
        }
    }

    private <T> void perform(final Request<T> request) {
        if (request.isCanceled()) {
            current.remove(request);
            return;
        }
        if (VolleyLog.DEBUG) Log.d(TAG, request.getMethod() + " " + request.getUrl());
        T result = null;
        VolleyError failure = null;
        try {
            result = stack.perform(request);
        } catch (VolleyError e) {
            failure = e;
        } catch (IOException | RuntimeException e) {
            failure = new VolleyError(e);
        }
        if (failure != null && VolleyLog.DEBUG) Log.d(TAG, request.getUrl() + " failed", failure);
        final T response = result;
        final VolleyError error = failure;
        delivery.post(new Runnable() {
            @Override
            public void run() {
                current.remove(request);
                if (request.isCanceled()) return;
                if (error == null) {
                    request.deliverResponse(response);
                } else {
                    request.deliverError(error);
                }
            }
        });
    }
}
