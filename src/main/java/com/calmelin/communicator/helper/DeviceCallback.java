/*
 * Declares the callbacks through which received packets are reported once decoded. Each method
 * takes the fields of one reply shape: usually a short message id first, then status or
 * sub-command bytes, then any decoded payload objects. As a plain interface with no default
 * bodies, it obliges any concrete implementer to supply every method, even the ones it ignores.
 * Several handlers leave out the message id and lead with a status and type instead, so those
 * replies carry no id to match against a request.
 */
package com.calmelin.communicator.helper;

import android.os.Bundle;

import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.Identifier;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.DataVersionEntry;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.packet.Token;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.net.udp.Endpoint;

// Callbacks for the results of received packets.
public interface DeviceCallback { 
	/**
	 * This handler and the next group carry only the message id (here with an added sub id byte),
	 * so an implementer learns that a reply arrived but receives no payload with it.
	 */
	public abstract void onEditAliNvResult (short MsgId, byte SubId);
	public abstract void onUserRegisterResult (short MsgId);
	public abstract void onLogoutResult (short MsgId);
	public abstract void onPasswordResetResult (short MsgId);
	public abstract void onCancellationResult (short MsgId);
	public abstract void onChangeGwAdminResult (short MsgId);
	public abstract void actionN1 (short MsgId);
	public abstract void onChangeUserPassResult (short MsgId);
	public abstract void onEditGwParamsResult (short MsgId);
	public abstract void onFirmwareUpdateResult (short MsgId);
	
