/*
 * Serializes callers in arrival order: acquire appends a node to the queue and blocks until it is
 * at the head, and release pops the head and wakes the rest. Spent nodes go on a free list, so new
 * nodes are made only when that list is empty. enqueue and dequeue do the same list work without
 * locking or waiting.
 */
package com.xk72.throttle.strategy;

class NodePool
{
	PoolNode head, tail, freeHead, freeTail;
	
	final PoolNode takeFree()
	{
		PoolNode node;
		if (freeHead != null)
		{
			node = freeHead;
			freeHead = node.next;
			if (freeTail == node)
				freeTail = node.next;
			node.next = null;
		}
		else
		{
			node = new PoolNode();
		}
		return node;
	}
	
	private void appendFree(PoolNode node)
	{
		node.next = null;
		if (freeTail == null)
			freeHead = node;
		else
			freeTail.next = node;
		freeTail = node;
	}
	
	final PoolNode enqueue()
	{
		PoolNode node = takeFree();
		if (tail == null)
			head = node;
		else
			tail.next = node;
		tail = node;
		return node;
	}
	
	final void dequeue()
	{
		PoolNode node = head;
		head = node.next;
		if (tail == node)
			tail = node.next;
		appendFree(node);
	}
	
	public synchronized java.lang.Object acquire() throws java.lang.InterruptedException
	{
      PoolNode tkn = takeFree();
      if (tail == null)
        head = tkn;
      else
        tail.next = tkn;
      tail = tkn;
    	try
      {
        while (tkn != head)
          wait();
        return tkn;
      }
      catch (java.lang.InterruptedException e)
      {
        // remove our node from the wait queue before rethrowing
        if (head != tkn)
        {
          PoolNode node = head;
          while (node != null && node.next != tkn)
            node = node.next;
          if (node != null)
          {
            node.next = tkn.next;
            if (tail == tkn)
              tail = node;
          }
        }
        else
        {
          // When the interrupted node has already reached the head, popping it and calling
          // notifyAll hands the turn to the next waiter instead of stalling the queue.
          head = tkn.next;
          if (tail == tkn)
            tail = tkn.next;
          notifyAll();
        }
        throw e;
      }
	}
	
	public synchronized void release(java.lang.Object token)
	{
      // Only the current holder may release; any other token throws IllegalStateException.
      if (token != head) throw new java.lang.IllegalStateException();
      PoolNode tkn = (PoolNode)token;
      head = tkn.next;
      if (tail == tkn)
        tail = tkn.next;
      appendFree(tkn);
      
      notifyAll();
	}
}
