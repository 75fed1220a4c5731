package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.utils.CommonUtils;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import standin.server.StatusCommands;

/** The scene jobs: the scene list from the home's popover and its editor. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    static View row(View root, int list, int i) {
        RecyclerView rv = root.findViewById(list);
        // A RecyclerView never measured or laid out binds no view holders, so
        // `findViewHolderForAdapterPosition` would return null. The 2000-pixel height decides
        // which rows get bound.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Picks entry i of the latest bottom sheet. */
    static void sheet(int i) {
        RecyclerView rv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null if the tree
     * has none.
     */
    static RecyclerView find(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    /** Presses the yes (two buttons) or only button of the alert the activity shows; returns its text. */
    static String alert(Activity a, boolean yes) {
        // Showing a DialogFragment only queues a transaction, so it must run before the tag lookup
        // or `findFragmentByTag` returns null.
        a.getFragmentManager().executePendingTransactions();
        View v = ((DialogFragment) a.getFragmentManager().findFragmentByTag("Dialog_Alert_Fragment")).getView();
        // The texts are read before the click, because the press may dismiss the dialog.
        String t = AppStartTest.texts(v);
        v.findViewById(v.findViewById(R.id.layout_two).getVisibility() == View.VISIBLE
                ? (yes ? R.id.layout2_cancel : R.id.layout2_ensure) : R.id.layout1_ensure).performClick();
        return t;
    }

    static AddMcmdActivity scenes(MainActivity main) {
        main.findViewById(R.id.navi_button_right).performClick();
        ListView menu = (ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mPopover"), "listView");
        // Position 2 is the popover's scene entry. `peekNextStartedActivity` leaves the intent
        // queued, so the test can later take it with `getNextStartedActivity` to return the list's
        // result to the home.
        menu.performItemClick(null, 2, 2);
        return Robolectric.buildActivity(AddMcmdActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    static String shown(Activity a) throws Exception {
        // The condition is always false, so the pump runs for the full 500 ms.
        AppStartTest.pump(() -> false, 500); // lets the list's change animations end
        // Laying out the list first binds its rows, so their texts appear in the dump.
        row(a.getWindow().getDecorView(), R.id.recycler_view, 0);
        return AppStartTest.texts(a.getWindow().getDecorView());
    }

    static String saved() {
        StringBuilder b = new StringBuilder();
        // Each scene becomes its name followed at once by its step count and a space, for example
        // "Good night3 Morning1 ".
        for (CmdSender c : ReflectionHelpers.<List<CmdSender>>getField(AppStartTest.server, "scenes"))
            b.append(CommonUtils.fromNullTerminated(c.name)).append(c.stepCount).append(' ');
        return b.toString();
    }

    /** Opens a row of the scene list in the editor, renames it and adds a step (Ceiling light, close). */
    static AddMcmdCpActivity edit(AddMcmdActivity list, int r, String name) {
        row(list.getWindow().getDecorView(), R.id.recycler_view, r).performClick();
        AddMcmdCpActivity cp = Robolectric.buildActivity(AddMcmdCpActivity.class, shadowOf(list).peekNextStartedActivity()).setup().get();
        ((TextView) cp.findViewById(R.id.edit_name)).setText(name);
        // The add-step row sits just after the existing steps, at position `stepCount`. A new
        // scene (0 steps) opens row 0, and Good night (3 steps) opens row 3, which gives it a
        // fourth step.
        int steps = ReflectionHelpers.<CmdSender>getField(cp, "tempMcmdCp").stepCount;
        row(cp.getWindow().getDecorView(), R.id.recycler_view, steps).performClick();
        Dialog step = ShadowDialog.getLatestDialog();
        ((MaterialSpinner) step.findViewById(R.id.spinner_sel_nv)).setSelectedIndex(2);
        ((MaterialSpinner) step.findViewById(R.id.set_operation_1)).setSelectedIndex(0);
        step.findViewById(R.id.menu).performClick();
        return cp;
    }

    static void back(AddMcmdActivity list, AddMcmdCpActivity cp) throws Exception {
        // Waits up to 5 s for the editor to finish after its save answered.
        assertTrue(AppStartTest.pump(cp::isFinishing, 5000));
        // Consumes the list's started intent and passes the editor's result back to the list by
        // hand.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
    }

    @Test
    public void createEditAndDeleteAScene() throws Exception {
        MainActivity main = AppStartTest.home();
        AddMcmdActivity list = scenes(main);
        // Row 0 is Good night and row 1 is "Add mcmd", so `edit(list, 1, …)` starts a new scene.
        assertEquals("Mcmd manage | Good night | Add mcmd | ", shown(list));
        // a new scene: leaving with a step unsaved asks first; yes saves it
        AddMcmdCpActivity cp = edit(list, 1, "Morning");
        assertTrue(shown(cp).contains("Living room . Ceiling light | Close"));
        cp.findViewById(R.id.goback).performClick();
        // Going back with an unsaved step brings up the two-button alert.
        assertEquals("Alert | Whether save | Yes | No | ", alert(cp, true));
        back(list, cp);
        assertEquals("Mcmd manage | Good night | Morning | Add mcmd | ", shown(list));
        assertEquals("Good night3 Morning1 ", saved());
        // editing a scene: renamed, a fourth step, Save
        cp = edit(list, 0, "Sleep");
        // Save through the menu finishes the editor without an alert.
        cp.findViewById(R.id.menu).performClick();
        back(list, cp);
        assertEquals("Mcmd manage | Sleep | Morning | Add mcmd | ", shown(list));
        // The edited scene is now listed after Morning in the server's list.
        assertEquals("Morning1 Sleep4 ", saved());
        // long-press, Delete, yes
        row(list.getWindow().getDecorView(), R.id.recycler_view, 0).performLongClick();
        // Entry 0 of the long-press sheet is Delete.
        sheet(0);
        alert(list, true);
        // The deletion reaches the server asynchronously, so the test polls.
        assertTrue(AppStartTest.pump(() -> saved().equals("Morning1 "), 5000));
        assertEquals("Mcmd manage | Morning | Add mcmd | ", shown(list));
        list.findViewById(R.id.goback).performClick();
        // This takes the intent that `scenes` only peeked, and returns the list's result to the
        // home.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the home lists the new scene alone, and running it sets its step's device at the stand-in
        RecyclerView scenes = HomeJobsTest.page(main, 1);
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(scenes).equals("Morning | "), 3000));
        // Before the scene runs, the device's value is 1. Running Morning's Close step sets it to
        // 0.
        assertEquals(1, HomeJobsTest.value(3001, 2));
        HomeJobsTest.tap(scenes, HomeJobsTest.cell(scenes, "Morning"), 1);
        assertTrue(AppStartTest.pump(() -> HomeJobsTest.value(3001, 2) == 0, 4000));
    }

    /** a trigger device: a new scene with the Switch as its trigger is saved with it and shows it when opened again; a
     * save while the trigger's gateway is offline is refused. */
    @Test
    public void sceneWithATriggerDevice() throws Exception {
        MainActivity main = AppStartTest.home();
        AddMcmdActivity list = scenes(main);
        AddMcmdCpActivity cp = edit(list, 1, "Arrive");
        MaterialSpinner trigger = cp.findViewById(R.id.spinner_bind_nv);
        trigger.performClick();
        ListView items = ReflectionHelpers.<ListPopupWindow>getField(trigger, "mPopup").getListView();
        assertEquals(4, items.getCount()); // Empty, then the Switch, RF switch and RF plug of gateway 3001
        // Position 1 is the Switch, just after Empty.
        items.performItemClick(null, 1, 1);
        assertEquals("Living room . Switch", trigger.getText().toString());
        cp.findViewById(R.id.menu).performClick();
        back(list, cp);
        assertEquals("Good night3 Arrive1 ", saved());
        CmdSender c = ReflectionHelpers.<List<CmdSender>>getField(AppStartTest.server, "scenes").get(1);
        // The trigger is stored as gateway 3001, node 1, the Switch.
        assertEquals("3001 1", c.bindGwId + " " + c.bindNvId);
        row(list.getWindow().getDecorView(), R.id.recycler_view, 1).performClick();
        cp = Robolectric.buildActivity(AddMcmdCpActivity.class, shadowOf(list).peekNextStartedActivity()).setup().get();
        assertEquals("Living room . Switch", ((TextView) cp.findViewById(R.id.spinner_bind_nv)).getText().toString());
        // the trigger's gateway gone offline (learnt at the next unlock): Save is refused
        StatusCommands.setOnline(AppStartTest.server, 3001, false);
        // Turning the screen off, waiting 2.5 s and then unlocking makes the app query the
        // gateways again, so it learns that 3001 is offline.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Polls until the app's own record of gateway 3001 reads offline.
        assertTrue(AppStartTest.pump(() -> !CommHelper.getInstance().gatewayStates.get(CommHelper.getInstance().indexOfGateway(3001)).online, 5000));
        cp.findViewById(R.id.menu).performClick();
        // A single-button reminder appears; pressing it leaves the editor open, unsaved.
        assertEquals("Reminder | Bind gw offline | Confirm | ", alert(cp, true));
        assertFalse(cp.isFinishing());
    }
}
