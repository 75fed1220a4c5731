/*
 * Shows each CellInfo as a card holding one large node, a message line, a room-name line and three
 * small nodes, all built in code. createCellHolder assembles these views and gives them the ids
 * that CellHolder looks up. bindCell copies a cell's fields onto those views, and
 * CellHolder.hitTest maps a touch point to the node under it. For cells tied to a gateway control
 * point of type 5, bindCell also shows a badge count read from stored preferences.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.display.ScreenUtils;
import com.calmelin.parameters.CellInfo;
import com.calmelin.utils.PreferenceHelper;
import com.calmelin.widget.IconInfo;
import com.calmelin.widget.badgeview.BadgeView;
import com.calmelin.widget.workspace.NodeView;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class CellAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Scaled touch slop in pixels, read once in the constructor; hitTest widens each node's bounds
     * by this amount on every side.
     */
    private int touchSlop;
    private List<CellInfo> cells;

    /**
     * Set from CommHelper.getInstance() in bindCell, and only when a cell's row is above 1.
     */
    private CommHelper sessionManager;

    public CellAdapter(Context context, List<CellInfo> cells)
    {
        this.context = context;
        this.cells = cells;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop() ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createCellHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindCell((CellHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        Log.d("PageAdapter","getItemCount:" + cells.size());
        return cells.size();
    }

    public class CellHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        NodeView nodeView;
        TextView msgView;
        TextView roomNameView;
        BadgeView badgeView;
        /**
         * Small nodes kept in id order node1, node2, node3: bindCell pairs list index i with
         * cell.icons item i, and hitTest reports index i as i + 1.
         */
        ArrayList<NodeView> nodeViews;

        public CellHolder(View view) {
            super(view);
            Log.d("PageAdapter","ViewHolder");
            // The view passed in must be the card built by createCellHolder, because these ids
            // exist only in that layout.
            this.cardView = (CardView) view.findViewById(R.id.card_view);
            this.nodeView = (NodeView) view.findViewById(R.id.main_node);
            this.msgView = (TextView) view.findViewById(R.id.msg_info);
            this.roomNameView = (TextView) view.findViewById(R.id.room_name);

            this.nodeViews = new ArrayList<NodeView>();
            NodeView nv_tmp = (NodeView) view.findViewById(R.id.node1);
            nodeViews.add(nv_tmp);
            nv_tmp = (NodeView) view.findViewById(R.id.node2);
            nodeViews.add(nv_tmp);
            nv_tmp = (NodeView) view.findViewById(R.id.node3);
            nodeViews.add(nv_tmp);
        }

        // Returns 0 for the main node, 1..n for a small node, -1 if nothing was hit
        public int hitTest(int x, int y){
            boolean hit_main, hit_node;

            // x and y must be in the coordinate space of the nodes' parent layout, since getX and
            // getY are relative to the parent. hit_main tests the horizontal range and hit_node
            // the vertical range, each widened by touchSlop. For example, a node at x 10 with
            // width 100 and slop 8 accepts x from 2 to 118.
            hit_main = (x <= nodeView.getX() + nodeView.getWidth() + touchSlop) && (x >= nodeView.getX() - touchSlop);
            hit_node = (y <= nodeView.getY() + nodeView.getHeight() + touchSlop) && (y >= nodeView.getY() - touchSlop);
            if (hit_main && hit_node) {
                return 0;
            }

            // Small nodes are tested only after the main node misses, and in list order, so where
            // widened bounds overlap the first match wins; a hit also marks that small node as
            // clicked.
            for (int i = 0; i < nodeViews.size(); i++) {
                hit_main = (x <= nodeViews.get(i).getX() + nodeViews.get(i).getWidth() + touchSlop) && (x >= nodeViews.get(i).getX() - touchSlop);
                hit_node = (y <= nodeViews.get(i).getY() + nodeViews.get(i).getHeight() + touchSlop) && (y >= nodeViews.get(i).getY() - touchSlop);
                if (hit_main && hit_node) {
                    nodeViews.get(i).setClicked();
                    return i + 1;
                }
            }

            return -1;
        }
    }

    public CellHolder createCellHolder(ViewGroup parent, int viewType)
    {
        Log.d("PageAdapter","onCreateViewHolder");
        int txtsize;
        // Every node in the card shares this sans-serif typeface and the default text colour and
        // size from resources.
        Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        int txtcolor = context.getResources().getColor(R.color.default_txtcolor);
        txtsize = context.getResources().getInteger(R.integer.default_txtsize);

        ConstraintLayout.LayoutParams clp;
        // Each child gets a fixed id so the constraints below can refer to the main node, and so
        // CellHolder can find the views.
        ConstraintLayout constraintLayout = new ConstraintLayout(context);
        constraintLayout.setId(R.id.main_cell_layout);
        constraintLayout.setBackgroundColor(Color.TRANSPARENT);

        NodeView nodeView = new NodeView(context);
        nodeView.SetFontAndColor(typeface, txtcolor, txtsize);
        nodeView.setId(R.id.main_node);

        clp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayout.addView(nodeView, clp);

        // The message line sits 5dp under the main node, is 74dp wide and is centred between the
        // main node's edges, matching the 74dp icon size used in bindCell.
        TextView txtview = new TextView(context);
        txtview.setTextSize(10);
        txtview.setGravity(Gravity.CENTER_HORIZONTAL);
        txtview.setId(R.id.msg_info);
        clp = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(74, context.getResources()), ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = ScreenUtils.dpToPx(5, context.getResources());
        clp.topToBottom = R.id.main_node;
        clp.leftToLeft = R.id.main_node;
        clp.rightToRight = R.id.main_node;
        constraintLayout.addView(txtview, clp);

        // The three small nodes share a column 25dp right of the main node. node1 is pinned to the
        // top with a 5dp margin, node2 is constrained to both top and bottom so it is centred
        // vertically, and node3 is pinned to the bottom with a 5dp margin.
        NodeView nodeView1 = new NodeView(context);
        nodeView1.SetFontAndColor(typeface, txtcolor, txtsize);
        nodeView1.setId(R.id.node1);
        clp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftToRight = R.id.main_node;
        clp.leftMargin = ScreenUtils.dpToPx(25, context.getResources());
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.topMargin = ScreenUtils.dpToPx(5, context.getResources());
        constraintLayout.addView(nodeView1, clp);

        NodeView nodeView2 = new NodeView(context);
        nodeView2.SetFontAndColor(typeface, txtcolor, txtsize);
        nodeView2.setId(R.id.node2);
        clp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftToRight = R.id.main_node;
        clp.leftMargin = ScreenUtils.dpToPx(25, context.getResources());
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayout.addView(nodeView2, clp);

        NodeView nodeView3 = new NodeView(context);
        nodeView3.SetFontAndColor(typeface, txtcolor, txtsize);
        nodeView3.setId(R.id.node3);
        clp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftToRight = R.id.main_node;
        clp.leftMargin = ScreenUtils.dpToPx(25, context.getResources());
        clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.bottomMargin = ScreenUtils.dpToPx(5, context.getResources());
        constraintLayout.addView(nodeView3, clp);

        // The room-name line overlays the top-left corner of the main node and is the view a badge
        // binds to. It starts as three spaces until bindCell sets cell.code.
        TextView txtview1 = new TextView(context);
        txtview1.setId(R.id.room_name);
        clp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftToLeft = R.id.main_node;
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        txtview1.setPadding(ScreenUtils.dpToPx(5, context.getResources()), 0, ScreenUtils.dpToPx(5, context.getResources()), 0);
        txtview1.setText("   ");
        constraintLayout.addView(txtview1, clp);

        CardView cardView = new CardView(context);
        cardView.setId(R.id.card_view);
        // The inner layout is fixed at 160dp by 140dp inside the card.
        cardView.addView(constraintLayout, ScreenUtils.dpToPx(160, context.getResources()), ScreenUtils.dpToPx(140, context.getResources()));
        // Starts with the offline colour; bindCell sets the online or offline colour.
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.cell_offline_backcolor));
        cardView.setRadius(ScreenUtils.dpToPx(5, context.getResources()));
        cardView.setCardElevation(0);
        cardView.setUseCompatPadding(true);
        cardView.setContentPadding(ScreenUtils.dpToPx(5, context.getResources()), 0, ScreenUtils.dpToPx(5, context.getResources()),
                ScreenUtils.dpToPx(5, context.getResources()));

        Log.d("PageAdapter","onCreateViewHolder");

        return new CellHolder(cardView);
    }

    /**
     * Fills a reused holder from cells.get(position); each section below runs only when its field
     * is not null.
     */
    public void  bindCell(CellHolder cellHolder, int position){
        Log.d("PageAdapter", "onBindViewHolder，Pos:" + position);
        Drawable drawable = null;
        CellInfo cell = cells.get(position);
        // Both colours are set explicitly because holders are reused for other positions.
        if (cell.enabled) {
            cellHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.cell_online_backcolor));
        } else {
            cellHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.cell_offline_backcolor));
        }

        // A non-null title drives the main node: its name comes from subtitle, its text colour
        // from type, and title itself names the icon drawable.
        if (cell.title != null) {
            cellHolder.nodeView.SetNodeName(cell.subtitle);
            cellHolder.nodeView.SetTextSize(14);
            cellHolder.nodeView.SetTextColor(cell.type);
            // row is read as the gateway id and column as the control-point id, narrowed to short;
            // only gateway ids above 1 are looked up.
            int gwid = cell.row;
            short NvId = (short) cell.column;
            if (gwid > 1) {
                sessionManager = CommHelper.getInstance();
                NvControlPoint nv = sessionManager.findNvItem(gwid, NvId);
                if ((nv != null) && (nv.nvType == 5)) {
                    // The badge count is stored in the WarnInfo preferences under the key
                    // gatewayId_nvId, defaulting to 0; for example, gateway 3 and point 12 give
                    // "3_12".
                    int set_num = (int) PreferenceHelper.getPreferenceIn(0, "WarnInfo", gwid + "_" + NvId, Integer.class, context);
                    if (cellHolder.badgeView == null) {
                        // Each holder has its own BadgeView, created on first need.
                        cellHolder.badgeView = new BadgeView(context);
                    }
                    // A count of zero or less hides the badge, clearing any earlier count on this
                    // holder.
                    if (set_num > 0) {
                        Log.d("PageAdapter","BadgeView，set_num:" + set_num + "  gw_id:" + gwid + "  nv_id:" + NvId);
                        cellHolder.badgeView.bindTarget(cellHolder.roomNameView).setBadgeNum(set_num).setBadgeTextColor(Color.WHITE);
                    } else {
                        Log.d("PageAdapter", "BadgeView，clear_num:" + set_num + "  gw_id:" + gwid + "  nv_id:" + NvId);
                        cellHolder.badgeView.hide(true);
                    }
                }
            }

            try {
                // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
                // NotFoundException, which is caught here; drawable then stays null and
                // SetNodeIcon receives null.
                int id = context.getResources().getIdentifier(cell.title, "drawable", context.getPackageName());
                drawable = context.getResources().getDrawable(id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                Log.d("PageAdapter", "iconName:" + cell.title);
            }

            // The main icon is always sized 74dp square, whatever the drawable's own size.
            cellHolder.nodeView.SetNodeIcon(drawable, ScreenUtils.dpToPx(74, context.getResources()), ScreenUtils.dpToPx(74, context.getResources()));
        }

        if (cell.label != null) {
            cellHolder.msgView.setText(cell.label);
            // index is used as the message's text colour value.
            cellHolder.msgView.setTextColor(cell.index);
        }

        if (cell.code != null) {
            cellHolder.roomNameView.setText(cell.code);
            cellHolder.roomNameView.setTextColor(context.getResources().getColor(R.color.gray_light5));
            cellHolder.roomNameView.setTextSize(10);
        }

        // Exactly three slots are visited: icons beyond the third are ignored, and a missing or
        // null entry hides that slot with INVISIBLE, which keeps its space in the layout.
        if (cell.icons != null) {
            for (int i = 0; i < 3; ++i) {
                if (i < cell.icons.size() && cell.icons.get(i) != null) {
                    IconInfo iconInfo = cell.icons.get(i);
                    try {
                        // Unlike the main icon, a failed lookup here falls back to ic0_default_0.
                        // drawable is reassigned on every pass, so no earlier icon carries over.
                        int id = context.getResources().getIdentifier(iconInfo.imageName, "drawable", context.getPackageName());
                        drawable = context.getResources().getDrawable(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("PageAdapter", "iconName:" + iconInfo.imageName);
                        drawable = context.getResources().getDrawable(R.drawable.ic0_default_0);
                    }
                    cellHolder.nodeViews.get(i).SetNodeState(iconInfo.subText);
                    cellHolder.nodeViews.get(i).SetNodeName(iconInfo.text);
                    cellHolder.nodeViews.get(i).SetTextColor(iconInfo.textColor);
                    cellHolder.nodeViews.get(i).SetTextSize(10);
                    cellHolder.nodeViews.get(i).setVisibility(View.VISIBLE);
                    // Small icons use the width and height from IconInfo rather than a fixed size.
                    cellHolder.nodeViews.get(i).SetNodeIcon(drawable, iconInfo.width, iconInfo.height);
                }else {//清除该小控件
                    cellHolder.nodeViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
