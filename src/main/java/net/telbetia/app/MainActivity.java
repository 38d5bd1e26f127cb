/*
 * Hosts the Capacitor web app and links it to the floating overlay. It registers the overlay
 * plugin, passes WebView downloads to other apps, and loads text shared from the system share
 * sheet into the web page. It also starts the overlay service on pause and stops it on resume.
 */
package net.telbetia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, since Capacitor builds its bridge there and only loads
    // plugins registered by then.
    registerPlugin(OverlayPlugin.class);
    super.onCreate(savedInstanceState);
    // WebView上のダウンロードは、リスナで外部アプリへ渡す
    try {
      getBridge().getWebView().setDownloadListener((url, ua, cd, mime, len) -> {
        try {
          // Any URL the page downloads leaves as a VIEW intent; if no app can handle it, the
          // exception is swallowed and nothing happens.
          Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(v);
        } catch (Exception ignore) {}
      });
    } catch (Exception ignore) {}
    // OS共有シート(ACTION_SEND)で起動された場合、本体ページの?share_textへ渡す
    openShared(getIntent());
  }

  // 既存インスタンスへ再配送された共有も同じく処理
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    openShared(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
    // バックグラウンドに回ったらフローティングを出す
    OverlayService.start(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Coming back to the foreground removes the bubble, whether or not it was showing.
    OverlayService.stop(this);
  }

  private void openShared(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    if (text == null || text.isEmpty()) return;
    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    // Text and subject are URI-encoded, and share_title is added only when a subject was sent;
    // e.g. text "a b" alone gives share_text=a%20b.
    String qs = "share_text=" + Uri.encode(text)
        + (subject != null ? ("&share_title=" + Uri.encode(subject)) : "");
    String url = "https://webapp.example/app/?" + qs;
    // 同じIntentを再処理しないようACTION_SEND→MAINへ変更
    intent.setAction(Intent.ACTION_MAIN);
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // Posted to the WebView's queue so the load runs after any work already pending on it.
    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
  }
}
