package com.calmelin.communicator.helper;

import java.util.ArrayList;

/**
 * Reassembles one session's payload from pieces written at any offset. segments stays sorted by
 * offset so findGapOffset needs one pass.
 */
public class ReceiveBuffer {
	private int       sessionId = -1;					// the session id of this buffer
	public ArrayList<Segment> segments; 				// the already received part of the buffer
	private short     type = -1;						// the type of this buffer
	private int       receivedLength = 0;				// the already filled length of this buffer
	public byte[]     data;								// a dynamic array that store the data that has been fed into
	
	/**
	 * Offset and length are both in bytes within data.
	 */
	public class Segment {
		public int offset;					// offset is counted with the byte length
		public int length; 					// the length of this segment
		public Segment(int i_Offset, int i_Length) {
			offset = i_Offset;
			length = i_Length;
		}
	}

	// free heap memory in bytes
	private long availableMemory(){
		Runtime rt = Runtime.getRuntime();
		long nUsed = (rt.totalMemory() - rt.freeMemory());
		long nFree = rt.maxMemory() - nUsed;
		return nFree;
	}
	// the number of bytes written so far
	public int getReceivedLength(){
		return this.receivedLength;
	}
	// allocate memory
	public boolean start(int i_SessionId, short i_Type, int i_Length) {
		// Refuses sizes of 80% of remaining heap or more, leaving state untouched; with 100 MB
		// free, 80 MB or more is refused.
		if (i_Length >= availableMemory() * 0.8)
			return false;
		receivedLength = 0;
		sessionId = i_SessionId;
		type = i_Type;
		data = new byte[i_Length];
		segments = new ArrayList<Segment>();
		return true;
	}

	// write data into the dynamic array, does NOT check sequence.
	public boolean write(int i_Offset, byte[] i_Data, int i_Length) {
		// test if the write metric is valid.
		if (data == null || segments == null || i_Offset < 0 || i_Offset >= data.length || i_Data == null
				|| i_Length < 0 || i_Length > data.length - i_Offset || i_Length > i_Data.length)
			return false;
		// Bytes are copied and counted only for a new segment. A write with the same offset and
		// length as an earlier one is not counted again.
		if (addSegment(i_Offset, i_Length))
		{
			receivedLength += i_Length;
			System.arraycopy(i_Data, 0, data, i_Offset, i_Length);
		}
		return true;
	}

	// adds a segment in offset order; returns false for a duplicate segment
	private boolean addSegment(int i_Offset, int i_Length) {
		// The list is kept sorted by a linear scan, so cost grows with the segment count.
		for (int k = 0;k<segments.size();k++) {
			Segment a = segments.get(k);
			if (a.length == i_Length && a.offset == i_Offset)
				return false; // 1) if there is a previous packet equals the present one
			else if (i_Offset < a.offset){
				// 2) the first segment with a larger offset, insert before it
				segments.add(k, new Segment(i_Offset, i_Length));
				return true;
			}
		}
		// 3) if neither 1 nor 2 appear, then the offset of the new packet is larger than all the exist packets, thus it comes at last.
		segments.add(new Segment(i_Offset, i_Length));
		return true;
	}
	// getter of the properties
	public short getType() {
		return type;
	}
	
	public int getSessionId() {
		return sessionId;
	}
	
	public byte[] getData() {
		return data;
	}
	
	// reset this buffer for a further use.
	public void reset()
	{
		// Releases data for collection; write returns false until start is called again.
		receivedLength = 0;
		sessionId = -1;
		type = -1;
		data = null;
		segments = null;
	}
	
	// returns the offset of the first gap, -2 when the buffer is complete, -1 when nothing was started
	public int findGapOffset() {
		if (segments == null)
			return -1;
		// px is the end of the previous segment. Segments (0,10), (10,5) and (20,4) return 15.
		int px = 0;
		for (int i = 0; i<segments.size();i++) {
			Segment a = segments.get(i);
			if (i == 0) { 
				if (a.offset != 0)
					return 0;
			}else {
				if (px != a.offset)
					return px;
			}
			px = a.offset + a.length;
		}
		// Complete only when contiguous data reaches data.length. After start with no writes this
		// returns 0, or -2 if the length was 0.
		if (px >= this.data.length)
			return -2;
		return px;
	}
}
