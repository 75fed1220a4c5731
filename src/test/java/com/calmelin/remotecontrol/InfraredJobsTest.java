package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.remotecontrol.infrared.InfraredView;
import com.calmelin.widget.IconInfo;
import com.calmelin.remotecontrol.ExtActivity.InfraredExtActivity;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpsServer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.http.IrLibrary;
import standin.server.InfraredCommands;

/** The IR jobs: the IR / air-conditioner panel (InfraredExtActivity) and adding an IR appliance from the code library. */
@RunWith(RobolectricTestRunner.class)
public class InfraredJobsTest {
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    /** Taps the panel key of ab type ab as a finger would. */
    static void key(InfraredExtActivity ir, int ab) {
        for (IconInfo i : ReflectionHelpers.<List<IconInfo>>getField(ir, "mIconList")) {
            if (i.typeId != ab) continue;
            View v = ReflectionHelpers.getField(ir, "mCellLayout");
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, 0, i.x + i.width / 2f, i.y + i.height / 2f, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, 1, i.x + i.width / 2f, i.y + i.height / 2f, 0));
        }
    }

    /** AC panel from the home: a key while off is refused, power / mode / temperature / fan / swing send their codes, the status view shows the state, which is kept on leaving. */
    @Test
    public void acPanelKeysSendCodesAndShowTheState() throws Exception {
        MainActivity main = AppStartTest.home();
        CameraJobsTest.tap(main, 0, "Air conditioner");
        Intent i = shadowOf(main).getNextStartedActivity();
        ActivityController<InfraredExtActivity> ic = Robolectric.buildActivity(InfraredExtActivity.class, i).setup();
        InfraredExtActivity ir = ic.get();
        AppStartTest.pump(() -> false, 1000);
        key(ir, 502);
        assertEquals(ir.getString(R.string.error_ac_poweroff), ShadowToast.getTextOfLatestToast());
        // power (mode auto is sent as plain 1), mode, temperature up twice, fan, swing
        List<IconInfo> icons = ReflectionHelpers.getField(ir, "mIconList");
        android.view.ViewGroup cells = ReflectionHelpers.getField(ir, "mCellLayout");
        for (int ab : new int[]{507, 500, 502, 502, 501, 504}) {
            key(ir, ab);
            for (int k = 0; k < icons.size(); k++) // the key's node sits at the key's place and flashes
                if (icons.get(k).typeId == ab) assertTrue(cells.getChildAt(k).getLeft() == icons.get(k).x && cells.getChildAt(k).getTop() == icons.get(k).y
                        && cells.getChildAt(k).findViewById(com.calmelin.utils.ResourceIds.ViewIds.nodeview_flash).getVisibility() == View.VISIBLE);
            AppStartTest.pump(() -> false, 300);
        }
        assertEquals(0x10120101L, HomeJobsTest.value(3001, 3));
        String state = "18°C | Mode dehumidify | Wspeed auto | Leftright sweep | ";
        assertTrue(AppStartTest.texts(ir.getWindow().getDecorView()).endsWith(state));
        ic.pause().stop().destroy();
        InfraredExtActivity again = Robolectric.buildActivity(InfraredExtActivity.class, i).setup().get();
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(again.getWindow().getDecorView()).endsWith(state), 2000));
    }

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Calls the IR screen's method channel as its Flutter page would; the answer, or "error". */
    static Object call(MethodChannel ch, String method, Object... kv) throws Exception {
        Object[] out = {null};
        ch.handler.onMethodCall(new MethodCall(method, args(kv)), into(out));
        AppStartTest.pump(() -> out[0] != null, 5000);
        return out[0];
    }

    /** A result that keeps the answer, or "error", in out[0]. */
    static MethodChannel.Result into(Object[] out) {
        return new MethodChannel.Result() {
            public void success(Object r) { out[0] = r; }
            public void error(String code, String msg, Object details) { out[0] = code; }
            public void notImplemented() { }
        };
    }

    /** the gateway's type list opens the IR screen; types, brands and remotes come from the code library (kept in
     * YKInfrared.db), a key is tested through the gateway, the fan is added with its codes and shows under the gateway and
     * on the home; a brand the library has no remotes for shows the library's error. */
    @Test
    @Config(qualifiers = "h2000dp") // every row of the gateway's list on screen
    public void addIrApplianceFromTheCodeLibrary() throws Exception {
        MainActivity main = AppStartTest.home();
        HttpsServer lib = IrLibrary.start(new File("stubs/data/ir"));
        main.getSharedPreferences("ServerSetting", 0).edit().putString("IrLibraryUrl", "https://127.0.0.1:" + lib.getAddress().getPort() + "/chip/m.php").commit();
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("GW_ID", 3001)).setup().get();
        screen.findViewById(R.id.menu).performClick();
        AppStartTest.pump(() -> false, 200);
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Fan", false));
        Intent i = shadowOf(screen).getNextStartedActivity();
        InfraredView ir = Robolectric.buildActivity(InfraredView.class, i).setup().get();
        MethodChannel ch = ReflectionHelpers.<FlutterView>getField(ir, "flutterView").channels.get("app.flutter.io/infraredview");
        assertEquals(6, call(ch, "getInfraredType"));
        assertTrue(call(ch, "getSupportTypes").toString().contains("name=Fan"));
        assertTrue(call(ch, "getBrandList", "dev_type", 6).toString().contains("name=Breeze"));
        assertEquals("error", call(ch, "getRemoteList", "dev_type", 6, "brand_id", 602));
        assertEquals("No codes for this choice", ShadowToast.getTextOfLatestToast());
        assertEquals("error", call(ch, "getRemoteList", "dev_type", 6, "brand_id", 603)); // fewer remotes than the reply counts
        assertTrue(call(ch, "getRemoteList", "dev_type", 6, "brand_id", 601).toString().contains("rid=F6011"));
        // set-top box (1) of brand 35 is kept apart from audio (13) of brand 5, which has no codes
        assertTrue(call(ch, "getRemoteList", "dev_type", 1, "brand_id", 35).toString().contains("rid=S1351"));
        assertEquals("error", call(ch, "getRemoteList", "dev_type", 13, "brand_id", 5));
        ch.handler.onMethodCall(new MethodCall("testInfrared", args("zip", "1", "infrared_code", "2A1F0C3B")), null);
        assertTrue(AppStartTest.pump(() -> "012A1F0C3B".equals(InfraredCommands.sent(AppStartTest.server, 3001)), 3000));
        assertEquals(true, call(ch, "getRemoteData", "remote_id", "F6011", "db_key", "F6011"));
        // the gateway refuses a new id: the add answers false; the next add starts over, a second tap meanwhile answers false
        Map<Integer, Byte> roles = ReflectionHelpers.getField(AppStartTest.server, "permissions");
        Byte role = roles.remove(3001);
        assertEquals(false, call(ch, "AddDevice", "name", "Desk fan", "room_name", "Bedroom"));
        roles.put(3001, role);
        Object[] added = {null};
        ch.handler.onMethodCall(new MethodCall("AddDevice", args("name", "Desk fan", "room_name", "Bedroom")), into(added));
        assertEquals(false, call(ch, "AddDevice", "name", "Desk fan", "room_name", "Bedroom"));
        assertTrue(AppStartTest.pump(() -> Boolean.TRUE.equals(added[0]), 5000));
        int codes = 0;
        for (ExtendedPacket p : ReflectionHelpers.<List<ExtendedPacket>>getField(AppStartTest.server, "nvParas"))
            if (p.gwId == 3001 && p.nvId == 10) codes++;
        assertEquals(3, codes);
        lib.stop(0); // the lists are kept on the phone
        assertTrue(call(ch, "getBrandList", "dev_type", 6).toString().contains("name=Breeze"));
        ch.handler.onMethodCall(new MethodCall("popInfraredView", null), null);
        shadowOf(screen).receiveResult(i, shadowOf(ir).getResultCode(), shadowOf(ir).getResultIntent());
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(screen.getWindow().getDecorView()).contains("Bedroom:Desk fan"), 2000));
        Intent gateways = new Intent(main, AddHostActivity.class);
        main.startActivityForResult(gateways, 1);
        shadowOf(main).receiveResult(gateways, 0, null);
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(main.getWindow().getDecorView()).contains("Desk fan"), 3000));
    }
}
