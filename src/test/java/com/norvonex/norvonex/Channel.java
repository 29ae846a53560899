/* Test helper: plays the Flutter side of the norvonex/native channel against a started MainActivity. */
package com.norvonex.norvonex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Channel {

    static final Object NONE = new Object();

    final ActivityController<MainActivity> controller;

    final MainActivity activity;

    final BinaryMessenger messenger;

    /** The state calls MainActivity sent to Flutter. */
    final List<Object> states = new ArrayList<>();

    Channel(ActivityController<MainActivity> controller) {
        this.controller = controller.setup();
        activity = this.controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.flutter = (call, none) -> states.add(call.arguments);
    }

    Channel() {
        this(Robolectric.buildActivity(MainActivity.class));
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Sends one call; its reply lands in the returned holder, which stays NONE until then. */
    Object[] send(String method, Map<String, Object> args) {
        Object[] got = {NONE};
        messenger.send("norvonex/native", new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
                got[0] = result;
            }

            public void error(String code, String message, Object details) {
                got[0] = "error " + code;
            }

            public void notImplemented() {
                got[0] = "notImplemented";
            }
        });
        return got;
    }

    /** Runs the main looper until the holder has its reply, for up to 10 s; the reply or NONE. */
    static Object waitFor(Object[] got) throws InterruptedException {
        for (int i = 0; i < 500 && got[0] == NONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (got[0] == NONE) Thread.sleep(20);
        }
        return got[0];
    }

    /** Sends one call and waits up to 10 s for its reply; "notImplemented" or NONE when none. */
    Object call(String method, Map<String, Object> args) throws InterruptedException {
        return waitFor(send(method, args));
    }
}
