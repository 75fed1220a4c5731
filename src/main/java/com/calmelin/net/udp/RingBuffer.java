/*
 * Keeps a fixed number of Frame slots, filling them in order and, once full, overwriting the slot
 * at head and advancing head. push returns the slot index it used, which getData takes to read
 * that frame's bytes; clear empties all slots and resets head and count.
 */
package com.calmelin.net.udp;

import android.util.Log;

import java.util.Arrays;

public class RingBuffer {
    public Frame[] slots;
    public byte head;
    public byte count;

    public RingBuffer(int capacity) {
	    if (capacity < 0) {
		    throw new IllegalArgumentException("Num is negative");
	    }
        head =  0;
        count = 0;
        slots = new Frame[capacity];
    }

    /**
     * For example, with capacity 3, pushes go to slots 0, 1 and 2; a fourth push replaces slot 0,
     * returns 0 and moves head to 1.
     */
    public int push(final Frame frame) {
        byte rtn = 0;
        if (count >= slots.length)
        {
            Log.d("rx_push", "push_mRxHead:" + head);
            slots[head] = null;
            slots[head] = frame;
            rtn = head;
            head = (byte)((head + 1) % slots.length);
        }
        else
        {
            Log.d("rx_push", "push_mRxNum:" + count);
            slots[count] = frame;
            rtn = count;
            count++;
        }

        return rtn;
    }

    public void clear() {
	    if (slots != null){
		    Arrays.fill(slots, null);
	    }
	    head = 0;
	    count = 0;
    }

    /**
     * index must be non-negative; an empty slot (cleared while its frame waited to be parsed)
     * gives null, as a slot past the end does.
     */
    public byte[] getData(int index) {
        if (index >= slots.length || slots[index] == null)
            return null;
        return slots[index].data;
    }
}
