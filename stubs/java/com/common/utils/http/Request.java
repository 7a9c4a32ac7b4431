// Stand-in for Request of the maker's HTTP library: stands for a posted request.
package com.common.utils.http;

public class Request {
}