	/**
	 * From here on, the handlers add a status or sub-command byte after the message id, and some
	 * add a decoded object such as a GwCp or ExtendedPacket.
	 */
	public abstract void onEditAvResult (short MsgId, byte bStatus);
	public abstract void onLockOperationResult (short MsgId, byte subCmd);
	public abstract void onLockEditCardResult (short MsgId, byte subCmd);
	public abstract void onLockSubCmd23Result (short MsgId, byte subCmd);
	public abstract void onLockEditAdmPwResult (short MsgId, byte subCmd);
	public abstract void onEditMcmdResult (short MsgId, byte Status);
	public abstract void onEditGwResult (short MsgId, byte Status, GwCp pCp);
	/**
	 * The second argument here is an int gateway value rather than a status byte, and the next
	 * handler passes a short share code instead.
	 */
	public abstract void onChOperateChannelResult (short MsgId, int gwId);
	public abstract void onChLearnReadyResult (short MsgId, short mShareCode);
	public abstract void onLockEditFingerResult (short MsgId, byte subCmd);
	public abstract void onLockBindResult (short MsgId, byte subCmd);
	public abstract void onStartGwCpWrSvrResult (short MsgId, int iLicCode);
	public abstract void onLockControlResult(short MsgId,byte subCmd);
	public abstract void onEditAliIdResult(short MsgId,byte subCmd,byte aliId);
	public abstract void onAirkissResult(short MsgId,byte subCmd,int va2);
	/**
	 * Edit and bind results hand over their decoded payload object together with the byte, so no
	 * second callback is needed to fetch it.
	 */
	public abstract void onEditNvParaResult(short MsgId,byte subCmd, ExtendedPacket item);
	public abstract void onBindGwWithShareCodeResult(short MsgId,byte va, GwCp item);
	public abstract void onFetchCompleteResult(short MsgId,int va);
	public abstract void onNvDataRdResult(short MsgId,int gwId, byte va2, byte va3,Item item);
	public abstract void onGetNewNvIdResult(short MsgId,short index);
    /**
     * The generic handle methods group replies by argument shape rather than by command. The
     * status type varies between them: a byte in most, an int in handleIntShortResult and
     * handleStateResult.
     */
    public abstract void handleSimpleResult(short MsgId, byte status, byte type);
    public abstract void handleIntResult (short MsgId, byte status, int data);
	public abstract void handleParaResult (short MsgId, byte status, ExtendedPacket packet);
	/**
	 * The payload arrives as an Android Bundle, and no message id is passed.
	 */
	public abstract void handleBundleResult (byte status, Bundle data);
	/**
	 * The count is passed separately from the array, as an int here and as a short in
	 * handleCsState, so the two handlers cannot share one implementation signature.
	 */
	public abstract void handleCsArray (short MsgId, byte bStatus, int nCount, CsInfo[] Cs);
	public abstract void handleCsState (short MsgId, byte bStatus, short nCount, CsInfo[] Cs);
	/**
	 * Carries flags, an int, and both a local and a remote Endpoint, with no message id.
	 */
	public abstract void handleScanResult (int iFlags, int iPackets, Endpoint mLocal, Endpoint mRemote);
	public abstract void handleBytesResult (short MsgId, byte bStatus, byte[] Ss);
	public abstract void handleWarnRecords (short MsgId, byte bStatus, int nCount, short mRecId, StatusRecord[] pRecords);
	/**
	 * An offset, and in the next handlers a count, accompanies each array as separate arguments
	 * rather than being taken from the array's length.
	 */
	public abstract void handleNArray (short MsgId, short mOffset, DataVersionEntry[] Nv);
	public abstract void handleWArray (short MsgId, short mOffset, short mCount, AliasEntry[] pAlias);
	public abstract void handleHArray (short MsgId, short mOffset, short mCount, Alarm[] pAlarms);
	/**
	 * This handler, like handleByteResult, handleByteArrayResult and handleIntShortResult, leads
	 * with status or type values and drops the message id.
	 */
	public abstract void handleRecordResult (byte status, short type, ExtendedPacket packet);
	public abstract void handleShortByteResult (short MsgId, int AuthId, short AlarmId, byte Flags);
	public abstract void handleByteResult (byte status, short type, byte value);
	public abstract void handleGwResult (short MsgId, byte bStatus, GwCp Cp);
	public abstract void handleDataResult (short MsgId, byte SubId, short mIndex, byte Data[]);
	public abstract void handleNvResult (short MsgId, byte bStatus, NvControlPoint pNv);
	public abstract void handleByteArrayResult(short type,byte[] array);
	public abstract void handleIntCodeResult (short MsgId, int iNvId);
	public abstract void handleIntShortResult (int status, int type, short index);
	/**
	 * Raw and bulk results deliver their data as a byte array, together with the int and short
	 * tags that arrived with it.
	 */
	public abstract void handleRawResult (short MsgId, int AuthId, int iAiType, int AlarmId, short RTag, byte Data[]);
	public abstract void handleBulkResult (short MsgId, short mTotal, int iTStamp, int iUTag, int iAiType, short ElementId, byte Data[]);
	public abstract void handleBindArray (short MsgId, int iAkExt, short mShareCode, ChipSummary[] pChip);
	public abstract void handleSensorResult (short MsgId, int pStats[], long iEventCount);
	public abstract void handleTimedResult (short MsgId, short mOffset, int iRgbData, int iFwInfo, short nCount);
	public abstract void handleComplexResult (short MsgId, int AuthId, short AlarmId, byte Version, byte ImgType, short ModeId);
	public abstract void handleLongResult (short MsgId, long Cookie, short mTotal, int iTStamp, short ElementId);
	public abstract void handleStateResult2 (short MsgId, int iLogType, byte KeyCode, byte Size, Item pItems);
	/**
	 * The PacketHeader array arrives with a short total that is passed apart from the array
	 * length.
	 */
	public abstract void handleAkArray (short MsgId, short mTotal, PacketHeader pHeaders[]);
	public abstract void handleFetchResult (short MsgId, byte Status, short ElementId, byte Data[], byte bEot, int iPduFormat, int iFwVer);
	public abstract void handleStateResult(int status, short type,byte bResult,byte value, Item item);
	public abstract void handleNvArrayResult (short MsgId, byte bStatus, byte Num, byte Va, Identifier[] pNv);
	public abstract void handleAliIdArray (short MsgId, byte bSec, byte Param, Token[] pAlitoken);
	/**
	 * The card, record, finger, app and password array handlers share one parameter order: id,
	 * status, offset, byte count, short count, box byte, then the array.
	 */
	public abstract void handleCardArray (short MsgId, byte bStatus, short mOffset, byte nCount, short mCount, byte mBox, CardUser[] pCards);
	public abstract void handleRecArray (short MsgId, byte bStatus, short mOffset, byte nCount, short mCount, byte mBox, LockRecRecord[] pRecords);
	/**
	 * The finger and card single-result handlers take status, type and a secId byte in place of a
	 * message id.
	 */
	public abstract void handleFingerResult (byte status, short type,byte secId, FingerRecord finger);
	public abstract void handleCardResult (byte status, short type,byte secId, CardUser card);
	public abstract void handleFingerArray (short MsgId, byte bStatus, short mOffset, byte nCount, short mCount, byte mBox, FingerRecord[] pFinger);
	public abstract void handleAppArray (short MsgId, byte bStatus, short mOffset, byte nCount, short mCount, byte mBox, AuthBlock[] pApps);
	public abstract void handlePwArray (short MsgId, byte bStatus, short mOffset, byte nCount, short mCount, byte mBox, UserRecord[] pPw);
	/**
	 * Delivers a single UserRecord together with a short id, in contrast to the array form in
	 * handlePwArray.
	 */
	public abstract void handlePwResult (short MsgId, byte bStatus, short mPid, UserRecord pPw);
}
