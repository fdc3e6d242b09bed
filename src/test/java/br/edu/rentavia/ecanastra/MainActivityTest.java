package br.edu.rentavia.ecanastra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge bridge;

  @Before public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
  }

  @Test public void startsOnHomePage() {
    assertEquals("https://appassets.androidplatform.net/game/home.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void servesOnlyBundledGame() throws Exception {
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceResponse home = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/game/home.html"));
    assertEquals("text/html", home.getMimeType());
    assertEquals("UTF-8", home.getEncoding());
    assertTrue(new String(home.getData().readAllBytes(), "UTF-8").contains("Android.solo()"));
    for (String url : new String[]{"https://example.com/game/home.html", "http://appassets.androidplatform.net/game/home.html",
        "https://appassets.androidplatform.net/other/home.html", "https://appassets.androidplatform.net/game/../game/home.html"})
      assertEquals(url, 404, client.shouldInterceptRequest(web, request(url)).getStatusCode());
  }

  @Test public void routesLinks() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/game/assets/manual-professor.pdf")));
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/regras")));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.com/regras", browser.getDataString());
  }

  @Test public void opensManualThroughProvider() throws Exception {
    bridge.openMaterial("manual-jogadores.pdf");
    Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    Uri uri = view.getData();
    assertEquals("content://br.edu.rentavia.ecanastra.material/manual-jogadores.pdf", uri.toString());
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      assertTrue(new String(input.readAllBytes(), "US-ASCII").contains("(Manual dos jogadores)"));
    }
    bridge.openMaterial("../shared_prefs/ecanastra.xml");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void playsAgainstComputerAndSavesSummary() throws Exception {
    bridge.solo();
    assertEquals("https://appassets.androidplatform.net/game/index.html", shadowOf(web).getLastLoadedUrl());
    Uri document = Uri.parse("content://documents/resumo.txt");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    bridge.saveText("ECanastra-resumo.txt", "Você: 120 pontos");
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, new Intent().setData(document));
    assertEquals(0, written.size());
    bridge.saveText("ECanastra-resumo.txt", "Você: 120 pontos");
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
    assertEquals("Você: 120 pontos", written.toString("UTF-8"));
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
