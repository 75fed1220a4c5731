package com.calmelin.net.udp;

import com.calmelin.net.Config;

/**
 * A circular packet buffer
 *
 */
public class PacketWindow {
	private static final boolean debug = Config.debug;
	
	private byte size = 0;
	private Packet[] packets;
	private int head;
	private int tail;
	private int cursor;
	private Packet scratch;
	private Packet spare;
	private int pending;
	
	/**
	 * 
	 * @param size the window size, must not be negative.
	 */
	public PacketWindow(byte size){
		if(size < 0){
			throw new IllegalArgumentException("error parameter!");
		}
		this.size = size;
		packets = new Packet[size];
		for(byte i = 0; i < size; i++){
			packets[i] = new Packet(1460);
			packets[i].length = 0;
			packets[i].address = NetworkUtils.intToInetAddress(0);
			packets[i].port = 0;
			packets[i].setSeqNo((short) 0);
			packets[i].ackNo = 0;
			packets[i].flags = 0;
		}
		scratch = new Packet(1460);
		
		head = 0;
		tail = 0;
		cursor = 0;
		spare = new Packet(1460);
		pending = 0;
	}
	
	public byte getSize(){
		return this.size;
	}
	/**
	 * Copies a packet into the slot at the cursor and advances the cursor.
	 * @param packet the packet to insert, must contain data.
	 * @param afterSeqNo not used
	 * @return the new cursor position, or -1 if the packet is empty or the
	 * slot at the cursor was not free (the packet then overwrites it).
	 */
	public int send(Packet packet, byte afterSeqNo){
		//we must check that the packet contain data
		if(packets != null && packets.length > 0 && packet.length > 0){
			byte count = 0;
			while(count < packets.length){
				if(packets[cursor].ackNo == 0 && packets[cursor].flags == 0){
					//found an empty slot, copy the packet into it
					packet.copyTo(packets[cursor]);
					//advance cursor
					cursor++;
					if(cursor >= packets.length){
						cursor = 0;
					}
					return cursor;

				}
				count++;	
			}
			packet.copyTo(packets[cursor]);
			cursor++;
			if(cursor >= packets.length){
				cursor = 0;
			}
			return -1;
		}else{
			return -1;
		}
	}
	/**
	 * 
	 * @param pos position of packet
	 * @return the packet at the position
	 */
	public Packet getPacket(byte pos){
		return packets[pos];
	}
	/**
	 * reset the packet at the position to its default value
	 * @param pos postion of packet
	 */
	public void resetPacket(int pos){
		if(pos < size && size > 0){
			if(packets[pos] != null){
				packets[pos].ackNo = 0;
				packets[pos].flags = 0;
			}
		}
	}
	/**
	 * 
	 * @return the inner packets field.
	 */
	public Packet[] getPackets(){
		return packets;
	}
	/**
	 * frees every slot and moves the cursor back to the start
	 */
	public void clear(){
		for(int i = 0; i < size; i++){
			resetPacket(i);
		}
		cursor = 0;
	}
	/**
	 * reset head and tail of the window
	 */
	public void resetWindow(){
		byte count = 0;
		while(count < this.getSize()){
			head = 0;
			tail = 0;
			count++;
		}
	}

	
}
