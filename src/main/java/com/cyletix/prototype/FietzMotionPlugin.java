package com.cyletix.prototype;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FietzMotion")
public class FietzMotionPlugin extends Plugin {
    private final Handler main = new Handler(Looper.getMainLooper());
    private SensorManager manager;
    private Sensor sensor;
    private SensorEventListener listener;
    private MotionSensorPolicy policy;
    private long intervalNanos = Math.round(1_000_000_000.0 / 60.0);
    private int samples;
    private long lastEmitted;
    private long lastFiltered;
    private long generation;
    private long startedAt;
    private boolean active;
    private boolean foreground = true;
    private String state = "idle";
    private Runnable watchdog;
    private final double[] filtered = new double[3];
    private final MotionSampleClock sampleClock = new MotionSampleClock();
    private int diagnosticStarts;
    private int diagnosticSwitches;
    private long diagnosticEvents;
    private long diagnosticOld;
    private long diagnosticInvalid;
    private long diagnosticThrottled;
    private long diagnosticEmitted;
    private long lastDeliveryAt;
    private long diagnosticPreStart;
    private long diagnosticRawTime;
    private long diagnosticReceiptTime;
    private String diagnosticSources = "";

    @Override
    public void load() {
        manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        Double interval = call.getDouble("interval", 1.0 / 60.0);
        // Rejects NaN, infinities and non-positive intervals before clamping.
        if (interval == null || !Double.isFinite(interval) || interval <= 0) {
            call.reject("Invalid motion interval");
            return;
        }
        // All stream state is changed on the main thread, serialized with sensor callbacks and
        // lifecycle hooks.
        main.post(() -> {
            // A start requested while paused is rejected; resuming does not restart the stream on
            // its own.
            if (!foreground) {
                call.reject("Motion is paused while the app is in the background");
                return;
            }
            // Unregisters the old listener and bumps the generation before a new listener is
            // built.
            stopStream("idle");
            diagnosticStarts += 1;
            // Clamps the period to 1/120 to 1/20 seconds, e.g. 0.01 gives 10,000,000 ns and 1.0
            // gives 50,000,000 ns.
            intervalNanos = (long) (Math.max(1 / 120.0, Math.min(1 / 20.0, interval)) * 1_000_000_000.0);
            samples = 0;
            lastEmitted = 0;
            lastFiltered = 0;
            startedAt = SystemClock.elapsedRealtimeNanos();
            // Captured after stopStream bumped the generation, so any later stop or restart
            // invalidates both this listener and the watchdog.
            long token = generation;
            listener = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent event) {
                    // Events from an earlier start or an earlier sensor can still be queued after
                    // a switch or stop; the generation token and sensor identity check drop them.
                    if (!active || token != generation || event.sensor != sensor) return;
                    receive(event);
                }
                @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            // Boolean.TRUE.equals treats a missing or null flag as false.
            policy = new MotionSensorPolicy(Boolean.TRUE.equals(call.getBoolean("compatibility", false)));
            selectNextSensor();

            watchdog = new Runnable() {
                @Override public void run() {
                    if (token != generation || !foreground || !active) return;
                    if (policy.stalled(SystemClock.elapsedRealtimeNanos())) {
                        selectNextSensor();
                        notifyListeners("motionStatus", statusValue());
                    }
                    // Rescheduling stops once no sensor is active, so an unavailable stream is not
                    // polled again.
                    if (active) main.postDelayed(this, 250);
                }
            };
            main.postDelayed(watchdog, 250);
            call.resolve(statusValue());
            notifyListeners("motionStatus", statusValue());
        });
    }

    private void selectNextSensor() {
        diagnosticSwitches += 1;
        if (manager != null && listener != null) manager.unregisterListener(listener);
        active = false;
        sensor = null;
        lastFiltered = 0;
        lastEmitted = 0;
        sampleClock.resetSource();
        startedAt = SystemClock.elapsedRealtimeNanos();
        policy.selectNext(type -> {
            if (manager == null) return false;
            Sensor candidate = manager.getDefaultSensor(type);
            if (candidate == null) return false;
            sensor = candidate;
            try {
                // The period is passed in microseconds, e.g. 16,666,666 ns gives 16,666 µs.
                // Passing the main handler keeps callbacks on the thread that owns all plugin
                // state.
                active = manager.registerListener(listener, candidate, (int) (intervalNanos / 1_000), 0, main);
            } catch (RuntimeException error) {
                active = false;
            }
            // A failed registration clears the sensor so statusValue reports it as unavailable.
            if (!active) sensor = null;
            return active;
        }, startedAt);
        state = active ? "waiting" : "unavailable";
        // Records 0 when no sensor could be registered.
        diagnosticSources += (active && sensor != null ? sensor.getType() : 0) + ",";
        // Keeps the history near 80 characters by dropping the oldest entry up to its comma.
        if (diagnosticSources.length() > 80) diagnosticSources = diagnosticSources.substring(diagnosticSources.indexOf(',') + 1);
    }

    private void receive(SensorEvent event) {
        diagnosticEvents += 1;
        long received = SystemClock.elapsedRealtimeNanos();
        diagnosticRawTime = event.timestamp;
        diagnosticReceiptTime = received;
        if (event.timestamp < startedAt) diagnosticPreStart += 1;
        long now = sampleClock.map(event.timestamp, received);
        // A mapped time of 0 means the sample is discarded and counted as old. Zero also means
        // "none yet" for lastEmitted and lastFiltered.
        if (now == 0) {
            diagnosticOld += 1;
            return;
        }
        if (event.values.length < 3) {
            diagnosticInvalid += 1;
            return;
        }

        double[] quaternion = null;
        double[] gravity;
        if (sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR || sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            quaternion = MotionFrame.quaternion(event.values);
            if (quaternion == null) {
                diagnosticInvalid += 1;
                return;
            }
            gravity = MotionFrame.gravityFromQuaternion(quaternion);
        } else {
            for (int i = 0; i < 3; i += 1) {
                if (!Float.isFinite(event.values[i])) {
                    diagnosticInvalid += 1;
                    return;
                }
            }
            // Low-pass filter raw acceleration; the gravity sensor is already filtered.
            double blend = lastFiltered == 0 || sensor.getType() == Sensor.TYPE_GRAVITY
                ? 1
                : 1 - Math.exp(-((now - lastFiltered) / 1_000_000_000.0) / 0.12);
            for (int i = 0; i < 3; i += 1) filtered[i] += blend * (event.values[i] - filtered[i]);
            lastFiltered = now;
            gravity = MotionFrame.gravityFromAcceleration(filtered[0], filtered[1], filtered[2]);
            if (gravity == null) {
                diagnosticInvalid += 1;
                return;
            }
        }

        // The 0.8 factor tolerates jitter. At 60 Hz, samples closer than about 13.3 ms to the last
        // emitted one are dropped.
        if (lastEmitted != 0 && now - lastEmitted < intervalNanos * 0.8) {
            diagnosticThrottled += 1;
            return;
        }
        lastEmitted = now;
        samples += 1;
        state = "live";
        diagnosticEmitted += 1;
        lastDeliveryAt = received;
        policy.delivered(received);

        JSObject result = new JSObject();
        // Timestamps are sent in seconds.
        result.put("timestamp", now / 1_000_000_000.0);
        result.put("sensorType", sensor.getType());
        result.put("gravity", vector(gravity));
        result.put("screenAngleDegrees", MotionFrame.screenDegrees(getActivity().getWindowManager().getDefaultDisplay().getRotation()));
        if (quaternion != null) {
            JSObject raw = vector(quaternion);
            // The quaternion's w component sits at index 3.
            raw.put("w", quaternion[3]);
            result.put("quaternion", raw);
        }
        result.put("available", true);
        result.put("status", "sample");
        notifyListeners("motionSample", result);
    }

    private static JSObject vector(double[] value) {
        JSObject result = new JSObject();
        result.put("x", value[0]);
        result.put("y", value[1]);
        result.put("z", value[2]);
        return result;
    }

    private JSObject statusValue() {
        JSObject result = new JSObject();
        result.put("available", active && sensor != null);
        result.put("status", state);
        result.put("samples", samples);
        if ("unavailable".equals(state)) result.put("error", "No usable Android motion sensor");
        return result;
    }

    private void stopStream(String nextState) {
        active = false;
        generation += 1;
        if (watchdog != null) main.removeCallbacks(watchdog);
        watchdog = null;
        if (manager != null && listener != null) manager.unregisterListener(listener);
        listener = null;
        state = nextState;
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            stopStream("stopped");
            call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        main.post(() -> call.resolve(statusValue()));
    }

    @PluginMethod
    public void shareDiagnostics(PluginCall call) {
        String report = call.getString("report", "");
        String title = call.getString("title", "CyleTix diagnostics");
        // Only reports that begin with the fixed header line and are at most 3000 characters are
        // shared.
        if (!report.startsWith("CyleTix \u2022 diagnosi avvio Android \u2022 P22\n") || report.length() > 3000) {
            call.reject("Invalid diagnostic report");
            return;
        }
        main.post(() -> {
            try {
                JSObject nativeReport = new JSObject();
                nativeReport.put("manufacturer", Build.MANUFACTURER);
                nativeReport.put("model", Build.MODEL);
                nativeReport.put("sdk", Build.VERSION.SDK_INT);
                nativeReport.put("version", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PackageInfo webView = WebView.getCurrentWebViewPackage();
                    if (webView != null) nativeReport.put("webView", webView.versionName);
                }
                nativeReport.put("active", active);
                nativeReport.put("foreground", foreground);
                nativeReport.put("state", state);
                nativeReport.put("sensor", sensor == null ? 0 : sensor.getType());
                nativeReport.put("starts", diagnosticStarts);
                nativeReport.put("switches", diagnosticSwitches);
                nativeReport.put("sources", diagnosticSources);
                nativeReport.put("events", diagnosticEvents);
                nativeReport.put("old", diagnosticOld);
                nativeReport.put("invalid", diagnosticInvalid);
                nativeReport.put("throttled", diagnosticThrottled);
                nativeReport.put("emitted", diagnosticEmitted);
                // -1 means no sample has been delivered yet.
                nativeReport.put("deliveryAgeMs", lastDeliveryAt == 0 ? -1L : (SystemClock.elapsedRealtimeNanos() - lastDeliveryAt) / 1_000_000);
                nativeReport.put("preStart", diagnosticPreStart);
                nativeReport.put("rawMs", diagnosticRawTime / 1_000_000);
                nativeReport.put("receivedMs", diagnosticReceiptTime / 1_000_000);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The header check guarantees a newline, so the native JSON is inserted right
                // after the first line.
                int split = report.indexOf('\n') + 1;
                intent.putExtra(Intent.EXTRA_TEXT, report.substring(0, split) + "Android: " + nativeReport.toString() + "\n" + report.substring(split));
                intent.putExtra(Intent.EXTRA_SUBJECT, "CyleTix diagnostics");
                getActivity().startActivity(Intent.createChooser(intent, title));
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not open diagnostic sharing");
            }
        });
    }

    /**
     * Pausing fully stops the stream; JS must call start again after resume.
     */
    @Override protected void handleOnPause() {
        foreground = false;
        stopStream("paused");
        notifyListeners("motionStatus", statusValue());
    }

    @Override protected void handleOnResume() { foreground = true; }
    @Override protected void handleOnDestroy() { stopStream("stopped"); }
}
