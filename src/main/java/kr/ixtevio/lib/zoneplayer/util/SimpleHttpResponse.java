/*
 * Holds a response body as a byte array and returns that same array reference, uncopied, to
 * whoever reads it.
 */
package kr.ixtevio.lib.zoneplayer.util;

/**
 * The body of an HTTP response.
 */
public class SimpleHttpResponse {

    private final byte[] httpResponseBody;

    public SimpleHttpResponse(byte[] httpResponseBody) {
        this.httpResponseBody = httpResponseBody;
    }

    public byte[] getHttpResponseBody() {
        return httpResponseBody;
    }
}
