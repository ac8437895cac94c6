/*
 * Shows battery level and connection type in a status strip at the top of the activity, and keeps
 * the strip clear of camera cutouts. resume registers a battery broadcast receiver and a
 * default-network callback, both delivered on the main thread, and pause undoes both. The running
 * flag makes repeated resume calls harmless and makes late callbacks after pause do nothing.
 * safeArea stores insets and cutout rectangles, which updateCutout turns into left and right
 * margins through ScreenGeometry.statusRange; close just pauses.
 */
package com.zenneren.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class DeviceStatus implements AutoCloseable {
    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView battery, connection;
    private final ConnectivityManager connectivity;
    private boolean running, batteryRegistered, networkRegistered;
    /**
     * The default network last reported; capability and loss callbacks for any other network are
     * ignored.
     */
    private Network current;
    /**
     * Safe insets in pixels from the last safeArea call, read by updateCutout.
     */
    private int left, top, right;
    private List<Rect> cutouts = new ArrayList<>();

    DeviceStatus(Activity owner) {
        activity = owner;
        battery = owner.findViewById(R.id.batteryStatus);
        connection = owner.findViewById(R.id.connectionStatus);
        connectivity = owner.getSystemService(ConnectivityManager.class);
        // Any relayout of the strip recomputes the margins, because the root width they depend on
        // may have changed; posted, because a layout request made inside the strip's own layout
        // pass is dropped.
        owner.findViewById(R.id.deviceStatusBar).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.post(this::updateCutout));
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { updateBattery(intent); }
    };

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        // Only records the network; its label is set when its capabilities arrive.
        @Override public void onAvailable(Network network) { if (running) current = network; }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities value) {
            if (running && network.equals(current)) updateNetwork(value);
        }
        @Override public void onLost(Network network) {
            if (running && network.equals(current)) { current = null; updateNetwork(null); }
        }
    };

    void safeArea(int safeLeft, int safeTop, int safeRight, List<Rect> safeCutouts) {
        left = safeLeft; top = safeTop; right = safeRight;
        // The list is copied, but the Rect objects inside it are shared with the caller.
        cutouts = new ArrayList<>(safeCutouts);
        // The strip is at least 28 dp tall, or the top inset when larger; e.g. at density 3 with a
        // 120 px inset, height is max(84, 120) = 120.
        int height = Math.max(dp(28), Math.max(0, safeTop));
        if (activity.findViewById(R.id.deviceStatusBar).getLayoutParams().height != height) {
            activity.findViewById(R.id.deviceStatusBar).getLayoutParams().height = height;
            activity.findViewById(R.id.deviceStatusBar).requestLayout();
        }
        // Posted so the margins are computed after the pending layout gives the strip its height
        // and the root its width.
        activity.findViewById(R.id.deviceStatusBar).post(this::updateCutout);
    }

    private void updateCutout() {
        View root = activity.findViewById(R.id.root);
        // Before the first layout the width is 0; the layout listener calls again once it is
        // known.
        if (root.getWidth() == 0) return;
        List<int[]> camera = new ArrayList<>();
        // Only cutouts that vertically overlap the strip count, and none at all when there is no
        // top inset.
        if (top > 0) for (Rect cutout : cutouts)
            if (cutout.top < activity.findViewById(R.id.deviceStatusBar).getHeight() && cutout.bottom > 0)
                camera.add(new int[]{cutout.left, cutout.right});
        int[] range = ScreenGeometry.statusRange(root.getWidth(), left, right, camera, dp(150));
        // The range is used as absolute x positions and the margins are measured inside the safe
        // insets; e.g. width 1080, insets 0, range [0, 500] gives margins 0 and 580.
        int start = Math.max(0, range[0] - left);
        int end = Math.max(0, root.getWidth() - right - range[1]);
        View holder = activity.findViewById(R.id.deviceStatusBar);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
        // Params are only reassigned when a margin changed; otherwise the resulting relayout would
        // call this method again without end.
        if (params.leftMargin != start || params.rightMargin != end) {
            params.leftMargin = start; params.rightMargin = end;
            holder.setLayoutParams(params);
        }
    }

    void resume() {
        if (running) return;
        running = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // From API 33 the receiver needs an export flag. The battery broadcast is sticky, so the
        // return value is the latest one and is shown at once.
        Intent sticky = Build.VERSION.SDK_INT >= 33
            ? activity.registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            : activity.registerReceiver(batteryReceiver, filter);
        batteryRegistered = true;
        if (sticky != null) updateBattery(sticky);
        // The current network is read before the callback is registered so the label is filled
        // immediately. A SecurityException shows offline and leaves the callback unregistered.
        try {
            current = connectivity.getActiveNetwork();
            updateNetwork(current == null ? null : connectivity.getNetworkCapabilities(current));
            connectivity.registerDefaultNetworkCallback(callback, ui);
            networkRegistered = true;
        } catch (SecurityException error) { updateNetwork(null); }
    }

    void pause() {
        // running is cleared first so callbacks already queued on the handler do nothing, then any
        // pending messages are removed.
        running = false;
        if (batteryRegistered) { activity.unregisterReceiver(batteryReceiver); batteryRegistered = false; }
        if (networkRegistered) { connectivity.unregisterNetworkCallback(callback); networkRegistered = false; }
        current = null;
        ui.removeCallbacksAndMessages(null);
    }

    private void updateBattery(Intent intent) {
        int percent = DeviceMetrics.batteryPercent(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
            intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
            intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Charging means status CHARGING, or FULL while plugged in, since && binds tighter than
        // ||.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL &&
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        String text = percent < 0 ? activity.getString(R.string.device_unknown) :
            activity.getString(charging ? R.string.device_battery_charging : R.string.device_battery_percent, percent);
        battery.setText(text);
        battery.setContentDescription(activity.getString(R.string.device_battery_description, text));
        // At 20 percent or below the warning color is used; an unknown level keeps the normal
        // color.
        int color = percent < 0 || percent > 20 ? Color.rgb(247, 227, 152) : Color.rgb(255, 137, 104);
        BatteryIcon icon = new BatteryIcon(percent, color, activity.getResources().getDisplayMetrics().density);
        battery.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
    }

    private void updateNetwork(NetworkCapabilities value) {
        // Null capabilities map to offline, with every transport flag false.
        DeviceMetrics.Connection kind = DeviceMetrics.connection(value != null,
            value != null && value.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            value != null && value.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            value != null && value.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            value != null && value.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            value != null && value.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        String name = switch (kind) {
            case OFFLINE -> activity.getString(R.string.device_offline);
            case VPN -> activity.getString(R.string.device_vpn);
            case WIFI -> activity.getString(R.string.device_wifi);
            case MOBILE -> activity.getString(R.string.device_mobile);
            case ETHERNET -> activity.getString(R.string.device_ethernet);
            case BLUETOOTH -> activity.getString(R.string.device_bluetooth);
            case OTHER -> activity.getString(R.string.device_network);
        };
        connection.setText(name);
        // Validated networks get the normal color and description; others get the warning tint and
        // the unvalidated description.
        boolean validated = value != null && value.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        connection.setTextColor(Color.rgb(validated ? 190 : 245, validated ? 229 : 173, validated ? 240 : 121));
        connection.setContentDescription(activity.getString(validated ? R.string.device_network_description :
            R.string.device_network_unvalidated, name));
    }
    private int dp(float value) {
        // Converts dp to pixels; e.g. 28 dp at density 2.75 is 77 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    @Override public void close() { pause(); }
}
