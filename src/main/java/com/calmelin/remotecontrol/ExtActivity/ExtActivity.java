/*
 * Lays out the control points of one gateway node (and nodes linked to it) as icons and slots on a
 * full-screen CellLayout, and turns short taps on those icons into node-click callbacks for
 * subclasses. onCreate binds the views, resolves the gateway and node ids from either the shared
 * CommHelper's selected node or the intent extras, then builds the title bar. LoadExtUiModel walks
 * CommHelper's node list and places each control point from a per-node-type XML position map in
 * the assets, falling back to a computed three-column grid. Both position sources scale design
 * coordinates to the screen width and to the screen height below the toolbar. onTouch hit-tests
 * mIconList against a tap's position.
 */
package com.calmelin.remotecontrol.ExtActivity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.display.ScreenUtils;
import com.calmelin.display.ViewPosition;
import com.calmelin.parameters.DeviceLabels;
import com.calmelin.remotecontrol.PageFragment;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.IconInfo;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.calmelin.widget.workspace.CellLayout;
import com.quanma.smarthome.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses implement HandleNodeClicked and call LoadExtUiModel to build their icon and slot
 * lists; this activity registers itself as mCellLayout's touch listener in onCreate.
 */
public abstract class ExtActivity extends AppCompatActivity implements View.OnTouchListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "ExtActivity";

    /**
     * Click tolerance in dp, converted to pixels on each release; moving this far or more on
     * either axis between press and release is not a click.
     */
    private final byte MAX_CLICK_DISTANCE = 15;//dp
    /**
     * Longest press-to-release time, in ms, that still counts as a click.
     */
    private final short MAX_CLICK_TIME = 1000;//ms
    CellLayout mCellLayout;
    RelativeLayout mToolbar;
    Button mBtnGoback;
    Button mBtnMenu;
    TextView mTxtTitle;

    /**
     * Created empty in onCreate; onTouch checks each entry's x, y, width and height against a tap.
     */
    protected ArrayList<IconInfo> mIconList;
    /**
     * Press position saved on ACTION_DOWN and compared on ACTION_UP.
     */
    private int mPreTouchX, mPreTouchY;
    private CommHelper mCommHelper;
    private Unbinder mUnbinder;
    /**
     * Gateway and node shown by this screen; set in onCreate or setArgument and read by
     * initNavigationBar for the title.
     */
    protected int mGwId;
    protected short mNvId;

    /**
     * Called from onTouch once for each icon whose rectangle contains a short tap, passing that
     * icon's gateway, node and typeId (the control-point id).
     */
    protected abstract void HandleNodeClicked(int gwId, short nvId, short cpId);

    /**
     * Returns an all-zero ViewPosition when nv is null, its type has no map, parsing fails or no
     * "ab" id matches; callers read a zero width or height as "no map entry". It returns null only
     * when an "ab" id attribute is null. Each "nv" element declares a design width and height: x,
     * width and height are multiplied by screenWidth/designWidth, y by (screenHeight -
     * toolbarBottom)/designHeight. Example: screen 1080 wide, design width 540, ab x=100 gives
     * x=200.
     */
    private ViewPosition getPosSizeFromXml(NvControlPoint nv, short abId) {
        String fileName = null;
        ViewPosition viewPosition = new ViewPosition();
        if (nv == null) {
            return viewPosition;
        }
        // Node types with no case leave fileName null, so the empty position is returned below.
        switch (nv.nvType) {
            case 5:
                fileName = "posmap_secmaster.xml";
                break;
            case 12:
                fileName = "posmap_fan.xml";
                break;
            case 14:
            case 26:
                fileName = "posmap_ac.xml";
                break;
            case 15:
                fileName = "posmap_tv.xml";
                break;
            case 16:
                fileName = "posmap_stb.xml";
                break;
            case 17:
                fileName = "posmap_netbox.xml";
                break;
            case 18:
                fileName = "posmap_projector.xml";
                break;
            case 19:
                fileName = "posmap_audio.xml";
                break;
            case 21: {
                // only when the node carries control point 507
                for (int i = 0; i < nv.mainCount; ++i) {
                    if (nv.aliases[i] == 507) {
                        fileName = "posmap_ac.xml";
                        // This break only leaves the alias loop; the break after the loop leaves
                        // the switch.
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        if (fileName == null) {
            return viewPosition;
        }
        InputStream xmlAsset = null;
        try {
            // The toolbar's bottom edge is needed for the vertical scale, so its rect is read
            // before parsing.
            Rect statusbarRect = ScreenUtils.getViewRect(this, mToolbar);
            xmlAsset = getAssets().open(fileName);
            //创建工厂对象
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 创建生成器
            DocumentBuilder db = dbf.newDocumentBuilder();
            // 生成文档对象
            Document docment = db.parse(xmlAsset);
            // 得到根节点
            Element root = docment.getDocumentElement();
            //搜寻子节点，得到所有"nv"节点
            NodeList list = root.getElementsByTagName("nv");
            // The first "ab" whose id matches, in document order across every "nv" element,
            // decides the result.
            for (int i = 0; i < list.getLength(); ++i) {
                //遍历每个"nv"节点下的所有"ab"节点
                Element articleElement = (Element) list.item(i);
                NodeList abList = articleElement.getElementsByTagName("ab");
                byte nums = (byte) abList.getLength();
                for (byte j = 0; j < nums; ++j) {
                    Element abElement = (Element) abList.item(j);
                    String deviceId = abElement.getAttribute("id");
                    if (deviceId == null) {
                        deviceId = abElement.getAttribute("index");
                    }
                    if (deviceId == null) {
                        return null;
                    }
                    // A non-numeric id or size attribute makes parseInt throw; the catch below
                    // then returns whatever viewPosition holds at that point.
                    if (Integer.parseInt(deviceId) == abId) {
                        Rect outRect = ScreenUtils.getScreenRect(this);
                        float widthRate = (float) (1.0 * outRect.width() / Integer.parseInt(articleElement.getAttribute("width")));
                        float heightRate = (float) (1.0 * (outRect.height() - statusbarRect.bottom) / Integer.parseInt(articleElement.getAttribute("height")));
                        viewPosition.x = (int) (widthRate * Integer.parseInt(abElement.getAttribute("x")));
                        viewPosition.y = (int) (heightRate * Integer.parseInt(abElement.getAttribute("y")));
                        viewPosition.offsetX = (int) (widthRate * Integer.parseInt(abElement.getAttribute("width")));
                        viewPosition.offsetY = (int) (widthRate * Integer.parseInt(abElement.getAttribute("height")));
                        return viewPosition;
                    }
                }
            }
        } catch (Exception e) {
            // Parse and I/O errors are only printed; the method goes on to return the unfilled
            // position, so LoadExtUiModel falls back to the computed grid.
            e.printStackTrace();
        } finally {
            // Closed in finally so the asset stream is released on the success return as well as
            // on failure.
            if (xmlAsset != null) {
                try {
                    xmlAsset.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return viewPosition;
    }

    /**
     * Places item abIndex of totalAbNum on a 640x960 design canvas: three columns, rows 130 units
     * apart starting 50 units down, and a square icon of 65 units scaled by the width ratio.
     * Returns null for a negative index or a non-positive total.
     */
    private ViewPosition getPosSizeWithCalculate(int abIndex, int totalAbNum) {
        if (abIndex < 0 || totalAbNum <= 0 || abIndex > totalAbNum) {
            return null;
        }
        Rect statusbarRect = ScreenUtils.getViewRect(this, mToolbar);

        Rect outRect = ScreenUtils.getScreenRect(this);
        float widthRate = (float) (1.0 * outRect.width() / 640);
        float heightRate = (float) (1.0 * (outRect.height() - statusbarRect.bottom) / 960);
        int iconUnitSize = 65;
        ViewPosition viewPosition = new ViewPosition();
        viewPosition.offsetX = viewPosition.offsetY = (int) (widthRate * iconUnitSize);
        {
            //计算从左到右的x方向坐标
            int[] abXTable;
            // A short last row uses fewer columns. Example: total 5, index 3: 5%3=2 and 3<=3, so
            // table {101,484} and 3%3=0 gives x=101; index 4 gives 484. Total 7, index 6:
            // remainder 1, table {101}, x=101.
            if ((totalAbNum % 3) != 0 && ((totalAbNum / 3) * 3) <= abIndex) {
                if ((totalAbNum % 3) == 2) {
                    abXTable = new int[]{101, 484};
                } else {
                    abXTable = new int[]{101};
                }
            } else {
                abXTable = new int[]{101, 288, 484};
            }
            // In a short last row abIndex%3 stays below that row's item count, so it stays within
            // the smaller table.
            viewPosition.x = (int) (widthRate * abXTable[abIndex % 3]);
        }
        {
            //计算从左到右的y方向坐标
            int abYUnitSize = 130;
            // Unlike the XML positions, this y is shifted down by the toolbar bottom. Example:
            // index 4 is row 1, giving 130+50=180 design units times heightRate, plus the toolbar
            // bottom.
            viewPosition.y = (int) ((abYUnitSize * (abIndex/3) + 50) * heightRate + statusbarRect.bottom);
        }
        return viewPosition;
    }

    /**
     * Counts main plus extension control points, minus each one whose field definition has bit
     * 0x10000 set on a node with linkedNvId == -1; LoadExtUiModel turns those into slots that take
     * no grid cell. Example: 3 main, 1 extension, one flagged on an unlinked node gives 3.
     */
    private int getValidAbCount(NvControlPoint nvControlPoint) {
        int validAbNum = nvControlPoint.mainCount + nvControlPoint.extCount;
        for (byte i = 0; i < 2; ++i) {
            byte abTotalNum;
            short[] fieldIds;
            if (i == 0) {
                abTotalNum = nvControlPoint.mainCount;
                fieldIds = nvControlPoint.aliases;
            } else {
                abTotalNum = nvControlPoint.extCount;
                fieldIds = nvControlPoint.extAliases;
            }
            for (byte j = 0; j < abTotalNum; ++j) {
                // A missing field definition does not reduce the count.
                SessionHeader fieldDef = mCommHelper.findFieldDef(fieldIds[j]);
                if (fieldDef != null && (fieldDef.cp & 0x10000) != 0 && nvControlPoint.linkedNvId == -1) {
                    --validAbNum;
                }
            }
        }
        return validAbNum;
    }

    /**
     * Takes each node in mCommHelper.nvItems on gwId that is nvId itself or links to it, skipping
     * nodes with flag bit 0x2000000. Each main then extension control point becomes an IconSlot
     * when its field definition has bit 0x10000, otherwise an IconInfo. abIndex counts placed
     * items across all matching nodes.
     */
    protected void LoadExtUiModel(int gwId, short nvId, ArrayList<IconInfo> iconInfoList, ArrayList<IconSlot> iconSlotList) {
        if (mCommHelper == null) {
            mCommHelper = CommHelper.getInstance();
        }
        ArrayList<NvControlPoint> nvControlPointList = mCommHelper.nvItems;
        int abIndex = 0;
        int totalAbNum = 0;
        // The same index i also reads mCommHelper.nvStates, so this code relies on the two lists
        // being indexed together.
        for (short i = 0; i < nvControlPointList.size(); ++i) {
            if ((((NvControlPoint) nvControlPointList.get(i)).flags & 0x2000000L) == 0 &&
                    ((NvControlPoint) nvControlPointList.get(i)).gwId == gwId &&
                    (((NvControlPoint) nvControlPointList.get(i)).nvId == nvId || ((NvControlPoint) nvControlPointList.get(i)).linkedNvId == nvId)) {
                // The total grows node by node before that node is placed, so earlier nodes' grid
                // positions see a smaller total than later ones.
                totalAbNum += getValidAbCount((NvControlPoint) nvControlPointList.get(i));
                for (byte j = 0; j < 2; ++j) {
                    byte abTotalNum;
                    short[] fieldIds;
                    if (j == 0) {
                        abTotalNum = ((NvControlPoint) nvControlPointList.get(i)).mainCount;
                        fieldIds = ((NvControlPoint) nvControlPointList.get(i)).aliases;
                    } else {
                        abTotalNum = ((NvControlPoint) nvControlPointList.get(i)).extCount;
                        fieldIds = ((NvControlPoint) nvControlPointList.get(i)).extAliases;
                    }
                    for (byte k = 0; k < abTotalNum; ++k) {
                        SessionHeader fieldDef = mCommHelper.findFieldDef(fieldIds[k]);
                        IconSlot visibleSlot = null;
                        if (fieldDef != null && (fieldDef.cp & 0x10000) != 0) {
                            visibleSlot = new IconSlot();
                        }
                        ViewPosition viewPosition = getPosSizeFromXml(((NvControlPoint) nvControlPointList.get(i)), fieldIds[k]);
                        // A non-slot point with no map entry takes the next computed grid cell at
                        // the running abIndex.
                        if ((viewPosition.offsetX == 0 || viewPosition.offsetY == 0) && visibleSlot == null) {
                            viewPosition = getPosSizeWithCalculate(abIndex, totalAbNum);
                        } else {
                            // A slot on an unlinked node uses its map entry if one exists;
                            // otherwise it becomes a wide panel below the last grid cell.
                            if (visibleSlot != null && ((NvControlPoint) nvControlPointList.get(i)).linkedNvId == -1) {
                                if (viewPosition.offsetX == 0 || viewPosition.offsetY == 0) {
                                    //设置占位符时不改动xml文件

                                    Rect statusbarRect = ScreenUtils.getViewRect(this, mToolbar);

                                    Rect outRect = ScreenUtils.getScreenRect(this);
                                    float widthRate = (float) (1.0 * outRect.width() / 640);
                                    float heightRate = (float) (1.0 * (outRect.height() - statusbarRect.bottom) / 960);

                                    // Anchored at the last grid cell, then moved 134 design units
                                    // down with x reset to 0, width set to the full 640-unit
                                    // design width and height to 590 units. Example: heightRate
                                    // 1.5 and last cell y 300 give slot y 501.
                                    viewPosition = totalAbNum > 0 ? getPosSizeWithCalculate(totalAbNum-1, totalAbNum) : viewPosition;

                                    if (viewPosition.offsetX != 0 && viewPosition.offsetY != 0) {
                                        viewPosition.x = 0;
                                        viewPosition.y += heightRate * 134;
                                        viewPosition.offsetX = (int) (widthRate * 640);
                                        viewPosition.offsetY = (int) (heightRate * (640-50));
                                    }
                                }

                                visibleSlot.x = (int) viewPosition.x;
                                visibleSlot.y = (int) viewPosition.y;
                                visibleSlot.width = viewPosition.offsetX;
                                visibleSlot.height = viewPosition.offsetY;
                            }
                        }
                        // Slots carry the node's state value and node index i. Slots on unlinked
                        // nodes skip ++abIndex so they take no grid cell, matching
                        // getValidAbCount.
                        if (visibleSlot != null) {
                            CellValue nvState = (CellValue) mCommHelper.nvStates.get(i);
                            visibleSlot.value = nvState.value;
                            visibleSlot.index = i;
                            iconSlotList.add(visibleSlot);
                            // Slots on an unlinked node are not counted in the grid total.
                            if (((NvControlPoint) nvControlPointList.get(i)).linkedNvId == -1) {
                                continue;
                            }
                        } else {
                            // Points with no field definition or no position are dropped and do
                            // not advance abIndex.
                            if (fieldDef == null || viewPosition.offsetX == 0 || viewPosition.offsetY == 0) {
                                continue;
                            }
                            CellValue nvState = mCommHelper.nvStates.get(i);
                            String iconName = "";
                            if (nvState == null || fieldDef == null) {
                                iconName = "";
                            } else {
                                // Icon name is the field's icon plus "_0" for state 0, otherwise
                                // "_3". Example: icon "lamp", state 2 gives "lamp_3"; if that
                                // image is absent the matching ic0_default name is used.
                                StringBuilder nameBuilder = new StringBuilder(CommonUtils.fromNullTerminated(fieldDef.icon));
                                if (nvState.state == 0) {
                                    nameBuilder.append("_0");
                                } else {
                                    nameBuilder.append("_3");
                                }
                                iconName = nameBuilder.toString();
                                if (!PageFragment.isImageExit(this, iconName)) {
                                    if (nvState.state == 0) {
                                        iconName = "ic0_default_0";
                                    } else {
                                        iconName = "ic0_default_3";
                                    }
                                }
                            }
                            IconInfo iconInfo = new IconInfo();
                            iconInfo.gwId = mCommHelper.nvItems.get(i).gwId;
                            iconInfo.nvId = mCommHelper.nvItems.get(i).nvId;
                            iconInfo.typeId = fieldIds[k];
                            iconInfo.imageName = iconName;
                            // The hit box onTouch uses is this image's size at the placed x and y,
                            // not the width from the position map.
                            Rect iconSize = PageFragment.getImageSize(this, iconName);
                            iconInfo.width = iconSize.width();
                            iconInfo.height = iconSize.height();
                            // Coordinates are stored as short.
                            iconInfo.x = (short) ((int) viewPosition.x);
                            iconInfo.y = (short) ((int) viewPosition.y);
                            iconInfo.textColor = getResources().getColor(R.color.white);
                            iconInfo.displayMode = 1;
                            iconInfo.subText = "";
                            iconInfo.text = "";
                            iconInfoList.add(iconInfo);
                        }
                        ++abIndex;
                    }
                }
            }
        }
    }

    /**
     * Toolbar height is the status bar height plus toolbar_hei, as the activity draws under the
     * status bar. Needs mCommHelper, mGwId and mNvId set, which onCreate does before calling this.
     */
    private void initNavigationBar() {
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        ViewGroup.LayoutParams titleLayoutParams = mToolbar.getLayoutParams();
        titleLayoutParams.height = ScreenUtils.getStatusBarHeight(this) + (int) getResources().getDimension(R.dimen.toolbar_hei);
        mToolbar.setLayoutParams(titleLayoutParams);
        mBtnGoback.setBackgroundResource(R.drawable.ic_chevron_left_black);
        mBtnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("DATA_RESULT", false);
                // Result code 0 is RESULT_CANCELED, sent together with DATA_RESULT=false.
                setResult(0, intent);
                finish();
            }
        });
        try {
            GatewayState gateway = mCommHelper.gatewayStates.get(mCommHelper.indexOfGateway(mGwId));
            String deviceName;
            NvControlPoint nv;
            int nvIndex = 0;
            // If either lookup yields an index outside its list, get throws and the catch below
            // leaves the title unchanged.
            nvIndex = mCommHelper.indexOfNvItem(mGwId, mNvId);
            nv = (NvControlPoint) mCommHelper.nvItems.get(nvIndex);
            // Title is the node's name followed by its type label.
            deviceName = CommonUtils.fromNullTerminated(nv.name) + DeviceLabels.deviceTypeNames(this, nv.nvType, nv.subType);
            mTxtTitle.setText(deviceName);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // The menu button is hidden on these screens.
        mBtnMenu.setVisibility(View.GONE);
    }

    /**
     * Reads the hint of the first field definition in mCommHelper.aliases with bit 0x10000 and
     * takes three phrases from it: after "BIT4-5" the text between "2=" and "+", the same after
     * "BIT6-7", and everything after "3=" following "BIT8-9". Each phrase found in checkStr is
     * removed. The hint must hold all three markers and their "2=", "+" and "3=" parts, or
     * substring throws. Returns checkStr unchanged when nothing is flagged or the removals leave
     * an empty string.
     */
    public String EatUnnecessaryMessage(String checkStr) {
        String newStr = new String(checkStr);
        for (int n = 0; n < mCommHelper.aliases.size(); ++n) {
            SessionHeader fieldDef = mCommHelper.aliases.get(n);
            if ((fieldDef.cp & 0x10000) != 0) {
                StringBuilder commentStr = new StringBuilder(CommonUtils.fromNullTerminated(fieldDef.hint));
                String subStr45 = commentStr.substring(commentStr.indexOf("BIT4-5"));
                subStr45 = subStr45.substring(subStr45.indexOf("2=") + 2, subStr45.indexOf("+"));
                // Presence is checked in the original checkStr, while removals accumulate in
                // newStr.
                if (checkStr.contains(subStr45)) {
                    newStr = newStr.replace(subStr45, "");
                }
                String subStr67 = commentStr.substring(commentStr.indexOf("BIT6-7"));
                subStr67 = subStr67.substring(subStr67.indexOf("2=") + 2, subStr67.indexOf("+"));
                if (checkStr.contains(subStr67)) {
                    newStr = newStr.replace(subStr67, "");
                }
                String subStr89 = commentStr.substring(commentStr.indexOf("BIT8-9"));
                subStr89 = subStr89.substring(subStr89.indexOf("3=") + 2);
                if (checkStr.contains(subStr89)) {
                    newStr = newStr.replace(subStr89, "");
                }
                // Only the first flagged definition is used.
                break;
            }
        }
        if (newStr == null || newStr.equals("")) {
            return checkStr;
        }
        return newStr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.log(TAG, "onCreate");
        ScreenUtils.setFullScreen(this, true);
        ScreenUtils.setStatusBarColor(this, R.color.translucent);
        setContentView(R.layout.extframent_layout);
        mUnbinder = ButterKnife.bind(this);

        mCommHelper = CommHelper.getInstance();

        Intent intent = getIntent();
        String action = intent.getAction();
        // Opened from a notification: the ids come from the node currently selected in CommHelper.
        if (action != null && action.equals("com.calmelin.sysutils.notification")) {
            NvControlPoint nvControlPoint = mCommHelper.getSelectedNv();
            mGwId = nvControlPoint.gwId;
            mNvId = nvControlPoint.nvId;
        } else {
            // Without extras both ids default to -1.
            mGwId = intent.getIntExtra("GwId", -1);
            mNvId = intent.getShortExtra("NvId", (short) -1);
        }

        mCellLayout.setOnTouchListener(this);
        mIconList = new ArrayList<>();

        initNavigationBar();

        // Closes the shared progress dialog once the screen is set up.
        ProgressDialogHelper.getInstance(this).dismiss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Logs are flushed whenever the activity leaves the foreground.
        FileLogger.flush();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding nulls the bound view fields, so no view may be used after this.
        mUnbinder.unbind();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A tap is a release that moved less than MAX_CLICK_DISTANCE on both axes within
     * MAX_CLICK_TIME of the press. Every icon containing the point gets a callback, so overlapping
     * icons each fire. Returning false leaves the event to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPreTouchX = (int) event.getX();
                mPreTouchY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                // Example: at density 2, 15 dp becomes 30 px.
                int maxClickDistance = ScreenUtils.dpToPx(MAX_CLICK_DISTANCE, getResources());
                if (Math.abs(event.getX() - mPreTouchX) < maxClickDistance
                        && Math.abs(event.getY() - mPreTouchY) < maxClickDistance) {
                    // Duration comes from the event timestamps, not from saved state.
                    long clickTime = event.getEventTime() - event.getDownTime();
                    if (clickTime <= MAX_CLICK_TIME) {
                        IconInfo curIcon = null;
                        for (int i = 0; i < mIconList.size(); ++i) {
                            curIcon = mIconList.get(i);
                            // Strict comparisons, so a tap exactly on an icon's edge misses it.
                            if (event.getX() > curIcon.x && event.getX() < curIcon.x + curIcon.width
                                    && event.getY() > curIcon.y && event.getY() < curIcon.y + curIcon.height) {
                                HandleNodeClicked(curIcon.gwId, (short) curIcon.nvId, (short) curIcon.typeId);
                            }
                        }

                    }
                } else {
                    // A drag clears the saved press position.
                    mPreTouchY = 0;
                    mPreTouchX = 0;
                }
            }
            break;
            default:
                break;
        }
        return false;
    }

    public int getGwId() {
        return mGwId;
    }

    public short getNvId() {
        return mNvId;
    }

    /**
     * Only overwrites the ids; the title set in onCreate is not refreshed.
     */
    public void setArgument(int gwId, short nvId) {
        mGwId = gwId;
        mNvId = nvId;
    }
}
