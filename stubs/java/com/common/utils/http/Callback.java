// Stand-in for Callback of the maker's HTTP library.
package com.common.utils.http;

import java.io.IOException;

public interface Callback {
    void onFailure(Request request, IOException e);

    void onResponse(Response response);
}
