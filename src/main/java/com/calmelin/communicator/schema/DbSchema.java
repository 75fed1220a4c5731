package com.calmelin.communicator.schema;

import java.util.ArrayList;

/**
 * Table creation statements of the local databases.
 */
public final class DbSchema
{

	// column lengths
	private static final byte conVarLen = 30;
	/**
	 * Twenty characters, used for the password and the short Name and Icon columns.
	 */
	private static final byte conShortLen = 20;
	/**
	 * Declared short because 255 does not fit in a byte, whose range is -128 to 127.
	 */
	private static final short conLongLen = 255;

	// get the creation statements of the account and type tables
	public static ArrayList<String> getCoreTableSqls()
	{

		// Each %d must have a matching length argument, in order. Extra arguments are ignored, but
		// a missing one makes String.format throw MissingFormatArgumentException. For example,
		// NVTYPE_TABLE gets Name varchar(20), Icon varchar(20) and Hint varchar(255).
		ArrayList<String> result = new ArrayList<String>();
		
		// the first format argument is always the table name, the rest are column lengths
		
		{
			/*
			 * Table account table
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, accid interger, account long, nickname varchar(%d), password varchar(%d), permission interger)",
					"ACCOUNT_TABLE", conVarLen, conShortLen));
		}
		{
			/*
			 * Table data version
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, Version interger, Gw interger, Nv interger, NvPara interger, Gp interger, ChType interger, NvType interger, AbType interger, ChNv interger, NvAb interger, SubType interger)",
					"DATA_VERSION"));
		}
		{
			/*
			 * Table NV type table
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, NvType short, Name varchar(%d), NvPp short, Icon varchar(%d), Hint varchar(%d), NvData long)",
					"NVTYPE_TABLE", conShortLen, conShortLen, conLongLen));
		}
		{
			/*
			 * Table subtype table
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, SubType short, Name varchar(%d), SubPp short, Cp long, Hint varchar(%d), Image varchar(%d))",
					"SUBTYPE_TABLE", conShortLen, conLongLen, conLongLen));
		}
		{
			/*
			 * Table ab table
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, AbType short, Min short, Max short, Pos short, Count short, Cp long, Name varchar(%d), Icon varchar(%d), Hint varchar(%d))",
					"ABTYPE_TABLE", conShortLen, conShortLen, conLongLen));
		}
		{
			/*
			 * Table chip nv table
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, ChType short, NvType short, SubType short, Version short)",
					"CHNV_TABLE"));
		}
		{
			/*
			 * Table nv ab table
			 */
			result.add(String.format("create table %s (id integer primary key autoincrement, NvPp short, AbType short)",
					"NVAB_TABLE"));
		}
		// Seven statements in the order added; nothing is executed here, the caller runs them.
		return result;
	}

	// get the creation statements of the device tables
	public static ArrayList<String> getDeviceTableSqls()
	{
		// Lengths here are literals rather than the constants above. %d formats short and int
		// alike, so the casts and the bare 354 give the same text.
		ArrayList<String> result = new ArrayList<String>();

		{
			/*
			 * Table gw control point table
			 */
			result.add(String.format(
					"create table %s (id integer primary key autoincrement, GwId interger, GwCp varchar(%d), Pm short, PwId short)",
					"GWCP_TABLE",
					(short) 312));
		}
		{
			/*
			 * Table NV CP table
			 */
			result.add(String.format(
					"create table %s (id integer primary key autoincrement, GwId interger, NvId short, NvCp varchar(%d))",
					"NVCP_TABLE",
					(short) 165));
		}
		{
			/*
			 * Table para content table
			 */
			result.add(String.format(
					"create table %s (id integer primary key autoincrement, GwId interger, NvId short, CdType short, NvData long, Size short, CodeType short, Content varchar(%d))",
					"NVPARA_TABLE",
					(short) 1020));
		}
		{
			/*
			 * Table NV data table
			 */
			result.add(String.format(
					"create table %s (id integer primary key autoincrement, GwId interger, NvId short, NvData long)",
					"NVDATA_TABLE"));
		}
		{
			/*
			 * Table mcmd CP table
			 */
			result.add(String.format(
					"create table %s (id integer primary key autoincrement, UserId long, McmdId byte, McmdCp varchar(%d))",
					"MCMDCP_TABLE",
					(short) 360));
		}
		{
			/*
			 * Table av CP table
			 */
			result.add(String.format(
					"create table %s (id integer primary key autoincrement, UserId long, AvId byte, AvCp varchar(%d))",
					"AVCP_TABLE",
					354));
		}
		// Six statements in the order added, none executed here.
		return result;
	}
}
