/*
 * Mutable holder for one request's URL, base URL, method and start–end range.
 */
package com.norlania.intellicache.proxy;

public class Option {
    public String url;
    public String baseUrl;
    public String method;
    public long start;
    public long end;
}
