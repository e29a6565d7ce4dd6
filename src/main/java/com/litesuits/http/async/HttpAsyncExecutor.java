/*
 * Wraps each LiteHttpClient call in a FutureTask run on a cached thread pool; when the task
 * finishes, done() on the worker thread posts the response to the handler through a main-looper
 * Handler. The returned task lets the caller cancel before completion.
 */
package com.litesuits.http.async;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.response.Response;
import com.litesuits.http.request.Request;
import com.meldarix.base.https.HttpResultHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on background threads and hands each answer to its handler on the main thread.
 * A cancelled request reaches no handler.
 */
public class HttpAsyncExecutor {

    private final LiteHttpClient client;
    /**
     * Idle threads are reused and new ones made on demand; all are daemon threads named
     * http-executor, so they do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "http-executor");
            thread.setDaemon(true);
            return thread;
        }
    });

    private HttpAsyncExecutor(LiteHttpClient client) {
        this.client = client;
    }

    public static HttpAsyncExecutor newInstance(LiteHttpClient client) {
        return new HttpAsyncExecutor(client);
    }

    public FutureTask<Response> execute(final Request request, final HttpResultHandler handler) {
        final FutureTask<Response> task = new FutureTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                return client.execute(request);
            }
        }) {
            @Override
            protected void done() {
                // done runs once, after call returns or after a successful cancel; a cancelled
                // task has no result and get would throw.
                if (isCancelled()) {
                    return;
                }
                final Response response;
                try {
                    // get does not block here because the task is already done; client.execute
                    // returns its caught failures as a Response, so this catch is reached only
                    // when the call itself threw, and then no handler is called.
                    response = get();
                } catch (Exception e) {
                    return;
                }
                // The handler always runs on the main thread, whichever worker finished.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleResponse(request, response);
                    }
                });
            }
        };
        executor.execute(task);
        return task;
    }
}
