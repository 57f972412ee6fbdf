// Stand-in for the unavailable library com.deng.netlibrary: StrResponseHandler, the reply callbacks of ZyNetHttps.
package com.deng.netlibrary.netLib.response;

/**
 * Receives the outcome of one ZyNetHttps request on the main thread. The int is the request's
 * type value, so one handler can tell its requests apart. onFinish follows either outcome.
 */
public abstract class StrResponseHandler {
    /** The server answered with a 2xx status; body is the raw reply text. */
    public abstract void onSuccess(int type, String body);

    /** No usable answer: a non-2xx status or a network error, described by message. */
    public abstract void onFailure(int type, String message);

    public abstract void onFinish(int type);
}
