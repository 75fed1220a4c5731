/*
 * Shows one page of device cells in a draggable RecyclerView and turns taps and drags on them into
 * actions through the shared CommHelper singleton. bindViewToPage rebuilds mCellList from
 * CommHelper data for the byte "PageIndex" argument: page 1 lists macros as row 0, page 2 lists AV
 * controls as row 1, and any other page lists nodes, with page 0 taking every room and the rest
 * only nodes whose location equals that page's room name. UpdateNvState and UpdateGwState patch
 * cells in place as state arrives. onItemClick hit-tests the tapped icon and runs a macro, opens a
 * camera or extension screen, or computes and sends new node data. onItemMove keeps
 * CommHelper.nvItems in the dragged order. CellInfo fields are reused: row is the gateway id,
 * column the node id, title the icon drawable name, type its color, label the message and index
 * the message color.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.parameters.CellInfo;
import com.calmelin.remotecontrol.ExtActivity.DisplayExtActivity;
import com.calmelin.remotecontrol.ExtActivity.InfraredExtActivity;
import com.calmelin.remotecontrol.videoclient.CameraManager;
import com.calmelin.remotecontrol.videoclient.hik.HikYSClient;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.IconInfo;
import com.calmelin.widget.dragview.DragRecyclerView;
import com.calmelin.widget.popover.PopoverMenu;
import com.quanma.smarthome.R;
import com.videogo.exception.BaseException;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements DragListener so the DragRecyclerView reports taps, with touch coordinates, and drag
 * moves back to this fragment.
 */
public class  PageFragment extends Fragment implements DragRecyclerView.DragListener {
    /**
     * Gates most logging. A few Log calls ignore it and always run.
     */
    private static final boolean DEBUG  = true;
    private static final String TAG = "PageFragment";
    /**
     * Found in onCreateView. bindViewToPage returns early while it is null.
     */
    private DragRecyclerView mDragScrollContent;
    /**
     * Set in onCreate. Every other method dereferences it without a check, so they must run after
     * onCreate.
     */
    private CommHelper mCommHelper;

    /**
     * Built on the first bindViewToPage and set back to null in onDestroyView, so the next created
     * view gets a new adapter over its new list.
     */
    public CellAdapter mPageAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced. It is null before onCreateView and after onDestroyView, and callers check that.
     */
    public ArrayList<CellInfo> mCellList;

    /**
     * Taken from the main activity each time ExecAvExtActivity runs.
     */
    public CameraManager mMyCameras;
    private AppState mJPLGlobal;

    /**
     * ARGB color ints chosen by node state and stored in cell.type for the name and icon and in
     * cell.index for the message. mMsgOfflineColor also marks a cell as offline, so UpdateGwState
     * can tell when to restore mNormalMsgColor.
     */
    public final static int mNormalNameColor = 0xff000000;
    public final static int mNormalMsgColor = 0xff5d666b;
    public final static int mHightLightColor = 0xff26c3fd;
    public final static int mWarnColor = 0xffff6100;
    public final static int mAlarmColor = 0xffff0000;
    public final static int mMsgOfflineColor = 0xff343434;

