package com.calmelin.communicator.helper;

import com.calmelin.communicator.packet.DataChunk;
import com.calmelin.communicator.packet.SessionHeader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers for frame codes, type values and frame kind checks.
 */
public class FrameCodes {

	// maps the codes 0, 1 and 2 to their flag values, any other code to 0
	public static byte mapAuthCode(byte AuthId) {
		// 0 maps to 32 (bit 5), 1 to 16 (bit 4) and 2 to 48 (both bits), so only bits 4 and 5 can
		// ever be set.
		byte bRet = 0;
		switch (AuthId) {
		case 0:
			bRet = 32;
			break;
		case 1:
			bRet = 16;
			break;
		case 2:
			bRet = 48;
			break;
		default:
			break;
		}
		return bRet;
	}

	// the value of a type; other types are resolved from their field definition
	public static long resolveTypeValue(short type) {
		// Types 2 and 7 map to 0, the same value an unresolved type returns.
		long lLength = 0;
		switch (type) {
		case 1:
			lLength = 1;
			break;
		case 2:
			lLength = 0;
			break;
		case 3:
			lLength = 2;
			break;
		case 6:
			lLength = 1;
			break;
		case 7:
			lLength = 0;
			break;
		case 8:
			lLength = 4;
			break;
		case 9:
			lLength = 5;
			break;
		case 101:
			lLength = 1;
			break;
		case 102:
			lLength = 2;
			break;
		case 103:
			lLength = 3;
			break;
		case 0x6F: // 111
		case 0x71: // 113
			lLength = 1;
			break;
		case 0x70: // 112
			lLength = 2;
			break;
		case 0x72: // 114
			lLength = 3;
			break;
		default: {
			// Depends on CommHelper's singleton and returns 0 when no definition exists.
			SessionHeader fieldDef = CommHelper.getInstance().findFieldDef(type);
			// The bounds keep 16 - count between 0 and 15 and the shift by pos below 64.
			if (fieldDef != null && fieldDef.pos < 64 && fieldDef.count > 0
					&& fieldDef.count <= 16) {
				lLength = ((long) (((short) (0xFFFF >>> (16 - fieldDef.count))) & fieldDef.min)) << fieldDef.pos;
			}
			break;
		}
		}
		return lLength;
	}

	// the type ids handled by default
	public static ArrayList<Short> getSupportedTypes() {
		// A new modifiable list on every call; the order is not numeric (6 comes before 3).
		return new ArrayList<Short>(Arrays.asList(
				(short) 1, (short) 2, (short) 6, (short) 3, (short) 7,
				(short) 101, (short) 102, (short) 103, (short) 20,
				(short) 627, (short) 507, (short) 502, (short) 503));
	}

	// supportive routines
	public static boolean hasBit10(long nS) 
	{
		// 1024 is bit 10: 0x400 gives true and 0x3FF gives false. Negative inputs work too, since
		// the masked value is 0 or 1024.
		nS &= 1024;
		return (nS > 0);
	}

	// checks the frame kinds 4 to 7 against their expected contents; any other kind passes
	public static boolean isSpecialFrame(DataChunk dataChunk) {
		boolean bResult = false;
		// The chunk length (4 to 7) selects which header and command checks apply. (data[2] &
		// 112) == 64 tests bits 4 to 6 only, so 0x40 and 0xC5 both pass.
		if (dataChunk.length == 5) {
			if ((dataChunk.toPacket().data[2] & 112) == 64 && dataChunk.toPacket().code == 23){
				bResult = true;
			}
		} else if (dataChunk.length == 4) {
			// The upper nibble must be 1, 2, 3, 4, 5, 8, 10 or 14; 0x3F passes, 0x60 does not.
			if (((dataChunk.toPacket().data[2] & 240) == 48
					|| (dataChunk.toPacket().data[2] & 240) == 160
					|| (dataChunk.toPacket().data[2] & 240) == 224
					|| (dataChunk.toPacket().data[2] & 240) == 16
					|| (dataChunk.toPacket().data[2] & 240) == 32
					|| (dataChunk.toPacket().data[2] & 240) == 64
					|| (dataChunk.toPacket().data[2] & 240) == 128 || (dataChunk.toPacket().data[2] & 240) == 80)
					&& dataChunk.toPacket().code == 24)
				bResult = true;
		}else if (dataChunk.length == 6){
			if (dataChunk.toPacket().code == 65)
				bResult = true;
		}else if (dataChunk.length == 7){
			if (dataChunk.toPacket().kind == 8)
				bResult = true;
		}else {
			// Lengths other than 4 to 7 are accepted without looking at the packet.
			return true;
		}
		return bResult;
	}
}
