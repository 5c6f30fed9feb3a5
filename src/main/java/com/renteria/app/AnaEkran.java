/*
 * A single activity shows a full-screen WebView that opens either a bundled local start page or a
 * server address saved in shared preferences. The start page calls a JavaScript bridge to scan a
 * QR code or type an address. adresiKullan turns that input into a fixed "/m/" URL, saves it under
 * "adres" and loads it. Links to the same host and port stay inside the WebView. Other links, new
 * windows and downloads go to outside apps through ACTION_VIEW, and a failed remote main-frame
 * load falls back to the start page with an error flag.
 */
package com.renteria.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class AnaEkran extends AppCompatActivity {

    private static final String BASLANGIC = "file:///android_asset/baslangic.html";

    private WebView web;
    private SharedPreferences ayar;

    /* JS, sunucuyu QR ile bulmak isteyince açılan kamera. */
    private final ActivityResultLauncher<ScanOptions> qrOkuyucu =
            registerForActivityResult(new ScanContract(), sonuc -> {
                // The result is null when the scan is cancelled, so only a real result is trimmed
                // and used.
                if (sonuc.getContents() != null) adresiKullan(sonuc.getContents().trim());
            });

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle kayit) {
        super.onCreate(kayit);
        // This file holds the single "adres" key, which onCreate, bizim, adresiKullan and the
        // bridge methods all read or change.
        ayar = getSharedPreferences("nova", MODE_PRIVATE);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setAllowFileAccess(false);                       // dosya sızıntısına karşı
        // Adds a suffix to the default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " RenteRiaApp/1");

        // Bridge methods run on a WebView background thread, which is why each one that touches
        // the view hops to runOnUiThread.
        web.addJavascriptInterface(new Kopru(), "NovaApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri adres = r.getUrl();
                // Returning false lets the WebView load the URL itself.
                if (bizim(adres)) return false;             // sunucumuzu WebView içinde sürdür
                disariAc(adres);                            // dış bağlantıyı tarayıcıya ver
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Skipping file: URLs keeps an error on the start page from loading the start page
                // again and again. Subresource errors are ignored.
                if (r.isForMainFrame() && !r.getUrl().toString().startsWith("file:"))
                    v.loadUrl(BASLANGIC + "?hata=1");
            }
        });

        /* target=_blank / window.open için WebView yerine tarayıcı aç */
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                // This WebView is never shown. It only catches the first URL the new window tries
                // to load, passes it out and destroys itself.
                WebView gecici = new WebView(AnaEkran.this);
                gecici.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView vv, WebResourceRequest rr) {
                        disariAc(rr.getUrl());
                        vv.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(gecici);
                msg.sendToTarget();
                return true;
            }
        });

        /* İndirme bağlantılarını dışarıdaki bir uygulamada aç */
        web.setDownloadListener((url, ua, icerik, mime, boyut) -> disariAc(Uri.parse(url)));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });

        String kaydedilen = ayar.getString("adres", "");
        // On recreation, the saved back/forward list is restored instead of loading again.
        if (kayit != null) web.restoreState(kayit);
        else web.loadUrl(kaydedilen.isEmpty() ? BASLANGIC : kaydedilen);
    }

    @Override protected void onSaveInstanceState(Bundle kayit) {
        super.onSaveInstanceState(kayit);
        web.saveState(kayit);
    }

    /** Bu adres şu anki sunucumuzun bir parçası mı? (aynı makine-port = aynı oturum) */
    private boolean bizim(Uri adres) {
        // A prefix match, so the start page with a query such as "?hata=1" still counts.
        if (adres.toString().startsWith(BASLANGIC)) return true;
        Uri kayitli = Uri.parse(ayar.getString("adres", ""));
        return kayitli.getHost() != null
                && kayitli.getHost().equals(adres.getHost())
                && kayitli.getPort() == adres.getPort();
    }

    /** WebView şu anda yerel başlangıç sayfasını mı gösteriyor? (UI iş parçacığında çağrılır) */
    private boolean baslangicta() {
        String su = web.getUrl();
        if (su == null) return false;
        Uri u = Uri.parse(su);
        Uri b = Uri.parse(BASLANGIC);
        // Compares only scheme and path, ignoring any query, and needs an empty authority.
        return b.getScheme().equals(u.getScheme())
                && (u.getAuthority() == null || u.getAuthority().isEmpty())
                && b.getPath().equals(u.getPath());
    }

    private void disariAc(Uri adres) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, adres)); }
        catch (Exception ignored) { /* açacak uygulama yok — sessiz geç */ }
    }

    /** QR/elle girişten gelen adresi web sürümü ("/m/") biçimine çevirip yükler. */
    private void adresiKullan(String girdi) {
        Uri u = Uri.parse(girdi.startsWith("http://") || girdi.startsWith("https://")
                ? girdi : "http://" + girdi);
        if (u.getHost() == null || u.getHost().isEmpty()) {
            web.loadUrl(BASLANGIC + "?hata=2");
            return;
        }
        int port = u.getPort() > 0 ? u.getPort() : 8766;
        String tam = u.getScheme() + "://" + u.getHost() + ":" + port + "/m/";
        ayar.edit().putString("adres", tam).apply();

        /* Girdideki #e=... parçasını koru */
        String parca = u.getFragment();
        // Only a fragment beginning with "e=" is carried over. Any other fragment is discarded.
        web.loadUrl(parca != null && parca.startsWith("e=") ? tam + "#" + parca : tam);
    }

    /** Başlangıç sayfasının NovaApp.* üzerinden çağırdığı köprü. */
    private class Kopru {
        @JavascriptInterface public void qrOku() {
            runOnUiThread(() -> {
                // Only the local start page may open the scanner.
                if (!baslangicta()) return;
                ScanOptions opt = new ScanOptions();
                opt.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                opt.setPrompt("Bilgisayardaki QR kodu okut");
                opt.setBeepEnabled(false);
                opt.setOrientationLocked(false);
                qrOkuyucu.launch(opt);
            });
        }
        @JavascriptInterface public void adresGir(String a) {
            runOnUiThread(() -> {
                if (baslangicta()) adresiKullan(a);
            });
        }
        /**
         * Unlike the other view methods, this one has no start-page check. It reloads the saved
         * address, or the start page when none is saved.
         */
        @JavascriptInterface public void tekrarDene() {
            runOnUiThread(() -> {
                String a = ayar.getString("adres", "");
                web.loadUrl(a.isEmpty() ? BASLANGIC : a);
            });
        }
        @JavascriptInterface public void sifirla() {
            runOnUiThread(() -> {
                if (!baslangicta()) return;
                ayar.edit().remove("adres").apply();
                // Clearing history stops Back from returning to pages of the forgotten server.
                web.clearHistory();
                web.loadUrl(BASLANGIC);
            });
        }
        /**
         * Returns a constant and touches no view, so it stays on the bridge thread.
         */
        @JavascriptInterface public String surum() { return BuildConfig.VERSION_NAME; }
    }
}
