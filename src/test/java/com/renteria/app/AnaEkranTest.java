/*
 * Robolectric tests for the AnaEkran activity, which hosts a single WebView that shows either a
 * bundled start page or a saved server address. Each test builds the activity, finds the WebView,
 * and drives it two ways: through the "NovaApp" JavaScript bridge, called by reflection, and
 * through the WebView's registered clients and listeners. Checks are made on the loaded URL, on
 * the "adres" entry in the "nova" preferences, and on the intents the activity starts. The
 * preferences outlive a rebuilt activity within a test, so later steps see what earlier steps
 * stored.
 */
package com.renteria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnaEkranTest {

    /**
     * The tests expect error states to come back as this page with "?hata=1" (load failure) or
     * "?hata=2" (empty input) appended.
     */
    private static final String BASLANGIC = "file:///android_asset/baslangic.html";

    /**
     * commit() writes synchronously, so a value stored here is already in place when the
     * activity's onCreate reads it.
     */
    private final SharedPreferences ayar = RuntimeEnvironment.getApplication().getSharedPreferences("nova", 0);
    private ActivityController<AnaEkran> denetci;
    private AnaEkran ekran;
    private WebView web;

    /**
     * A null argument leaves the preferences as they are, so a second call in the same test keeps
     * whatever the first run stored.
     */
    private void baslat(String kayitli) {
        if (kayitli != null) ayar.edit().putString("adres", kayitli).commit();
        denetci = Robolectric.buildActivity(AnaEkran.class).setup();
        bagla();
    }

    /**
     * The WebView must be the first child of the content root. This has to run again after
     * recreate(), because the old references point at the destroyed activity.
     */
    private void bagla() {
        ekran = denetci.get();
        web = (WebView) ((ViewGroup) ekran.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Köprü yöntemini JavaScript'in çağırdığı gibi adıyla çağırır. */
    private Object kopru(String ad, Object... arg) throws Exception {
        Object k = shadowOf(web).getJavascriptInterface("NovaApp");
        // Methods are matched by name only, so the first public method with that name is used
        // whatever its parameters. An unknown name fails the test with that name as the message.
        // setAccessible lets invoke work even when the bridge's class is not public.
        for (Method m : k.getClass().getMethods()) {
            if (m.getName().equals(ad)) {
                m.setAccessible(true);
                return m.invoke(k, arg);
            }
        }
        throw new AssertionError(ad);
    }

    /**
     * A dynamic proxy answers getUrl with the parsed address and every other call, such as
     * isForMainFrame, with anaCerceve. Only boolean-returning methods besides getUrl may therefore
     * be called on it.
     */
    private static WebResourceRequest istek(String adres, boolean anaCerceve) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(adres) : anaCerceve);
    }

    /**
     * Takes the next started intent off the queue. It throws if no activity was started.
     */
    private String disariAcilan() {
        Intent i = shadowOf(ekran).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test public void baslangicSayfasiVeyaKayitliSunucuAcilir() throws Exception {
        baslat(null);
        assertEquals(BASLANGIC, web.getUrl());
        // The app marker is appended to the default user agent rather than replacing it.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" RenteRiaApp/1"));
        try (InputStream s = ekran.getAssets().open("baslangic.html")) {
            String sayfa = new String(s.readAllBytes(), "UTF-8");
            // The start page must call each bridge method, or its buttons would reach nothing.
            for (String y : new String[] {"qrOku()", "adresGir(", "tekrarDene()", "sifirla()", "surum()"})
                assertTrue(y, sayfa.contains("NovaApp." + y));
        }
        baslat("http://pc:8766/m/");
        assertEquals("http://pc:8766/m/", web.getUrl());
    }

    @Test public void yazilanAdresSunucuSayfasiOlur() throws Exception {
        baslat(null);
        kopru("adresGir", "");
        // Empty input returns to the start page with error 2 instead of loading anything.
        assertEquals(BASLANGIC + "?hata=2", web.getUrl());
        kopru("adresGir", "https://pc#baska");
        // A scheme that is given is kept, and the missing port 8766 and path /m/ are filled in.
        // Here the "#baska" fragment is not carried over.
        assertEquals("https://pc:8766/m/", web.getUrl());
        kopru("adresGir", "diger:1");                       // sunucu sayfasındayken yok sayılır
        assertEquals("https://pc:8766/m/", web.getUrl());
        // Go back to the start page so that the bridge accepts an address again.
        web.loadUrl(BASLANGIC);
        kopru("adresGir", "pc:9000#e=x");
        // With no scheme, http is used and the given port is kept. The "#e=x" fragment reaches the
        // loaded URL, but the stored address carries no fragment.
        assertEquals("http://pc:9000/m/#e=x", web.getUrl());
        assertEquals("http://pc:9000/m/", ayar.getString("adres", ""));
    }

    @Test public void qrOkutulanAdresKullanilir() throws Exception {
        baslat(null);
        kopru("qrOku");
        Intent tara = shadowOf(ekran).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", tara.getComponent().getClassName());
        assertEquals("QR_CODE", tara.getStringExtra("SCAN_FORMATS"));
        // A cancelled scan leaves the start page in place.
        shadowOf(ekran).receiveResult(tara, Activity.RESULT_CANCELED, null);
        assertEquals(BASLANGIC, web.getUrl());
        shadowOf(ekran).receiveResult(tara, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " pc:9000#e=x\n"));
        assertEquals("http://pc:9000/m/#e=x", web.getUrl());
    }

    @Test public void tekrarDeneKayitliSunucuyuYaDaBaslangiciAcar() throws Exception {
        baslat(null);
        web.loadUrl("http://pc:1/");
        kopru("tekrarDene");
        // With no saved address, retrying falls back to the start page.
        assertEquals(BASLANGIC, web.getUrl());
        ayar.edit().putString("adres", "http://pc:8766/m/").commit();
        kopru("tekrarDene");
        assertEquals("http://pc:8766/m/", web.getUrl());
    }

    @Test public void sifirlaYalnizBaslangictaSunucuyuUnutturur() throws Exception {
        baslat("http://pc:8766/m/");
        // On a server page the reset is ignored and the saved address stays.
        kopru("sifirla");
        assertEquals("http://pc:8766/m/", ayar.getString("adres", ""));
        web.loadUrl(BASLANGIC + "?hata=1");
        kopru("sifirla");
        assertFalse(ayar.contains("adres"));
        assertEquals(BASLANGIC, web.getUrl());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test public void surumBuildConfigtenGelir() throws Exception {
        baslat(null);
        assertEquals(BuildConfig.VERSION_NAME, kopru("surum"));
    }

    @Test public void yalnizKayitliSunucununBaglantilariIcerdeKalir() {
        baslat("http://pc:8766/m/");
        WebViewClient istemci = shadowOf(web).getWebViewClient();
        // Links on the saved server stay in the WebView, and so does the start page with an error
        // query.
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek("http://pc:8766/m/liste", true)));
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek(BASLANGIC + "?hata=1", true)));
        assertNull(shadowOf(ekran).getNextStartedActivity());
        // A different port counts as another server, so the link is handed to an external
        // ACTION_VIEW intent.
        assertTrue(istemci.shouldOverrideUrlLoading(web, istek("http://pc:9000/m/", true)));
        assertEquals("http://pc:9000/m/", disariAcilan());
    }

    @Test public void sunucuSayfasiYuklenemeyinceBaslangicaHataIleDoner() {
        baslat("http://pc:8766/m/");
        WebViewClient istemci = shadowOf(web).getWebViewClient();
        // Errors on sub-resources (not the main frame) are ignored.
        istemci.onReceivedError(web, istek("http://pc:8766/m/resim.png", false), null);
        assertEquals("http://pc:8766/m/", web.getUrl());
        istemci.onReceivedError(web, istek("http://pc:8766/m/", true), null);
        assertEquals(BASLANGIC + "?hata=1", web.getUrl());
        web.loadUrl(BASLANGIC);
        // An error on the start page itself does not redirect again, which prevents a reload loop.
        istemci.onReceivedError(web, istek(BASLANGIC, true), null);
        assertEquals(BASLANGIC, web.getUrl());
    }

    @Test public void yeniPencereTarayicidaAcilir() {
        baslat("http://pc:8766/m/");
        WebView.WebViewTransport tasiyici = web.new WebViewTransport();
        Message mesaj = Message.obtain(new Handler(Looper.getMainLooper()));
        mesaj.obj = tasiyici;
        // Returning true means the app supplies the new window through the transport. That
        // temporary WebView sends its first navigation to the browser instead of showing it.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, mesaj));
        WebView gecici = tasiyici.getWebView();
        assertTrue(shadowOf(gecici).getWebViewClient().shouldOverrideUrlLoading(gecici, istek("http://pc:8766/m/rapor", true)));
        assertEquals("http://pc:8766/m/rapor", disariAcilan());
    }

    @Test public void indirmeDisaridaAcilir() {
        baslat("http://pc:8766/m/");
        // Downloads are never fetched in-app; the URL goes to an ACTION_VIEW intent.
        shadowOf(web).getDownloadListener().onDownloadStart("http://pc:8766/m/dosya.pdf", "", "", "application/pdf", 1);
        assertEquals("http://pc:8766/m/dosya.pdf", disariAcilan());
    }

    @Test public void geriOncekiSayfayaSonraKapanisa() {
        baslat(null);
        // Back goes through WebView history while it can, and finishes the activity only once
        // there is none.
        shadowOf(web).setCanGoBack(true);
        ekran.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(ekran.isFinishing());
        shadowOf(web).setCanGoBack(false);
        ekran.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ekran.isFinishing());
    }

    @Test public void yenidenKurulumdaWebViewDurumuGeriGelir() {
        baslat("http://pc:8766/m/");
        shadowOf(web).pushEntryToHistory("http://pc:8766/m/liste");  // sunucu içinde gezinildi
        // The restored WebView state wins over the saved address, so the page visited last is
        // shown again.
        denetci.recreate();
        bagla();
        assertEquals("http://pc:8766/m/liste", web.getUrl());
    }
}