    /**
     * Finds the first cell whose row equals GwId and whose column equals NvId. Returns its
     * position, or -1 when the list is null or nothing matches. A null image or message leaves
     * that part unchanged. The model is always written, and the on-screen views are patched
     * directly when the holder exists.
     */
    public int UpdateNvState(int GwId,short NvId,String image,int img_color,String message,int message_color)
    {
        // Stays -1 unless the scan below finds a match.
        int found = -1;
        if(mCellList==null){
        	if(DEBUG)
        		Log.d(TAG, "UpdateNvState, index" + (getArguments() != null ? getArguments().getByte("PageIndex") : 0)
        			+"CellList is null:"+this);
            return -1;
        }

        	if(DEBUG)
        		Log.d(TAG, "UpdateNvState,GwId:"+GwId+",NvId:"+NvId+",IconName:"+image+",Msg:"+message+",ic_size:"+mCellList.size());
        for(int i=0;i<mCellList.size();i++)
        {
        	if(mCellList.get(i).row==GwId&&
        	   mCellList.get(i).column==NvId)
        	{
        		found = i;
        		break;
        	}
        }

        if(found>=0&&found<mCellList.size())
        {
        	// findViewHolderForAdapterPosition returns null when the item is not laid out, for
        	// example when it is scrolled off screen.
        	CellAdapter.CellHolder cell = (CellAdapter.CellHolder)mDragScrollContent.findViewHolderForAdapterPosition(found);
            if(image!=null) {
            	mCellList.get(found).title=image;
            	mCellList.get(found).type=img_color;

                Drawable draw = null;

                try {
                    // getIdentifier returns 0 for an unknown name, so getDrawable throws. That is
                    // caught here and leaves draw null, and the icon is then set to null.
                    int res_id = getResources().getIdentifier(image, "drawable", getActivity().getPackageName());
                    draw = getResources().getDrawable(res_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Even without a visible holder, the model fields set above are shown the next
                // time the cell is bound.
                if(cell!=null&&cell.nodeView!=null) {
                	if(DEBUG)
                		Log.d(TAG, "UpdateNvState, node update");
                	cell.nodeView.SetNodeIcon(draw);
                	cell.nodeView.SetTextColor(img_color);
                }

            }
            if(message!=null) {
            	mCellList.get(found).label=message;
            	mCellList.get(found).index = message_color;

                if(cell!=null&&cell.msgView!=null) {
                	if(DEBUG)
                		Log.d(TAG, "UpdateNvState, message update");
                	cell.msgView.setText(message);
                	cell.msgView.setTextColor(message_color);
                }
            }
            // Only cells without a live holder need a rebind; visible ones were already updated
            // through their views.
            if(cell==null)
            	mPageAdapter.notifyItemChanged(found);
        }
        else
        {
            return -1;
        }
        return found;
    }

    /**
     * Applies a gateway's online state to every cell whose row equals GwId, then redraws the whole
     * adapter.
     */
    public void UpdateGwState(int GwId,boolean isOnline)
    {
        if(DEBUG)
            Log.d(TAG, "UpdateGwState,GwId:" + GwId + ",isOnline:" + isOnline);

        // The null check sits in the loop condition, so a destroyed view simply skips the loop.
        for(int i=0;mCellList!=null&&i<mCellList.size();i++)
        {
            if(mCellList.get(i).row==GwId)
            {
                // Going offline puts this string in the label. Coming online clears the label only
                // if it still holds this string, so a message set in the meantime is kept.
                String offlineLabel = getResources().getString(R.string.gateway_offline);
                if (!isOnline) mCellList.get(i).label = offlineLabel;
                else if (offlineLabel.equals(mCellList.get(i).label)) mCellList.get(i).label = "";
                // The same rule applies to the message color: it is restored to mNormalMsgColor
                // only when it is still the offline color.
                if (!isOnline) mCellList.get(i).index = mMsgOfflineColor;
                else if (mCellList.get(i).index == mMsgOfflineColor) mCellList.get(i).index = mNormalMsgColor;
                mCellList.get(i).enabled = isOnline ? true : false;

                ArrayList<IconInfo> icons =  mCellList.get(i).icons;
                for(int j=0;j<icons.size();j++)
                {
                    // Each icon's image is rebuilt from its field definition's icon prefix plus
                    // "_0" when online or "_3" when offline. An unknown definition falls back to
                    // the "ic0_default" prefix.
                    SessionHeader sh = mCommHelper.findFieldDef((short) icons.get(j).typeId);
                    String prefix = sh!=null ? CommonUtils.fromNullTerminated(sh.icon) : "ic0_default";
                    icons.get(j).imageName =  (isOnline ? prefix+"_0" : prefix+"_3");
                }
            }

        }
        // The adapter is null before the first bind and after onDestroyView.
        if(mPageAdapter != null) {
        	mPageAdapter.notifyDataSetChanged();	
        }
        
    }
    
    /**
     * Appends the cells for page cpIndex to list. Nothing is added when cpIndex is outside
     * roomNames. A null field definition for any icon returns at once, so cells added before it
     * stay and the rest of the page is not built.
     */
    private void LoadMainUiModel(byte cpIndex, ArrayList<CellInfo> list) {
        boolean enable;
        String gatewayName = null;

        if (cpIndex >= mCommHelper.roomNames.size())
            return;

        gatewayName = mCommHelper.roomNames.get(cpIndex);

        // On page 1 each macro in mcmdList becomes a cell with row 0 and column set to its mcmdId,
        // which is how onItemClick recognises macro cells.
        if (cpIndex == 1) {
            for (short j=0; j<mCommHelper.mcmdList.size(); j++) {
                CellInfo cell = new CellInfo();
                cell.row = 0;
                cell.column = mCommHelper.mcmdList.get(j).mcmdId;
                cell.code = "";

                McmdInfo msgInfo = new McmdInfo();
                int tipColor = 0;
                int msgColor = tipColor;
                // Each macro cell gets two icons, with type ids 25 and 26, in that order.
                // onItemClick reaches them as icon index 1 and 2.
                for (byte i = 0; i < 2; i++) {
                    IconInfo iconInfo = new IconInfo();
                    iconInfo.typeId = i == 0 ? 25 : (i == 1 ? 26 : 0);
                    SessionHeader sh = mCommHelper.findFieldDef((short) iconInfo.typeId);
                    if (sh == null) {
                        return;
                    }
                    // cpCounts is indexed by the macro's position j. A value of 0 picks the "_0"
                    // image; any other value picks "_3".
                    int flag = mCommHelper.cpCounts[j];
                    if (sh != null) {
                        String IconName = CommonUtils.fromNullTerminated(sh.icon) + (flag == 0 ? "_0" : "_3");
                        // When the composed drawable name does not resolve, a default image with
                        // the same suffix is used instead.
                        if (!isImageExit(getActivity(), IconName))
                            IconName = (flag == 0 ? "ic0_default_0" : "ic0_default_3");
                        iconInfo.imageName = IconName;
                    }
                    // getImageSize returns a 0x0 rect for an unresolved name, so the icon size
                    // becomes 0 by 0.
                    Rect rect = getImageSize(getActivity(), iconInfo.imageName);

                    iconInfo.width = rect.width();
                    iconInfo.height = rect.height();
                    iconInfo.textColor = getResources().getColor(R.color.black_light);
                    iconInfo.clickable = 1;
                    
                    iconInfo.text = "";
                    iconInfo.subText = "";
                    cell.icons.add(iconInfo);
                    
                    // Only a count of exactly 1 gives the highlighted state with the start text.
                    // The state is recomputed on each icon pass, and the values from the last pass
                    // are used.
                    if (mCommHelper.cpCounts[j] == 1) { // 开启
                        msgInfo.state = NvStateEnum.NVSTATE_HIGHLIGHT;
                        msgInfo.message = getString(R.string.start);
                    } else {
                        msgInfo.state = NvStateEnum.NVSTATE_NORMAL;
                        msgInfo.message = "";
                    }
                    // Same state-to-color mapping as the node branch. Here only HIGHLIGHT or
                    // NORMAL can occur, so tipColor is either mHightLightColor or
                    // mNormalNameColor.
                    switch (msgInfo.state) {
                        case NVSTATE_HIGHLIGHT:
                            tipColor = mHightLightColor;
                            msgColor = mNormalMsgColor;
                            break;
                        case NVSTATE_WARN:
                            tipColor = mAlarmColor;
                            msgColor = mWarnColor;
                            break;
                        case NVSTATE_ALARM:
                            tipColor = mAlarmColor;
                            msgColor = tipColor;
                            break;
                        case NVSTATE_INVALID:
                        case NVSTATE_OFFLINE:
                            tipColor = mNormalNameColor;
                            msgColor = mMsgOfflineColor;
                            break;
                        default:
                            tipColor = mNormalNameColor;
                            msgColor = mNormalMsgColor;
                            break;
                    }

                }                

                cell.subtitle = CommonUtils.fromNullTerminated(
                        mCommHelper.mcmdList.get(j).name);
                // Every macro cell uses the fixed image name "dev40_mcmd_0", whatever its state.
                cell.title = String.format("%s%s", "dev40_mcmd", "_0");

                cell.type = tipColor;
                cell.label = msgInfo.message;
                cell.index = msgColor;
                
                // Since the state here is always HIGHLIGHT or NORMAL, macro cells always end up
                // enabled.
                enable = (msgInfo.state == NvStateEnum.NVSTATE_INVALID
                        || msgInfo.state == NvStateEnum.NVSTATE_OFFLINE) ? false : true;
                cell.enabled = enable;

                list.add(cell);
            }  
        } else if (cpIndex == 2) { 
            for (short j=0; j<mCommHelper.avControls.size(); j++) {
                CellInfo cell = new CellInfo();
                cell.row = 1;
                cell.column = mCommHelper.avControls.get(j).avId;
                cell.code = "";

                McmdInfo msgInfo = new McmdInfo();
                int tipColor = 0;
                int msgColor = tipColor;
                for (byte i = 0; i < 1; i++) {
                    IconInfo iconInfo = new IconInfo();
                    iconInfo.typeId =  i == 0 ? 27 : (i == 1 ? 27 : 0);
                    SessionHeader sh = mCommHelper.findFieldDef((short) iconInfo.typeId);
                    if (sh == null) {
                        return;
                    }
                    // avIndexes is indexed by the AV control's position j. It picks the image
                    // suffix and the state the same way cpCounts does for macros.
                    int flag = mCommHelper.avIndexes[j];
                    if (sh != null) {
                        String IconName = CommonUtils.fromNullTerminated(sh.icon) + (flag == 0 ? "_0" : "_3");
                        if (!isImageExit(getActivity(), IconName))
                            IconName = (flag == 0 ? "ic0_default_0" : "ic0_default_3");
                        iconInfo.imageName = IconName;
                    }
                    Rect rect = getImageSize(getActivity(), iconInfo.imageName);

                    iconInfo.width = rect.width();
                    iconInfo.height = rect.height();
                    iconInfo.textColor = getResources().getColor(R.color.black_light);
                    iconInfo.clickable = 1;
                    
                    iconInfo.text = "";
                    iconInfo.subText = "";
                    cell.icons.add(iconInfo);
                    
                    if (mCommHelper.avIndexes[j] == 1) { // 开启
                        msgInfo.state = NvStateEnum.NVSTATE_HIGHLIGHT;
                        msgInfo.message = getString(R.string.start);
                    } else {
                        msgInfo.state = NvStateEnum.NVSTATE_NORMAL;
                        // A normal AV cell gets a single-space message, unlike the empty message
                        // used for macros.
                        msgInfo.message = " ";
                    }
                    switch (msgInfo.state) {
                        case NVSTATE_HIGHLIGHT:
                            tipColor = mHightLightColor;
                            msgColor = mNormalMsgColor;
                            break;
                        case NVSTATE_WARN:
                            tipColor = mAlarmColor;
                            msgColor = mWarnColor;
                            break;
                        case NVSTATE_ALARM:
                            tipColor = mAlarmColor;
                            msgColor = tipColor;
                            break;
                        case NVSTATE_INVALID:
                        case NVSTATE_OFFLINE:
                            tipColor = mNormalNameColor;
                            msgColor = mMsgOfflineColor;
                            break;
                        default:
                            tipColor = mNormalNameColor;
                            msgColor = mNormalMsgColor;
                            break;
                    }

                }                

                cell.subtitle = CommonUtils.fromNullTerminated(
                        mCommHelper.avControls.get(j).avName);
                // Every AV cell uses the fixed image name "dev41_camera_0".
                cell.title = String.format("%s%s", "dev41_camera", "_0");

                cell.type = tipColor;
                cell.label = msgInfo.message;
                cell.index = msgColor;
                
                enable = (msgInfo.state == NvStateEnum.NVSTATE_INVALID
                        || msgInfo.state == NvStateEnum.NVSTATE_OFFLINE) ? false : true;
                cell.enabled = enable;

                list.add(cell);
            }            
        } else {
            // Any other page index builds one cell per node in nvItems. nvStates is read at the
            // same position j, so the two lists must stay in parallel.
            for (short j=0; j<mCommHelper.nvItems.size(); j++) {
                String DoorCPageName = CommonUtils.fromNullTerminated(mCommHelper.nvItems.get(j).location);
                // Skips nodes with the 0x2000000 flag bit set. On pages other than 0 it also skips
                // nodes whose location differs from this page's room name.
                if ((this.mCommHelper.nvItems.get(j).flags & 0x2000000L) != 0L // 被隐藏
                    || (!gatewayName.equals(DoorCPageName) && cpIndex != 0)) { // 不同分类就隐藏
                    continue;
                }
                // Nodes whose linkedNvId is anything other than -1 get no cell of their own.
                if (mCommHelper.nvItems.get(j).linkedNvId != -1) {
                    continue;
                }
                CellInfo cell = new CellInfo();
                cell.row = mCommHelper.nvItems.get(j).gwId;
                cell.column = mCommHelper.nvItems.get(j).nvId;
                cell.code = DoorCPageName;

                // The cell gets mainCount icons, with their type ids taken from aliases[0] to
                // aliases[mainCount-1].
                byte nvIndex = mCommHelper.nvItems.get(j).mainCount;
                for (byte i = 0; i < nvIndex; i++) {
                    IconInfo iconInfo = new IconInfo();
                     iconInfo.typeId =
                     mCommHelper.nvItems.get(j).aliases[i];

                    SessionHeader sh = mCommHelper.findFieldDef((short) iconInfo.typeId);
                    if (sh == null) {
                        return;
                    }
                    CellValue nvState = this.mCommHelper.nvStates.get(j);
                    // A state of 0 picks the "_0" image and any other state picks "_3". With a
                    // null state the image name is left unset.
                    if (nvState != null && sh != null) {
                        String IconName = CommonUtils.fromNullTerminated(sh.icon)
                                                                + ((nvState.state == 0) ? "_0" : "_3");
                        if (!isImageExit(getActivity(), IconName))
                            IconName = ((nvState.state == 0) ? "ic0_default_0"
                                                                       : "ic0_default_3");
                        iconInfo.imageName = IconName;
                    }
                    Rect rect = getImageSize(getActivity(), iconInfo.imageName);

                    iconInfo.width = rect.width();
                    iconInfo.height = rect.height();
                    iconInfo.textColor = getResources().getColor(R.color.white);
                    // A field definition whose cp has bit 0x00010000 set makes the icon
                    // non-clickable, and onItemClick then ignores taps on it.
                    iconInfo.clickable = sh != null && ((sh.cp& 0x00010000L)!=0)? 0 : 1;
                    
                    iconInfo.text = "";
                    iconInfo.subText = "";
                    cell.icons.add(iconInfo);
                }

                // For nvType 14 or 26, a zero low byte clears the whole stored value in the shared
                // CommHelper state, not just this cell. For example, 0x1A00 becomes 0.
                if ((mCommHelper.nvItems.get(j).nvType == 14 || mCommHelper.nvItems.get(j).nvType == 26)
                    && (mCommHelper.nvStates.get(j).value & 0xff) == 0L) {
                    mCommHelper.nvStates.get(j).value = 0;
                }

                // buildNvState turns the node's raw state and value into a state enum and message
                // text, which the switch maps to colors and an icon variant.
                McmdInfo msgInfo = mCommHelper.buildNvState(getActivity(),
                    mCommHelper.getNvControl(j),
                    mCommHelper.nvStates.get(j).state,
                    mCommHelper.nvStates.get(j).value);
                int imgFlag;
                int tipColor;
                int msgColor;
                // imgFlag is 0 for normal, invalid or offline, 1 for highlight and 2 for warn or
                // alarm. Together with nvType it selects the title image through getLightName.
                switch (msgInfo.state) {
                    case NVSTATE_HIGHLIGHT:
                        imgFlag = 1;
                        tipColor = mHightLightColor;
                        msgColor = mNormalMsgColor;
                        break;
                    case NVSTATE_WARN:
                        imgFlag = 2;
                        tipColor = mAlarmColor;
                        msgColor = mWarnColor;
                        break;
                    case NVSTATE_ALARM:
                        imgFlag = 2;
                        tipColor = mAlarmColor;
                        msgColor = tipColor;
                        break;
                    case NVSTATE_INVALID:
                    case NVSTATE_OFFLINE:
                        imgFlag = 0;
                        tipColor = mNormalNameColor;
                        msgColor = mMsgOfflineColor;
                        break;
                    default:
                        imgFlag = 0;
                        tipColor = mNormalNameColor;
                        msgColor = mNormalMsgColor;
                        break;
                }

                cell.subtitle = CommonUtils.fromNullTerminated(mCommHelper.nvItems.get(j).name);
                cell.title = mCommHelper.getLightName(mCommHelper.getNvControl(j).nvType,
                        (byte) imgFlag);
                cell.type = tipColor;
                cell.label = msgInfo.message;
                cell.index = msgColor;
                // Only the INVALID and OFFLINE states disable a node cell.
                enable = (msgInfo.state == NvStateEnum.NVSTATE_INVALID
                        || msgInfo.state == NvStateEnum.NVSTATE_OFFLINE) ? false : true;
                cell.enabled = enable;

                if (DEBUG)
                    Log.d(TAG, "LoadMainUiModel,Nv:" + cell.subtitle + ",msg:"
                        + cell.label + ",online:" + enable);

                list.add(cell);
            }
          }
    }

    /**
     * Returns true when the name resolves to a drawable in the app package. Any exception, such as
     * the resource not being found, is logged and gives false.
     */
    public static boolean isImageExit(Context context,
                                      String name) {
        try {
            int res_id = context.getResources().getIdentifier(name,
                "drawable", context.getPackageName());
            Drawable draw = context.getResources().getDrawable(res_id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a rect at the origin sized to the drawable's intrinsic width and height. When the
     * name does not resolve it is 0x0.
     */
    public static Rect getImageSize(Context context,
                                    String name) {
        Rect rect = new Rect(0, 0, 0, 0);
        try {
            int res_id = context.getResources().getIdentifier(name,
                "drawable", context.getPackageName());
            Drawable draw = context.getResources().getDrawable(res_id);

            rect.right = draw.getIntrinsicWidth();
            rect.bottom = draw.getIntrinsicHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }

    // Computes the new NV data of an infrared/climate node after one of its icons was pressed
    private long handleInfraredClicked(int gwId, short nvId, short iconCode, int nvIndex) {
        // Returns 0 when nvIndex is outside nvStates or nvItems, or when iconCode has no field
        // definition. Otherwise it changes the shared nvStates entry in place and returns the new
        // value. onItemClick then checks bit 0 of the result.
        CellValue nvState;
        long nvdata;
        if (0 <= nvIndex && nvIndex < mCommHelper.nvStates.size()
                        && nvIndex < mCommHelper.nvItems.size()) {
            SessionHeader sh = mCommHelper.findFieldDef(iconCode);
            if (sh == null) {
                return 0;
            }
            nvState = mCommHelper.nvStates.get(nvIndex);

            int modeMax  = sh.max;
            int modeMin = sh.min;

            long nvDataOld = mCommHelper.nvStates.get(nvIndex).value;
            NvControlPoint nvControlPoint =  mCommHelper.nvItems.get(nvIndex);

            // The icon's field is read by masking with bitMask(sh.pos, sh.count) and shifting down
            // by sh.pos. The result is clamped to the range sh.min to sh.max before it is changed.
            long flag = CommonUtils.bitMask(sh.pos,
                    sh.count);
            long mode = (nvState.value & flag) >> sh.pos;
            if (mode < modeMin) {
                mode = modeMin;
            } else if (mode > modeMax)
                mode = modeMax;
            // Icon 507 toggles the field between 0 and 1, so any nonzero value becomes 0.
            if (iconCode == 507) {
                if (mode == 0) {
                    mode = 1;
                } else {
                    mode = 0;
                }
            }else if(iconCode == 503) {
            	// Icon 503 with flags bit 4 set steps down by one and stops at sh.min.
            	if((nvControlPoint.flags&4)>0 ){
                    mode -= 1;
                    if (mode < modeMin)
                        mode = modeMin;
            	}else{
                    // Without flags bit 4, the selectable values come from getTempList, keyed by
                    // bits 8 to 11 of the current value.
                    ArrayList<Integer> tempList = getTempList(gwId, nvId, (byte)((nvState.value >> 8) & 0xf));
                    if(tempList.size()>1){
                       	// Picks the largest listed value below mode. For the list 16 to 30 with
                       	// mode 20, the result is 19. With mode 16 nothing is lower, count stays 0
                       	// and mode is unchanged.
                       	byte min=-1;
                        byte count=0;
                        for(Integer i:tempList){
                       	 if(mode>i.byteValue()) {
                       		 count++;
                       		 if(min==-1||min<i.byteValue())min=i.byteValue();
                       	 }
                       }
                       if(count!=0) mode=min;
                    }
                    else if(tempList.size()==1){
                   	 // A single-entry list forces that entry, and an empty list forces 0.
                   	 mode=tempList.get(0);
                    }else mode=0;
                    Log.d(TAG, "iconInfo TEMPDEC  nvdata: "+mode);
            	}
            }else if(iconCode == 502) {
            	// Icon 502 mirrors 503: with flags bit 4 set it steps up by one and stops at
            	// sh.max.
            	if((nvControlPoint.flags&4)>0 ){
                    mode += 1;
                    if (mode > modeMax)
                        mode = modeMax;
            	}else{
                    ArrayList<Integer> tempList = getTempList(gwId, nvId, (byte)((nvState.value >> 8) & 0xf));
                    if(tempList.size()>1){
                       	// Picks the smallest listed value above mode. For the list 16 to 30 with
                       	// mode 20, the result is 21. With mode 30 it is unchanged.
                       	byte max=-1;
                        byte count=0;
                        for(Integer i:tempList){
                       	 if(mode<i.byteValue()) {
                       		 count++;
                       		 if(max==-1||max>i.byteValue())max=i.byteValue();
                       	 }
                       }
                       if(count!=0) mode=max;
                    }
                    else if(tempList.size()==1){
                   	 mode=tempList.get(0);
                    }else mode=0;
                    Log.d(TAG, "iconInfo TEMPINC  nvdata: "+mode);
            	}
            }
            else if (sh.abType != 627) {
                // Any other icon whose abType is not 627 forces the low byte to 1. The field then
                // cycles from sh.min to sh.max and wraps: with min 0 and max 3, mode 3 becomes 0.
                // When min equals max, mode is unchanged.
                nvState.value &= ~0xff;
                nvState.value |= 0x00000001; // 默认开启状态
                if (modeMin != modeMax) {
                    mode++;
                    if (mode > modeMax)
                        mode = modeMin;
                }
            } else {
                // abType 627 zeroes the whole value, so only the mode written back below remains.
                nvState.value = 0;
            }
            // Writes mode back into its bit field. Only the cycling branch forces the low byte, so
            // the other branches keep the previous low byte, and bit 0 stays clear if it was
            // clear.
            nvState.value &= ~flag;
            nvState.value |= mode << sh.pos;
            // For nvType 14 or 26 the value goes through normalizeFlags. If anything above the low
            // byte changed, the value is persisted through saveNvValue with the low byte cleared.
            if (mCommHelper.nvItems.get(nvIndex).nvType == 14 || mCommHelper.nvItems.get(nvIndex).nvType == 26) {
                nvState.value = mCommHelper.normalizeFlags(nvState.value);
                if ((nvDataOld & ~0xff) != (nvState.value & ~0xff)) {
                    mCommHelper.nvStates.get(nvIndex).value = nvState.value;
                    mCommHelper.saveNvValue(gwId, nvId, nvState.value & ~0xff);
                }

            }

            nvdata = nvState.value;

        } else
            nvdata = 0;
        return nvdata;
    }

     /**
      * Does nothing for a null av. An avType of 2 loads just that camera's info; any other type
      * refreshes all cameras. The video is then started, and a camera error at either step is
      * logged without stopping the later steps.
      */
     void ExecAvExtActivity(AvInfo av) {
        if (av != null) {
            Log.d(TAG, "av _m0");
            mJPLGlobal = AppState.getInstance();
            mMyCameras = mJPLGlobal.mainActivity.mMyCameras;
            Log.d(TAG, "av _m1_1");
            try {
                if (DEBUG)
                    Log.d(TAG, "av _m1_  预加载所有摄像头 信息");
                
                if (av.avType == 2) {
                    mMyCameras.loadCameraInfo(av);
                } else 
                    mMyCameras.refreshCameras(); // 预加载所有摄像头 信息
            } catch (BaseException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "av _m4  av_id: " + (int) av.avId + "  type:" + CameraManager.cameraType);

            try {
                mMyCameras.startVideo(av.avId);
            } catch (BaseException e) {
                e.printStackTrace();
            }
            // AvExtActivity opens with the AV_ID extra and request code 53 only when the client's
            // openYSServiceDialogIsOpened flag is false.
            if (!((HikYSClient)mMyCameras.client).openYSServiceDialogIsOpened) {
                Log.d(TAG, "av _m5  av_id: " + (int) av.avId + "  type:" + CameraManager.cameraType);
                Intent avIntent = new Intent();
                avIntent.putExtra("AV_ID", (int) av.avId);
                avIntent.setClass(this.getActivity(), AvExtActivity.class);
                this.getActivity().startActivityForResult(avIntent, 53);

            }
            // The click sound plays whether or not the screen opened. onItemClick returns after
            // this call so the sound is not played twice.
            SoundVibrator.getInstance(getActivity()).playSound("switch_2.wav");
        }
    }

    /**
     * Rebuilds the page from current CommHelper data and can be called again to refresh it. It
     * returns without change while the list or the RecyclerView is missing.
     */
    public void bindViewToPage() {
        int index = 0;
        if (getArguments() != null) {
            index = getArguments().getByte("PageIndex");
        }
        if (mCellList == null) {
            Log.d(TAG, "CellList is null");
            return;
        }
        if(mDragScrollContent==null){
            Log.d(TAG, "DragScrollContent is null");
            return;         
        }
        // Clearing in place keeps the adapter's reference to the list valid for the refill below.
        mCellList.clear();

      LoadMainUiModel((byte) index, mCellList);
        // The first call wires the RecyclerView and registers this fragment for taps and moves.
        // Later calls only redraw.
        if (mPageAdapter == null) {
            mPageAdapter = new CellAdapter(getActivity(), mCellList);
            mDragScrollContent.init();
            mDragScrollContent.setListener(PageFragment.this);
            mDragScrollContent.setAdapter(mPageAdapter);
        } else {
            mPageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG)
            Log.d(TAG, "onCreate");
        // onCreate runs before onCreateView, so CommHelper is ready when onCreateView calls
        // bindViewToPage.
        mCommHelper = CommHelper.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.translucent_light));

        mDragScrollContent = (DragRecyclerView) view.findViewById(R.id.drag_scroll_content);
        int index = 0;
        if (getArguments() != null) {
            index = getArguments().getByte("PageIndex");
        }
        Log.d(TAG, "av onCreateView:"+this+",Index:"+index);
        // A new list is needed for each view because onDestroyView sets it to null.
        mCellList = new ArrayList<CellInfo>();
        // Binding here fills the page before the view is returned.
        bindViewToPage();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No page state is saved. The page is rebuilt from CommHelper each time the view is
        // created.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the list and adapter null, UpdateNvState, UpdateGwState, onItemClick and onItemMove
        // become no-ops until the next onCreateView.
        if(mCellList!=null) {
            mCellList.clear();
            mCellList = null;
            mPageAdapter = null;
        }
        if (DEBUG)
        	Log.d(TAG, "onDestroyView:" + (getArguments() != null ? getArguments().getByte("PageIndex") : 0));
    }
    
    /**
     * Returns the temperature values selectable for one node at level tempLvl, taken from the
     * first channel whose gwId, nvId and nvData bits 8-11 match. A zero nvData bits
     * 16-23 gives just [0]; any other value gives the 15 values 16 to 30. No matching channel
     * gives an empty list.
     */
    private ArrayList<Integer> getTempList(int gwId, short nvId, byte tempLvl)
    {
    	ArrayList<Integer> tempList = new ArrayList<Integer>();

        for (int i = 0; i < mCommHelper.channels.size(); i++) {
            ExtendedPacket packet = mCommHelper.channels.get(i);
            if (packet.gwId == gwId && packet.nvId == nvId
                    && tempLvl == ((packet.nvData >> 8) & 0x0f)) {
                if (((packet.nvData >> 16) & 0xff) == 0x00) {
                	tempList.add(0);
                } else {
                    for (byte j = 16; j <= 30; j++) {
                    	tempList.add((int)j);
                    }
                }
                break;
            }
        }
        return tempList;
    }

    /**
     * Handles a tap on a cell. The touch point selects an icon, the empty cell area or neither,
     * and the cell's row decides between macro, AV and node handling. Handled taps end with a
     * click sound.
     */
    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int touchX, int touchY) {


            // Taps less than 300 ms after the previous one are dropped. The timestamp is refreshed
            // even for a dropped tap, so continuous rapid tapping stays ignored until a 300 ms gap
            // occurs.
            if(System.currentTimeMillis()- mTimeTmp<300){
                mTimeTmp=System.currentTimeMillis();
                return;
            }
            mTimeTmp=System.currentTimeMillis();

        if (mCellList == null) {
            return;
        }

        if (DEBUG)
            Log.d(TAG, "onItemClick:" + viewHolder.getLayoutPosition() + ",ItemId"
                + viewHolder.getItemId() + ",x:" + touchX + ",y:" + touchY);

        mCommHelper.setMode(CommHelper.INTERFACE_MAIN);

        CellAdapter.CellHolder holder = (CellAdapter.CellHolder) viewHolder;
        // Positions outside the list can occur while the list is being rebuilt, and such taps are
        // ignored.
        int cellPos = holder.getLayoutPosition();
        if (cellPos < 0 || cellPos >= mCellList.size()) {
            return;
        }

        // hitTest gives 1 to n for the icons, which are 1-based, and 0 for the empty cell area.
        // Any other value falls through to the final branch.
        int icon_index = holder.hitTest(touchX, touchY);

        if (DEBUG)
            Log.d(TAG, "CellPos:" + cellPos + ",IconIndex:" + icon_index);
        // Rows 0 and 1 are the macro and AV cells built by LoadMainUiModel. Any other row is a
        // gateway id, and nvId holds the cell's column, the node id.
        int gwId = mCellList.get(cellPos).row;
        short nvId = (short) mCellList.get(cellPos).column;
        Log.d(TAG, "iconInfo GwId:" + gwId + ",NvId:" + nvId);

        if (0 < icon_index
                        && icon_index <= mCellList.get(cellPos).icons.size()) {
            if (DEBUG)
                Log.d(TAG, "iconInfo icon_index:" + icon_index + ",size:"
                    + mCellList.get(cellPos).icons.size());
            IconInfo iconInfo = mCellList.get(cellPos).icons.get(icon_index - 1);

            // Icons marked non-clickable in LoadMainUiModel are ignored silently, with no sound.
            if (iconInfo.clickable == 0)
                return;

            // Row 0 marks a macro cell, and nvId holds its macro id.
            if (gwId == 0) {
                short iconCode = (short) iconInfo.typeId;
                long address = mCommHelper.getAccountId();
                byte mcmdId = (byte) nvId;
                mCommHelper.findMcmdCp(address, mcmdId);
                SessionHeader sh = mCommHelper.findFieldDef((short) iconCode);
                String mcmdName = CommonUtils.fromNullTerminated(sh.name);
                if (sh != null) {
                    // Icon 25 starts the macro. If a different macro is running, with both
                    // mcmdSource and mcmdStep set to something other than -1, that macro's cell is
                    // reset first. If this same macro is running, nothing is restarted.
                    if (iconCode == 25) {
                        // an already selected macro is not restarted
                        boolean startMcmd = true;
                        if (mCommHelper.mcmdSource != -1
                                        && mCommHelper.mcmdStep != -1) {
                            if (mCommHelper.mcmdSource != mcmdId) {
                                byte mcmd = mCommHelper.mcmdSource;
                                String mcmdName2 = CommonUtils.fromNullTerminated(
                                    mCommHelper.findFieldDef((short) 26).name);
                                UpdateNvState(0, mcmd,
                                    String.format("%s%s", "dev40_mcmd", "_0"),
                                    getResources().getColor(R.color.black_light), mcmdName2,
                                    getResources().getColor(R.color.black_light));
                            } else {
                                startMcmd = false;
                            }
                        }
                        // Starting means recording the macro as the source at step 0, copying its
                        // definition into currentMcmd and setting mcmdTimer to 2.
                        if (startMcmd) {
                            mCommHelper.mcmdSource = mcmdId;
                            mCommHelper.mcmdStep = 0;
                            mCommHelper.currentMcmd
                                            .copy(
                                                mCommHelper
                                                        .findMcmdCp(
                                                            mCommHelper.getAccountId(),
                                                            mcmdId));
                            mCommHelper.mcmdTimer = 2;
                        }
                    } else if (iconCode == 26) {
                        String ret = String.format("%s%s", "dev40_mcmd", "_0");
                        int flag = getResources().getColor(R.color.black_light);

                        UpdateNvState(0, nvId, String.format("%s%s", "dev40_mcmd", "_0"),
                                 				  getResources().getColor(R.color.black_light), mcmdName,
                                                   getResources().getColor(R.color.black_light));

                        if (mCommHelper.mcmdSource == nvId) {
                            mCommHelper.mcmdSource = -1;
                            mCommHelper.mcmdStep = -1;
                            mCommHelper.mcmdTimer = 0;
                        }
                    }
                    if (DEBUG)
                        Log.d(TAG, "iconInfo_F");
                } else {
                    if (DEBUG)
                        Log.d(TAG, "iconInfo_G");
                    mCommHelper.getLightName((short) 2, (byte) 0);
                    int flag = getResources().getColor(R.color.black_light);
                    UpdateNvState(0, nvId, String.format("%s%s", "dev40_mcmd", "_0"),
                             						  getResources().getColor(R.color.black_light), mcmdName,
                                                      getResources().getColor(R.color.black_light));
                }

            } else if (gwId == 1) {
                short iconCode = (short) iconInfo.typeId;
                SessionHeader sh = mCommHelper.findFieldDef(iconCode);
                if (sh == null || iconCode != 27)
                    return;
                // 为AV
                AvInfo av = mCommHelper.findAvCp(mCommHelper.getAccountId(), (byte) nvId);
                ExecAvExtActivity(av);
                return;
            } else {
                short iconCode = (short) iconInfo.typeId;
                // Any other row is a gateway id. nvIndex is the node's position in nvItems and
                // nvStates.
                int nvIndex = mCommHelper.indexOfNvItem(gwId, nvId);
                NvControlPoint nvItem = mCommHelper.getNvControl(nvIndex);

                // For nvType 13, icon 20 caches three 0xff bytes at offset 16 through
                // cacheTriggerData. No command is sent here.
                if (nvItem.nvType == 13) {
                    if (iconInfo.typeId == 20) {
                        byte[] nvdata = new byte[3];
                        byte offset = 16;
                        nvdata[0] = (byte)0xff;
                        nvdata[1] = (byte)0xff;
                        nvdata[2] = (byte)0xff;
                        mCommHelper.cacheTriggerData(gwId, nvId, offset, nvdata);
                    }
                } else if (nvItem.nvType == 14 || nvItem.nvType == 15
                                || nvItem.nvType == 16 || nvItem.nvType == 17 || nvItem.nvType == 18
                                || nvItem.nvType == 19 || nvItem.nvType == 12 || nvItem.nvType == 21
                                || nvItem.nvType == 26) {
                    // For the listed types the new value comes from handleInfraredClicked. If bit
                    // 0 is clear, 0 is sent instead.
                    long nvdata = handleInfraredClicked(gwId, nvId, iconCode, nvIndex);
                    if(DEBUG)
                        Log.d(TAG, "iconInfo PPNV_ZH_AC:" + (int) nvItem.nvType + " , ab:"
                        + (int) iconCode + " , nvdata: " + nvdata);
                    if ((nvdata & 1) == 0) {
                        nvdata = 0;
                        mCommHelper.handleNodeClicked(gwId, nvId, nvdata);
                    } else {
                        // For types 14 and 26, a value with bits 8 to 11 zero and a low byte of 1
                        // is reduced to just 1. For example, 0x1A0001 is sent as 1, while 0x0301
                        // is sent unchanged.
                        if((nvItem.nvType == 14 || nvItem.nvType == 26)&&(nvdata&0x0f00)==0&&(nvdata&0x00ff)==1) nvdata=1;
                        mCommHelper.handleNodeClicked(gwId, nvId, nvdata);
                    }
                } else {
                    // Any other node type sends the value FrameCodes.resolveTypeValue maps from
                    // the icon's type id.
                    long nv_d = FrameCodes.resolveTypeValue(iconCode);
                    mCommHelper.handleNodeClicked(gwId, nvId, nv_d);
                }

            }

        } else if (icon_index == 0) {                                         // 点击空白处
            int nvIndex;
            // A tap on the empty area of an AV cell opens the camera, the same as tapping its
            // icon.
            if (gwId == 1) {                         // AV
                AvInfo av = mCommHelper.findAvCp(mCommHelper.getAccountId(), (byte) nvId);
                ExecAvExtActivity(av);
                return;
            }
            // Macro cells ignore taps on the empty area, and no sound plays.
            if (gwId <= 1) {
                return;
            }
            NvControlPoint node = mCommHelper.findNvItem(gwId, nvId);
            // Nodes with both main and extended icons open an extension screen with request code
            // 3, carrying GwId and NvId. The infrared type set opens InfraredExtActivity, type 27
            // instead sends the value 2 directly, and the rest open DisplayExtActivity.
            if (node != null && node.mainCount > 0
                            && node.extCount > 0) {
                Intent intent = new Intent();
                intent.putExtra("GwId", node.gwId);
                intent.putExtra("NvId", node.nvId);
                if (node.nvType == 14 || node.nvType == 15 ||
                                node.nvType == 16 ||
                                node.nvType == 17 ||
                                node.nvType == 18 ||
                                node.nvType == 19 ||
                                node.nvType == 12 ||
                                node.nvType == 21 ||
                                node.nvType == 26
                                                ) {
                    intent.setClass(getActivity(), InfraredExtActivity.class);
                    getActivity().startActivityForResult(intent, 3);

                } else if (node.nvType == 27) {
                    long nv_d = 2;
                    mCommHelper.handleNodeClicked(gwId, nvId, nv_d); 
                } else {
                    intent.setClass(getActivity(), DisplayExtActivity.class);
                    getActivity().startActivityForResult(intent, 3);
                }
            } else {
                // Other nodes react only when nvType is 1. A stored value of 0 sends 1; any other
                // value sends 0, so a value of 5 sends 0.
                if (node == null || node.nvType != 1) {
                    return;
                }

                nvIndex = mCommHelper.indexOfNvItem(gwId, nvId);
                CellValue nvState = mCommHelper.nvStates.get(nvIndex);
                long nv_d = 0;

                if (nvState.value == 0) {// off
                    nv_d = 1;
                }
                mCommHelper.handleNodeClicked(gwId, nvId, nv_d);
            }
        } else {
            // A touch outside every icon and the cell area only dismisses the main activity's
            // popover if it is showing, and no sound plays.
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                PopoverMenu popover = ((MainActivity) activity).mPopover;
                if (popover.isShowing()) {
                    popover.dismiss();
                }
            }
            return;
        }
        // Reached only by handled taps. Every early return above skips the sound.
        SoundVibrator.getInstance(getActivity()).playSound("switch_2.wav");
    }
    
    /**
     * Time of the last tap in milliseconds, used for the 300 ms debounce. It starts at 0, so the
     * first tap always passes.
     */
    private long mTimeTmp;

    /**
     * Moves a cell from position from to position to through adjacent swaps. For example, moving
     * from 2 to 4 swaps 2 with 3, then 3 with 4.
     */
    @Override
    public void onItemMove(int from, int to) {
        if(mCellList == null){
            return;
        }
        // This refers to the same list object as mCommHelper.nvItems, so each swap reorders
        // CommHelper's node list directly.
        ArrayList<NvControlPoint> nvItemsCopy = mCommHelper.nvItems;
        if (from < to) {
            for (int i = from; i < to; i++) {
                // Both nvItems indices are looked up again before each swap because earlier swaps
                // have moved entries.
                int f = mCommHelper.indexOfNvItem(mCellList.get(i).row,(short) mCellList.get(i).column);
                int t = mCommHelper.indexOfNvItem(mCellList.get(i+1).row,(short) mCellList.get(i+1).column);
                Collections.swap(nvItemsCopy, f, t);
                Collections.swap(mCellList, i, i + 1 );
            }
        } else {
            for (int i = from; i > to; i--) {
                int f = mCommHelper.indexOfNvItem(mCellList.get(i).row,(short) mCellList.get(i).column);
                int t = mCommHelper.indexOfNvItem(mCellList.get(i-1).row,(short) mCellList.get(i-1).column);
                Collections.swap(nvItemsCopy, f, t);
                Collections.swap(mCellList, i, i - 1);
            }
        }
        // A single notifyItemMoved matches the net effect of the adjacent swaps. refreshNvControls
        // then lets CommHelper act on the new node order.
        mPageAdapter.notifyItemMoved(from, to);
        mCommHelper.refreshNvControls();
    }
}
