// Stand-in for Response of the maker's HTTP library: the bytes of a 2xx answer.
package com.common.utils.http;

public class Response {
    public final byte[] responseContent;

    public Response(byte[] responseContent) {
        this.responseContent = responseContent;
    }
}
