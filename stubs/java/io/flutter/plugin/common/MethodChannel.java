/* Stand-in for the Flutter engine's method channel (io.flutter.plugin.common.MethodChannel): registers itself
 * on its FlutterView under its name and keeps the handler the app sets. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {
    public final String name;
    public MethodCallHandler handler;

    public MethodChannel(FlutterView view, String name) {
        this.name = name;
        view.channels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
