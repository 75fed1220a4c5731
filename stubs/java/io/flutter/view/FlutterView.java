/* Stand-in for the Flutter engine's view (io.flutter.view.FlutterView): a plain View holding its route and
 * the method channels opened on it, by name, so a caller can invoke a channel's handler as the Flutter
 * screen would. */
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {
    public final String route;
    public final Map<String, MethodChannel> channels = new HashMap<>();

    public FlutterView(Context context, String route) {
        super(context);
        this.route = route;
    }

    public void popRoute() {
    }

    public void destroy() {
        channels.clear();
    }
}
