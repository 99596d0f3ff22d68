/*
 * TieredThrottle with no added members; ProxyChain creates one for uploads and one for downloads.
 */
package com.xk72.proxy.throttling;

import com.xk72.throttle.strategy.TieredThrottle;

public final class RateLimiter extends TieredThrottle {
}
