/*
 * Maps remote-control key positions to numeric key codes and display names, and turns mode and
 * wind-speed bytes into localized strings from app resources. Key codes and key names are separate
 * tables with 41 entries each, for positions 0 to 40. The two name lists hold the same keys in the
 * same order.
 */
package com.calmelin.remotecontrol.infrared;

import android.content.res.Resources;

import com.quanma.smarthome.R;

import java.util.Arrays;
import java.util.List;

public abstract class InfraredUtils {

	/**
	 * Indices outside 0 to 40 fall to the default and return 0. The high byte mostly follows the
	 * index, but not everywhere: index 10 gives 0x0B01 and 11 gives 0x0A01, 13 gives 0x0E01 and 14
	 * gives 0x0D01, and from 31 on the high byte is one above the index, so 31 gives 0x2001.
	 */
	public static long getCode(int index) {
		long code = 0;
		switch (index) {
		case 0:
			code = 0x0001;
			break;
		case 1:
			code = 0x0101;
			break;
		case 2:
			code = 0x0201;
			break;
		case 3:
			code = 0x0301;
			break;
		case 4:
			code = 0x0401;
			break;
		case 5:
			code = 0x0501;
			break;
		case 6:
			code = 0x0601;
			break;
		case 7:
			code = 0x0701;
			break;
		case 8:
			code = 0x0801;
			break;
		case 9:
			code = 0x0901;
			break;
		case 10:
			code = 0x0B01;
			break;
		case 11:
			code = 0x0A01;
			break;
		case 12:
			code = 0x0C01;
			break;
		case 13:
			code = 0x0E01;
			break;
		case 14:
			code = 0x0D01;
			break;
		case 15:
			code = 0x0F01;
			break;
		case 16:
			code = 0x1001;
			break;
		case 17:
			code = 0x1101;
			break;
		case 18:
			code = 0x1201;
			break;
		case 19:
			code = 0x1301;
			break;
		case 20:
			code = 0x1401;
			break;
		case 21:
			code = 0x1501;
			break;
		case 22:
			code = 0x1601;
			break;
		case 23:
			code = 0x1701;
			break;
		case 24:
			code = 0x1801;
			break;
		case 25:
			code = 0x1901;
			break;
		case 26:
			code = 0x1A01;
			break;
		case 27:
			code = 0x1B01;
			break;
		case 28:
			code = 0x1C01;
			break;
		case 29:
			code = 0x1D01;
			break;
		case 30:
			code = 0x1E01;
			break;
		case 31:
			code = 0x2001;
			break;
		case 32:
			code = 0x2101;
			break;
		case 33:
			code = 0x2201;
			break;
		case 34:
			code = 0x2301;
			break;
		case 35:
			code = 0x2401;
			break;
		case 36:
			code = 0x2501;
			break;
		case 37:
			code = 0x2601;
			break;
		case 38:
			code = 0x2701;
			break;
		case 39:
			code = 0x2801;
			break;
		case 40:
			code = 0x2901;
			break;
		default:
			break;
		}
		return code;
	}

	/**
	 * zh picks the Chinese names and otherwise the English ones; both arrays hold 41 names, as
	 * many as getCode has cases.
	 */
	public static List<String> getKeyNames(boolean zh) {
		String[] keys;
		if (zh) {
			keys = new String[] { "电源", "菜单", "上", "下", "左", "右", "ok", "返回",
					"确认", "退出", "频道-", "频道+", "静音", "音量-", "音量+", "输入源", "睡眠",
					"主页", "hdmi1", "hdmi2", "清晰度", "颜色模式", "视频", "AUX", "USB",
					"广播", "风速", "摇头", "定时", "负离子", "灯", "0", "1", "2", "3", "4",
					"5", "6", "7", "8", "9" };
		} else {
			keys = new String[] { "power", "menu", "up", "down", "left", "right",
					"ok", "back", "confirm", "exit", "ch-", "ch+", "mute", "volume-",
					"volume+", "signal", "sleep", "boot", "hdmi1", "hdmi2", "sharpness",
					"color-mode", "video", "AUX", "USB", "radio", "fan-speed", "oscillation", "timer",
					"anion", "lamp", "0", "1", "2", "3", "4", "5", "6","7", "8", "9" };
		}
		// Arrays.asList wraps the array in a fixed-size list, so add or remove on the result
		// throws UnsupportedOperationException.
		return Arrays.asList(keys);
	}

	/**
	 * Only ids 0 to 3 have a string; any other byte, negative ones included, yields an empty
	 * string rather than an exception.
	 */
	public static String getWindSpeedName(Resources resources, byte modeId) {
		int id;
		switch (modeId) {
		case 0:
			id = R.string.wspeed_auto;
			break;
		case 1:
			id = R.string.wspeed_one;
			break;
		case 2:
			id = R.string.wspeed_two;
			break;
		case 3:
			id = R.string.wspeed_three;
			break;
		
		default:
			return "";
		}
		return resources.getString(id);
	}

	/**
	 * Works the same way as getWindSpeedName but with ids 0 to 4; unknown ids give an empty
	 * string.
	 */
	public static String getModeName(Resources resources, byte modeId) {
		int id;
		switch (modeId) {
		case 0:
			id = R.string.mode_auto;
			break;
		case 1:
			id = R.string.mode_dehumidify;
			break;
		case 2:
			id = R.string.mode_heating;
			break;
		case 3:
			id = R.string.mode_refrigeration;
			break;
		case 4:
			id = R.string.mode_airsuply;
			break;
		default:
			return "";
		}
		return resources.getString(id);
	}
}
