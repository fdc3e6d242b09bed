/*
 * Drives MainActivity under Robolectric by calling the "Android" JavaScript bridge as the page
 * would. The tests then inspect the URLs the WebView loaded, the intents it started and the
 * scripts it evaluated. Bluetooth tests grant permissions, enable the shadow adapter and let
 * BluetoothLink run on its own threads, exchanging FrameCodec frames over shadow socket streams.
 * Because its results are posted to the main looper, await idles that looper until the expected
 * window.NativePeer call appears.
 */
package br.edu.rentavia.ecanastra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge bridge;

  @Before public void start() {
    // setup() runs the activity through create, start and resume, so the page is already loading.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The WebView must be the first child of the content frame; wrapping it in another layout
    // breaks this cast.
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
    // The home page calls the bridge as Android.solo(), so this proves the bundled asset was
    // served.
    assertTrue(new String(home.getData().readAllBytes(), "UTF-8").contains("Android.solo()"));
    // These URLs have another host, plain http, another folder, and a dot segment. Each must get a
    // 404 response rather than null, since null would let the WebView fetch the URL itself.
    for (String url : new String[]{"https://example.com/game/home.html", "http://appassets.androidplatform.net/game/home.html",
        "https://appassets.androidplatform.net/other/home.html", "https://appassets.androidplatform.net/game/../game/home.html"})
      assertEquals(url, 404, client.shouldInterceptRequest(web, request(url)).getStatusCode());
  }

  @Test public void routesLinks() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Returning true keeps the WebView from navigating. A bundled PDF goes to a chooser, and any
    // other link goes to a browser.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/game/assets/manual-professor.pdf")));
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/regras")));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.com/regras", browser.getDataString());
  }

  @Test public void opensManualThroughProvider() throws Exception {
    bridge.openMaterial("manual-jogadores.pdf");
    // The chooser carries the actual viewer intent in EXTRA_INTENT.
    Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    Uri uri = view.getData();
    // The path's last segment is the cache file name that MaterialProvider opens.
    assertEquals("content://br.edu.rentavia.ecanastra.material/manual-jogadores.pdf", uri.toString());
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      // Reading through the resolver proves openMaterial copied the asset into the cache.
      assertTrue(new String(input.readAllBytes(), "US-ASCII").contains("(Manual dos jogadores)"));
    }
    // A name that climbs out of the folder must start no activity at all.
    bridge.openMaterial("../shared_prefs/ecanastra.xml");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void playsAgainstComputerAndSavesSummary() throws Exception {
    bridge.solo();
    assertEquals("https://appassets.androidplatform.net/game/index.html", shadowOf(web).getLastLoadedUrl());
    Uri document = Uri.parse("content://documents/resumo.txt");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Any openOutputStream on this URI now writes into the buffer.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    bridge.saveText("ECanastra-resumo.txt", "Você: 120 pontos");
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    // A cancelled result, even one carrying a URI, must write nothing.
    shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, new Intent().setData(document));
    assertEquals(0, written.size());
    // The cancel consumed the pending request, so saving again starts an equal create-document
    // intent.
    bridge.saveText("ECanastra-resumo.txt", "Você: 120 pontos");
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
    // The accented text shows the file is written as UTF-8.
    assertEquals("Você: 120 pontos", written.toString("UTF-8"));
  }

  // Bluetooth: BluetoothLink runs for real on Robolectric's sockets.
  @Test public void hostsAndPlaysMatch() throws Exception {
    allowBluetooth();
    bridge.peer("host", false, false);
    assertEquals("https://appassets.androidplatform.net/game/peer.html", shadowOf(web).getLastLoadedUrl());
    bridge.ready();
    // As host, ready() asks for discoverability and starts listening on a background thread.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    Object link = field(activity, "link");
    // The link thread opens the server socket asynchronously; this polls up to 400 × 10 ms, about
    // four seconds.
    for (int i = 0; i < 400 && field(link, "server") == null; i++) Thread.sleep(10);
    // deviceConnected makes the pending accept return a socket from this address.
    BluetoothSocket socket = shadowOf((BluetoothServerSocket) field(link, "server")).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
    // Statuses reach the page as JSON inside a JavaScript string, so each quote appears escaped.
    await("\\\"status\\\":\\\"connected\\\"");
    // The feeder supplies what the app reads, and the sink holds what the app writes.
    OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    FrameCodec.write(feeder, "{\"type\":\"state\",\"game\":{\"moves\":3}}");
    await("\\\"moves\\\":3");
    // A transport ping is answered with a pong directly, without the page.
    FrameCodec.write(feeder, "{\"_transport\":\"ping\"}");
    assertEquals("{\"_transport\":\"pong\"}", frame(sink));
    bridge.send("{\"type\":\"state\",\"game\":{\"moves\":4}}");
    assertEquals("{\"type\":\"state\",\"game\":{\"moves\":4}}", frame(sink));
    // The last page call still shows moves 3, so send does not echo back to the page.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"moves\\\":3"));
    // Closing the feeder ends the app's reads, which it reports as paused.
    feeder.close();
    await("\\\"status\\\":\\\"paused\\\"");
    bridge.home();
    // home first asks the page to pause and navigates only once the script's callback runs.
    assertEquals("window.pausePeer&&window.pausePeer();", shadowOf(web).getLastEvaluatedJavascript());
    // Invoking the callback with null stands in for the page finishing pausePeer.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertEquals("https://appassets.androidplatform.net/game/home.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void joinsChosenPeerAndResumes() throws Exception {
    BluetoothAdapter adapter = allowBluetooth();
    BluetoothDevice peer = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
    shadowOf(peer).setName("Ana");
    // Bonded devices fill the chooser list, each as name and address on two lines.
    shadowOf(adapter).setBondedDevices(Set.of(peer));
    offerSocket(peer);
    bridge.peer("client", false, false);
    bridge.ready();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Ana\nAA:BB:CC:DD:EE:FF", dialog.getListView().getAdapter().getItem(0));
    shadowOf(dialog).clickOnItem(0);
    await("Conectado a Ana");
    // The chosen address is remembered under "peer-client" in the "ecanastra" preferences.
    assertEquals("AA:BB:CC:DD:EE:FF", activity.getSharedPreferences("ecanastra", 0).getString("peer-client", null));
    bridge.home();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    // The first connection used up the socket, so a fresh one is offered for the reconnect.
    offerSocket(peer);
    bridge.peer("client", false, true);
    bridge.ready();
    await("Conectado a Ana");
    // With the third argument true, the client reconnects without showing a new chooser.
    assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void deniedPermissionTellsPage() throws Exception {
    bridge.peer("host", false, false);
    // No permissions are granted in this test, so ready() must request them.
    bridge.ready();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
    // Only the first permission is denied (0 is PERMISSION_GRANTED), and the page must still hear
    // "permission".
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
    await("\\\"status\\\":\\\"permission\\\"");
  }

  private BluetoothAdapter allowBluetooth() {
    // These three grants let ready() skip the permission request.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  // Robolectric's devices share one socket that knows no remote device: a fresh one, from this device.
  private static void offerSocket(BluetoothDevice device) throws Exception {
    // reset drops the shared socket so the next createRfcommSocketToServiceRecord builds a new
    // one.
    ShadowBluetoothDevice.reset();
    Field remote = BluetoothSocket.class.getDeclaredField("mDevice");
    remote.setAccessible(true);
    // Setting mDevice makes the socket report this device as its remote end, which the "Conectado
    // a Ana" status needs.
    remote.set(device.createRfcommSocketToServiceRecord(BluetoothLink.SERVICE), device);
  }

  // Waits for a status or message, posted from BluetoothLink's threads, to reach the page.
  private void await(String part) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      // Idling runs the tasks the link threads posted, including their evaluateJavascript calls.
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(web).getLastEvaluatedJavascript();
      // Only NativePeer calls count, so scripts such as pausePeer never satisfy a wait.
      if (script != null && script.startsWith("window.NativePeer") && script.contains(part)) return;
      Thread.sleep(10);
    }
    throw new AssertionError(part + " never reached the page: " + shadowOf(web).getLastEvaluatedJavascript());
  }

  // The next frame the app wrote, past the keep-alive pings that its clock may send meanwhile.
  private static String frame(InputStream sink) throws Exception {
    String body;
    // The do-while discards pings until a real frame arrives.
    do body = FrameCodec.read(sink); while (body.equals("{\"_transport\":\"ping\"}"));
    return body;
  }

  private static Object field(Object owner, String name) throws Exception {
    // The reflection ties these tests to the private field names "link" and "server".
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /**
   * The stub is a main-frame GET with a gesture and no headers, so only the URL varies between
   * requests.
   */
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
