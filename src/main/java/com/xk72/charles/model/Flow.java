/*
 * Collects positive sizes reported at timestamps into a growing, time-ordered list of buckets.
 * Each bucket holds a start, an end and a summed size. recordObservation chooses or creates the
 * bucket, and isNewBucket decides when a gap or span is large enough to start another. getData and
 * writeExternal read the used part of the arrays. The three arrays and pos are shared state. Only
 * getData, writeExternal and the mid-list insertion in recordObservation lock the object.
 */
package com.xk72.charles.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Flow implements Externalizable {

	/**
	 * Copies buckets 0 through pos into new values. An empty flow (pos -1) gives an empty list.
	 */
	public synchronized List<TimestampedValue> getData() {
		List<TimestampedValue> data = new ArrayList<TimestampedValue>();
		
		for (int i=0; i<=pos; i++)
			data.add(new TimestampedValue(bucketStart[i], bucketEnd[i], dataSize[i]));
		
		return data;
	}
	
	/**
	 * Both limits are in the same units as the timestamps passed to recordObservation.
	 */
	private static int MAX_BUCKET_SPAN = 5000;
	private static int MAX_GAP = 1000;

	/**
	 * The arrays are parallel and always the same length. Slots 0 to pos are in use, ordered by
	 * start.
	 */
	private volatile long[] bucketStart = new long[2];
	private volatile long[] bucketEnd = new long[bucketStart.length];
	private volatile long[] dataSize = new long[bucketEnd.length];
	/**
	 * pos is the index of the last used bucket; -1 means no observations yet.
	 */
	private volatile int pos = -1;

	public void recordObservation(long timestamp, int size) {
		// Zero or negative sizes are dropped and leave no trace.
		if (size <= 0)
			return;

		if (pos < 0) {
			setBucket(timestamp, size, 0);
			pos = 0;
		} else if (isNewBucket(pos, timestamp, size)) {
			ensureCapacity();
			setBucket(timestamp, size, pos+1);
			pos++;
		} else if (!isBeforeBucket(pos, timestamp)) {
			addToBucket(timestamp, size, pos);
		} else {
			// Out-of-order timestamp: walk back until ibucket is 0 or bucket ibucket-1 starts at
			// or before the timestamp.
			int ibucket;
			for (ibucket = pos; ibucket > 0 && isBeforeBucket(ibucket-1, timestamp); ibucket--)
				;
			// The observation joins bucket ibucket-1 if it is close enough. Otherwise a bucket is
			// inserted at ibucket, shifting later buckets up by one.
			if (ibucket > 0 && !isNewBucket(ibucket-1, timestamp, size)) {
				addToBucket(timestamp, size, ibucket-1);
			} else {
				synchronized (this) {
					insertBucket(ibucket);
					setBucket(timestamp, size, ibucket);
				}
			}
		}
	}

	/**
	 * Doubles all three arrays when every slot is in use (pos+1 equals the length), so there is
	 * always room for one more.
	 */
	private void ensureCapacity() {
		if (pos+1 == dataSize.length) {
			bucketStart = Arrays.copyOf(bucketStart, bucketStart.length << 1);
			bucketEnd = Arrays.copyOf(bucketEnd, bucketEnd.length << 1);
			dataSize = Arrays.copyOf(dataSize, dataSize.length << 1);
		}
	}

	/**
	 * Callers only pass a bucket that starts at or before the timestamp, so only the end can move.
	 */
	private void addToBucket(long timestamp, int size, int bucket) {
		dataSize[bucket] += size;
		if (timestamp > bucketEnd[bucket])
			bucketEnd[bucket] = timestamp;
	}

	private void setBucket(long timestamp, long size, int bucket) {
		bucketStart[bucket] = timestamp;
		bucketEnd[bucket] = timestamp;
		dataSize[bucket] = size;
	}

	/**
	 * Example: end 1000, a bucket of 100000, size 1000, count 1, timestamp 1020. The gap is 20,
	 * and 1000*100000/400 = 250000 > 20000, so it stays. With size 100 and a bucket of 10000 at
	 * gap 500 the score is 4, which starts a new bucket.
	 */
	private boolean isNewBucket(int bucket, long timestamp, long size) {
		if (timestamp < bucketEnd[bucket]+10) // less than 10 after the bucket end
			return false;
		if (timestamp > bucketEnd[bucket]+MAX_GAP) // more than MAX_GAP after the bucket end
			return true;
		// The span limit grows with capacity. Length 2 gives count 1 (5000); length 64 gives count
		// 3 (15000).
		int count = 1 + dataSize.length / 32;
		if (timestamp > bucketStart[bucket] + MAX_BUCKET_SPAN * count)
			return true;
		// a high data rate relative to the gap keeps the observation in this bucket
		double gap = timestamp - bucketEnd[bucket];
		if ((double) size * dataSize[bucket] * count / (gap * gap) > 20000.0)
			return false;
		return true;
	}

	private boolean isBeforeBucket(int i, long timestamp) {
		if (timestamp < bucketStart[i])
			return true;
		else
			return false;
	}

	/**
	 * Example: pos 2 and newPos 1 copy slots 1 and 2 to 2 and 3, and pos becomes 3. Slot 1 keeps
	 * stale values until setBucket overwrites it.
	 */
	private void insertBucket(int newPos) {
		ensureCapacity();
		
		int copyCount = pos + 1 - newPos;
		if (copyCount > 0) {
			System.arraycopy(bucketStart, newPos, bucketStart, newPos+1, copyCount);
			System.arraycopy(bucketEnd, newPos, bucketEnd, newPos+1, copyCount);
			System.arraycopy(dataSize, newPos, dataSize, newPos+1, copyCount);
		}
		pos++;
	}

	@SuppressWarnings("unused")
	private void removeBucket(int deletePos) {
		int copyCount = pos + 1 - deletePos;
		if (copyCount > 0) {
			System.arraycopy(bucketStart, deletePos, bucketStart, deletePos-1, copyCount);
			System.arraycopy(bucketEnd, deletePos, bucketEnd, deletePos-1, copyCount);
			System.arraycopy(dataSize, deletePos, dataSize, deletePos-1, copyCount);
		}
		pos--;
	}

    private static final byte FORMAT_VERSION = 1;

    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The format is a version byte, a count, then start, end and size longs for each bucket.
        // The lock keeps the count and the arrays consistent.
        output.writeByte(FORMAT_VERSION);
        synchronized (this) {
            int count = pos + 1;
            output.writeInt(count);
            for (int i=0; i<count; i++) {
                output.writeLong(bucketStart[i]);
                output.writeLong(bucketEnd[i]);
                output.writeLong(dataSize[i]);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput input)
        throws IOException
    {
        byte version = input.readByte();
        // Only FORMAT_VERSION is accepted. The arrays are sized to the stored count, with at least one slot.
        if (version == FORMAT_VERSION) {

            int count = input.readInt();
            int capacity = Math.max(count, 1);
            bucketStart = new long[capacity];
            bucketEnd = new long[capacity];
            dataSize = new long[capacity];
            for (int i=0; i<count; i++) {
                bucketStart[i] = input.readLong();
                bucketEnd[i] = input.readLong();
                dataSize[i] = input.readLong();
            }
            // A stored count of 0 gives pos -1, the same empty state as a new Flow. Capacity now
            // follows the stored count, which also changes isNewBucket's span factor.
            pos = count - 1;

        } else {

            throw new IllegalStateException("Unrecognised serialised format");

        }	
	}
	
	
	
}
