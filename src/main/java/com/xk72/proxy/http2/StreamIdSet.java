package com.xk72.proxy.http2;

/**
 * Keeps track of a set of stream ids.
 */
public final class StreamIdSet {

    /**
     * Zero marks a free slot, so ids must be non-zero. The array starts at 64 entries and doubles
     * when full.
     */
    private int[] ids = new int[64];
    private int count = 0;
    
    public final synchronized void add(int streamId) {
        for (int i = 0; i < this.count; ++i) {
            // look for a free slot (0, cancelled or removed) or the same id
            if (this.ids[i] == 0 || this.ids[i] == streamId) {
                this.ids[i] = streamId;
                return;
            }
        }
        
        // no slot found, need to add a new one
        if (this.count == this.ids.length) {
            // resize
            int[] copy = new int[this.count << 1];
            System.arraycopy(this.ids, 0, copy, 0, this.ids.length);
            this.ids = copy;
        }

        this.ids[this.count] = streamId;
        ++this.count;
    }
    
    public final synchronized void awaitNoIdBelow(int streamId) throws InterruptedException {
        while (this.hasIdBelow(streamId)) {
            // wait releases the monitor; remove wakes waiters with notifyAll.
            this.wait();
        }
    }
    
    private boolean hasIdBelow(int streamId) {
        for (int i = 0; i < this.count; ++i) {
            int id;
            // Free zero slots are ignored; only positive ids count.
            if ((id = this.ids[i]) > 0 && id < streamId) {
                return true;
            }
        }
        return false;
    }
    
    public final synchronized void remove(int streamId) {
        for (int i = 0; i < this.count; ++i) {
            if (this.ids[i] == streamId) {
                this.ids[i] = 0;
                
                // tell any waiting threads that the collection of ids has changed
                this.notifyAll();
            }
        }
        // adjust count
        while (this.count > 0 && this.ids[this.count - 1] == 0) {
            --this.count;
        }
    }
    
}
