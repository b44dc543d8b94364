// Stand-in for the HTTP library's cache modes; requests are never cached.
package com.zhouyou.http.cache.model;

public enum CacheMode {
    NO_CACHE
}
