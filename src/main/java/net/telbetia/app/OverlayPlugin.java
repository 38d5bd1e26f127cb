/*
 * Exposes overlay controls to the web page and holds the static state that OverlayService reads
 * when it builds its window. The page calls arm to enable the overlay and set its title, labels
 * and texts, can check and request the draw-over-apps permission, and can show toasts. report runs
 * the other way: it passes a tapped button's key back into the page through the instance saved in
 * load.
 */
package net.telbetia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "TelbetiaOverlay")
public class OverlayPlugin extends Plugin {

    /**
     * Set in load so the static report can reach the bridge; null until the plugin loads.
     */
    static OverlayPlugin instance;
    /**
     * While false, OverlayService.start does nothing; only arm changes it.
     */
    static boolean armed = false;
    /**
     * OverlayService reads each entry as a [key, icon, name] array; it is replaced only when arm
     * receives labels.
     */
    static JSONArray labels = new JSONArray();
    static String title = "報告";
    // arm() で上書きされる文言
    static String closeLabel = "✕ この案内中は消す";
    static String hintText = "⚠ は下の ✕ へ動かすと消せます";

    @Override
    public void load() { instance = this; }

    static boolean canDraw(Context c) {
        return Settings.canDrawOverlays(c);
    }

    @PluginMethod
    public void canDraw(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", canDraw(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent i = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {}
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // アプリの詳細設定へ
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {}
        call.resolve();
    }

    @PluginMethod
    public void arm(PluginCall call) {
        // A missing on counts as false. Only an off-to-on change clears hiddenThisTrip, so
        // re-arming while already armed keeps a dismissed bubble hidden.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (on && !armed) OverlayService.hiddenThisTrip = false; // 新しい案内では再出現
        armed = on;
        JSArray l = call.getArray("labels");
        if (l != null) labels = l;
        String t = call.getString("title");
        if (t != null) title = t;
        String cl = call.getString("closeLabel");
        if (cl != null) closeLabel = cl;
        String ht = call.getString("hint");
        if (ht != null) hintText = ht;
        // Disarming also removes a bubble that is already showing; each text above keeps its old
        // value when omitted.
        if (!armed) OverlayService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void toast(PluginCall call) {
        String text = call.getString("text", "");
        // Empty text shows nothing, but the call still resolves.
        if (!text.isEmpty()) {
            getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show());
        }
        call.resolve();
    }

    // ネイティブ→Web へ報告イベントを渡す（フローティングから）
    static void report(String kind) {
        OverlayPlugin p = instance;
        if (p == null || p.getBridge() == null || p.getBridge().getWebView() == null) return;
        // Only lowercase ASCII letters survive, so the key can sit inside the single-quoted JS
        // string; e.g. "taxi!" becomes "taxi".
        String k = kind.replaceAll("[^a-z]", "");
        // taxi はその場でアプリを前面へ戻す
        if (k.equals("taxi")) {
            try {
                Intent i = p.getContext().getPackageManager()
                    .getLaunchIntentForPackage(p.getContext().getPackageName());
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                    p.getContext().startActivity(i);
                }
            } catch (Exception ignore) {}
        }
        // The page function is called only if window.telbetiaQuick is defined, so a page without
        // it ignores the report.
        p.getBridge().getWebView().post(() ->
            p.getBridge().getWebView().evaluateJavascript(
                "window.telbetiaQuick&&window.telbetiaQuick('" + k + "')", null));
    }
}
