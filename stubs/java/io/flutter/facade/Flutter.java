/* Stand-in for the Flutter engine's host entry (io.flutter.facade.Flutter): no engine; createView returns a
 * plain FlutterView that keeps the route and the method channels opened on it. */
package io.flutter.facade;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;

import io.flutter.view.FlutterView;

public class Flutter {
    public static FlutterView createView(Activity activity, Lifecycle lifecycle, String route) {
        return new FlutterView(activity, route);
    }
}
