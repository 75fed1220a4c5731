package com.calmelin.utils;

/**
 * 日期信息
 */
public class DateInfo {

	/** 年 */
	public short year;
	/** 月 */
	public byte month;
	/** 日 */
	public byte day;
	/** 时 */
	public byte hour;
	/** 分 */
	public byte minute;
	/** 秒 */
	public byte second;
	
}
