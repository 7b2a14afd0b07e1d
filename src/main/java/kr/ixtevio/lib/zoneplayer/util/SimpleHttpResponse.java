package kr.ixtevio.lib.zoneplayer.util;

/**
 * The status and body of an HTTP response.
 */
public class SimpleHttpResponse {

    private final int httpStatusCode;
    private final byte[] httpResponseBody;

    public SimpleHttpResponse(int httpStatusCode, byte[] httpResponseBody) {
        this.httpStatusCode = httpStatusCode;
        this.httpResponseBody = httpResponseBody;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public byte[] getHttpResponseBody() {
        return httpResponseBody;
    }
}
