/*
 * Link for NodePool's wait queue and free list.
 */
package com.xk72.throttle.strategy;

final class PoolNode
{
	public PoolNode next;
}
