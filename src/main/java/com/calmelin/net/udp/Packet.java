package com.calmelin.net.udp;

import java.net.InetAddress;

public class Packet {
	public byte[] data;
	public int length;
	public InetAddress address;
	public short port;
	public short seqNo;
	public short ackNo;
	public byte flags;
	
	public Packet(int dataLength){
		data = new byte[dataLength];
	}

	public static Packet build(short seqNo, byte flags, int destAddr, short destPort, int length, byte[] data){
		Packet packet = new Packet(length);
		packet.length = length;
		if(packet.length >= 0 && packet.length <= 1460){
			System.arraycopy(data, 0, packet.data, 0, packet.length);
		}
		packet.address = NetworkUtils.intToInetAddress(destAddr);
		packet.port = destPort;
		
		packet.setSeqNo(seqNo);
		packet.flags = flags;
		return packet;
	}
	/**
	 * Sets seqNo, and ackNo to the same value.
	 */
	public void setSeqNo(short seqNo){
		this.seqNo = seqNo;
		this.ackNo = seqNo;
	}
	
	/**
	 * Restarts the retry countdown of a kept packet with a new timeout.
	 */
	public void setTimeout(short timeout){
		setSeqNo(timeout);
	}

	/**
	 * Copies this packet into the given packet.
	 * @param packet the target packet
	 * @return true if the target packet has a data buffer
	 */
	public boolean copyTo(Packet packet){
		boolean ret = false;
		if(packet == null){
			packet = new Packet(1460);
		}
		
		if(packet.data != null){
			if(length >= 0 && length <= 1460){
				System.arraycopy(data, 0, packet.data, 0, length);
			}
			
			packet.address = this.address;
			packet.port = this.port;
			packet.length = this.length;
			packet.seqNo = this.ackNo;
			packet.ackNo = packet.seqNo;
			packet.flags = this.flags;
			
			ret = true;
		}
		return ret;
	}

}
