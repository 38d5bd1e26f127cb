/*
 * Draws a floating report bubble over other apps while the main activity is in the background.
 * onCreate builds everything once from OverlayPlugin's static title, labels and texts: a round
 * button, a hidden four-column grid of report buttons with a full-width close row, and a bottom
 * trash target shown only while dragging. Tapping toggles the grid, and dragging moves the window
 * and saves its position in shared preferences. A long press, the close row or a drop on the trash
 * calls hide, which sets hiddenThisTrip and stops the service, so start refuses until arm
 * re-enables it.
 */
package net.telbetia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

public class OverlayService extends Service {

    // ユーザーがこの案内中に消したら、次に arm されるまで出さない
    static boolean hiddenThisTrip = false;

    private WindowManager wm;
    private LinearLayout root;
    private GridLayout grid;
    private TextView trash;
    private WindowManager.LayoutParams lp, tlp;
    /**
     * Mirrors whether trash is currently added to the window manager, so showTrash never adds or
     * removes it twice.
     */
    private boolean trashOn = false;

    static void start(Context c) {
        // Does nothing unless the plugin is armed, the user has not hidden the bubble this trip,
        // and the overlay permission is granted.
        if (!OverlayPlugin.armed || hiddenThisTrip || !OverlayPlugin.canDraw(c)) return;
        try { c.startService(new Intent(c, OverlayService.class)); } catch (Exception ignore) {}
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, OverlayService.class)); } catch (Exception ignore) {}
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Converts dp to pixels at the current density, truncating; at density 3, dp(76) is 228.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private GradientDrawable round(int color, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(r));
        return g;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without the draw-over-apps permission the service stops before creating any view,
        // leaving wm null for onDestroy.
        if (!OverlayPlugin.canDraw(this)) { stopSelf(); return; }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // ── 右端：丸い⚠本体 ──
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.END);

        final TextView btn = new TextView(this);
        // The title is read only here, so a later arm with a new title shows only after the
        // service is created again.
        btn.setText("⚠\n" + OverlayPlugin.title);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(Color.parseColor("#e37400"));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setBackground(round(Color.WHITE, 38f));
        btn.setElevation(dp(6f));
        root.addView(btn, new LinearLayout.LayoutParams(dp(76), dp(76)));

        // ── 展開：種別グリッド（１タップ報告）──
        grid = new GridLayout(this);
        grid.setColumnCount(4);
        grid.setBackground(round(Color.WHITE, 16f));
        grid.setElevation(dp(6f));
        grid.setPadding(dp(6), dp(6), dp(6), dp(6));
        grid.setVisibility(View.GONE);

        // Each usable entry is an array [key, icon, name]; non-array entries are skipped and
        // missing strings become empty.
        JSONArray l = OverlayPlugin.labels;
        for (int i = 0; i < l.length(); i++) {
            JSONArray it = l.optJSONArray(i);
            if (it == null) continue;
            final String k = it.optString(0);
            String icon = it.optString(1);
            String name = it.optString(2);

            TextView b = new TextView(this);
            // アイコンを2倍・名前を太字にして2行表示
            SpannableString t = new SpannableString(icon + "\n" + name);
            t.setSpan(new RelativeSizeSpan(2.0f), 0, icon.length(), 0);
            // The bold span starts after the newline; e.g. icon "A" and name "Bus" give "A\nBus",
            // with 2x size on [0,1) and bold on [2,5).
            t.setSpan(new StyleSpan(Typeface.BOLD), icon.length() + 1, t.length(), 0);
            b.setText(t);
            b.setGravity(Gravity.CENTER);
            b.setTextColor(Color.parseColor("#202124"));
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            b.setMaxLines(2);
            b.setPadding(dp(2), 0, dp(2), 0);
            b.setLineSpacing(dp(2), 1f); // アイコン(2x)込みで行がかぶらない程度の余白
            b.setBackground(round(0xFFe8eaed, 14f));

            // 画面幅に応じてセルを可変（4列＋余白に収まる上限付き）
            int screenW = getResources().getDisplayMetrics().widthPixels;
            // Subtracts padding and margins, splits the rest over four columns and caps each cell
            // at 120dp; e.g. 1080px at density 3 gives (1080 - 156) / 4 = 231, under the 360 cap.
            int cell = Math.min(dp(120), (screenW - dp(16) - dp(12) - dp(24)) / 4);
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = cell;
            gp.height = dp(104);
            gp.setMargins(dp(3), dp(3), dp(3), dp(3));
            // A tap reports the key, collapses the grid and re-applies lp so the window shrinks
            // back to the button.
            b.setOnClickListener(v -> {
                OverlayPlugin.report(k);
                grid.setVisibility(View.GONE);
                wm.updateViewLayout(root, lp);
            });
            grid.addView(b, gp);
        }

        // この案内中は消す（全幅）
        final TextView close = new TextView(this);
        close.setText(OverlayPlugin.closeLabel);
        close.setGravity(Gravity.CENTER);
        close.setTextColor(Color.parseColor("#5f6368"));
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setBackground(round(0xFFf1f3f4, 14f));
        GridLayout.LayoutParams cp = new GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(0, 4, GridLayout.FILL));
        cp.height = dp(56);
        cp.setMargins(dp(3), dp(6), dp(3), dp(3));
        close.setOnClickListener(v -> hide());
        grid.addView(close, cp);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.topMargin = dp(6);
        root.addView(grid, glp);

        // From Android O, apps must use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        lp = new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT);

        // ── ドラッグ中だけ出る下部の✕（表示中に持ってきたら消える）──
        trash = new TextView(this);
        trash.setText("✕");
        trash.setGravity(Gravity.CENTER);
        trash.setTextColor(Color.WHITE);
        trash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        trash.setBackground(round(0xCC202124, 36f));
        tlp = new WindowManager.LayoutParams(
            dp(72), dp(72), type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
        tlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        tlp.y = dp(56);

        // グリッド外タップ＝閉じる
        root.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_OUTSIDE && grid.getVisibility() == View.VISIBLE) {
                grid.setVisibility(View.GONE);
                wm.updateViewLayout(root, lp);
            }
            return false;
        });

        // 位置：前回の場所（無ければ右上寄りの既定値）
        lp.gravity = Gravity.END | Gravity.TOP;
        final SharedPreferences sp = getSharedPreferences("telbetia.overlay", MODE_PRIVATE);
        // Saved positions are in pixels; the defaults are 8dp from the right and 220dp from the
        // top, both clamped before use.
        lp.x = sp.getInt("x", dp(8));
        lp.y = sp.getInt("y", dp(220));
        clamp();

        btn.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int ox, oy; boolean moved; long down;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY();
                        ox = lp.x; oy = lp.y; moved = false; down = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                        // Distance is |dx| + |dy| against 8dp; once past it, moved stays true
                        // until the next press, so a drag that comes back is never treated as a
                        // tap.
                        if (Math.abs(dx) + Math.abs(dy) > dp(8)) moved = true;
                        if (moved) {
                            // E.g. ox 24 and a 20px drag to the right give x 4, which clamp raises
                            // to 12 at density 3.
                            lp.x = ox - (int) dx;
                            lp.y = oy + (int) dy;
                            clamp();
                            wm.updateViewLayout(root, lp);
                            showTrash(true);
                            // 下部✕の上に来たらscaleで強調
                            trash.setScaleX(overTrash(e) ? 1.25f : 1.0f);
                            trash.setScaleY(overTrash(e) ? 1.25f : 1.0f);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            showTrash(false);
                            // ドラッグ中のみ露出する✕の上で離す＝この案内中は消す
                            if (overTrash(e)) { hide(); return true; }
                            sp.edit().putInt("x", lp.x).putInt("y", lp.y).apply();
                        } else {
                            // A still press held longer than 700 ms hides the bubble; a shorter
                            // one toggles the grid.
                            if (System.currentTimeMillis() - down > 700) hide(); // 長押し＝この案内中は消す
                            else {
                                grid.setVisibility(grid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                wm.updateViewLayout(root, lp);
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        try { wm.addView(root, lp); } catch (Exception e) { stopSelf(); return; }
        // The told flag is persisted, so the hint toast appears only on the first successful
        // display while the preference is kept.
        if (!sp.getBoolean("told", false)) {
            sp.edit().putBoolean("told", true).apply();
            try { Toast.makeText(this, OverlayPlugin.hintText, Toast.LENGTH_LONG).show(); } catch (Exception ignore) {}
        }
    }

    private void hide() {
        // Set before stopping so that start refuses until arm goes from off to on again.
        hiddenThisTrip = true;
        stopSelf();
    }

    private void clamp() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Keeps x within [4dp, width - 80dp] and y within [32dp, height - 140dp]; on a too-small
        // screen, max wins and the low bound is used. At density 3 and 1080px wide, x stays within
        // [12, 840].
        lp.x = Math.max(dp(4), Math.min(lp.x, m.widthPixels - dp(80)));
        lp.y = Math.max(dp(32), Math.min(lp.y, m.heightPixels - dp(140)));
    }

    // 指が画面下部の✕の上か？
    private boolean overTrash(MotionEvent e) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // True when the finger is within 170dp of the bottom and within 90dp of the centre line;
        // e.g. on 1080x2400 at density 3, Y above 1890 and X between 270 and 810.
        return e.getRawY() > m.heightPixels - dp(170)
            && Math.abs(e.getRawX() - m.widthPixels / 2f) < dp(90);
    }

    private void showTrash(boolean on) {
        if (on == trashOn) return;
        trashOn = on;
        try {
            if (on) wm.addView(trash, tlp); else wm.removeView(trash);
        } catch (Exception ignore) {}
    }

    @Override
    public void onDestroy() {
        // Removes the bubble only if onCreate got far enough to create it; the trash is removed
        // too, in case the service stops during a drag.
        try { if (wm != null && root != null) wm.removeView(root); } catch (Exception ignore) {}
        showTrash(false);
        super.onDestroy();
    }
}
