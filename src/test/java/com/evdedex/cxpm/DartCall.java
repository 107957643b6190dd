/*
 * Sends a MethodCall straight into the activity's Flutter engine messenger and records how it was
 * answered. send passes the DartCall itself as the Result, so success, error and notImplemented
 * each increase answers and keep a printable text. await then drives the main looper until an
 * answer arrives or the time limit passes.
 */
package com.evdedex.cxpm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/** Plays the Dart side: sends a call on one of MainActivity's channels and keeps its answers. */
public final class DartCall implements MethodChannel.Result {
    /**
     * Counts every answer, so tests can check that a call was answered exactly once. Zero after
     * await means the call timed out.
     */
    public int answers;
    private String answer;

    public static DartCall send(MainActivity activity, String channel, String method, Map<String, ?> arguments) {
        DartCall call = new DartCall();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
            .send(channel, new MethodCall(method, arguments), call);
        return call;
    }

    /** Runs the main looper until the call is answered (from any thread) or 10 s have passed. */
    public DartCall await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs all main-thread work queued so far, including answers posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (answers > 0 || System.currentTimeMillis() > end) return this;
            // The short sleep lets answers from other threads arrive before the next idle.
            Thread.sleep(10);
        }
    }

    @Override
    public void success(Object result) {
        answers++;
        answer = "success " + result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answers++;
        answer = "error " + errorCode + " " + errorMessage;
    }

    @Override
    public void notImplemented() {
        answers++;
        answer = "notImplemented";
    }

    @Override
    public String toString() {
        return answer == null ? "no answer" : answer;
    }
}
