/*
 * Shows a list of strings as a bottom sheet and reports which row was tapped. A RecyclerView
 * backed by RecyclerViewAdapter becomes the content of a BottomSheetDialog. Each row click goes to
 * the caller's listener, if any, and then closes the sheet.
 */
package com.calmelin.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.ResourceIds;

import java.util.List;

public class BottomSheetHelper {
    public static void showList(Context context, List<String> strings,final OnSheetItemListener listener) {
        // A null list shows nothing; an empty list still shows an empty sheet.
        if(strings == null){
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(context, ResourceIds.StyleIds.BottomSheetDialogStyle);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, strings);
        adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if(listener != null){
                    // Called before dismiss, with the adapter position of the tapped row as index.
                    listener.onItemSelected(dialog, position);
                }
                dialog.dismiss();
            }
        });

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setBackgroundResource(ResourceIds.DrawableIds.bottom_sheet_dialog_shape);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // The list wraps its content, with equal margins from ScreenUtils.dpToPx(5, ...) on the
        // left, right and bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ScreenUtils.dpToPx(5, context.getResources());
        params.rightMargin = ScreenUtils.dpToPx(5, context.getResources());
        params.bottomMargin = ScreenUtils.dpToPx(5, context.getResources());
        dialog.setContentView(recyclerView, params);
        dialog.show();
    }

    /**
     * Called with the still-open dialog and the tapped row index; the sheet is dismissed right
     * after it returns.
     */
    public interface OnSheetItemListener{
        void onItemSelected(Dialog dialog, int index);
    }
}
