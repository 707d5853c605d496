/*
 * Stand-in for Crashlytics' HTTP response: the body and status code app/http/HttpRequest returns.
 */
package remote;

public final class HttpResponse {
    public final String body;
    public final int code;

    public HttpResponse(String body, int code) {
        this.body = body;
        this.code = code;
    }
}
