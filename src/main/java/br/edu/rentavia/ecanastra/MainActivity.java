/*
 * Runs the game as a WebView that serves bundled pages from the app's assets and connects them to
 * a two-player Bluetooth transport. The page calls native code through the Bridge object exposed
 * as "Android", and native code sends events back through emit, which reaches window.NativePeer
 * only after the peer page has called ready. Each Bluetooth flow (host, choosePeer, reconnect)
 * goes through permissions, which obtains runtime permissions and an enabled adapter and then runs
 * the queued action; results come back through onRequestPermissionsResult and onActivityResult,
 * keyed by the request codes. The link's status, connected and message callbacks turn transport
 * changes and peer messages into page events. The last peer address for each role is kept in
 * shared preferences so that a match can be resumed.
 */
package br.edu.rentavia.ecanastra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements BluetoothLink.Listener {
  /**
   * Virtual origin that is never fetched from the network, because shouldInterceptRequest answers
   * every request itself.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  private static final String BASE = ORIGIN + "game/";
  /**
   * Request codes that let onRequestPermissionsResult and onActivityResult tell apart which
   * request is returning.
   */
  private static final int PERMISSION = 11;
  private static final int ENABLE = 12;
  private static final int SAVE = 13;
  private static final int DISCOVERABLE = 14;
  private static final int SETTINGS_BT = 15;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private BluetoothAdapter bluetooth;
  private BluetoothLink link;
  private WebView web;
  /**
   * Action waiting on a permission or Bluetooth-enable prompt. It is re-submitted to permissions
   * once the prompt succeeds, so every check runs again before it executes.
   */
  private Runnable pendingPermission;
  private String pendingText;
  /**
   * Which screen is loaded: "home", "solo" or "peer". Many callbacks act only while this is
   * "peer".
   */
  private String page = "home";
  private String role = "host";
  private String peerAddress;
  private boolean timed = false;
  private boolean resume = false;
  /**
   * Becomes true only when the loaded page calls Bridge.ready, and is reset by every load, so emit
   * drops events sent before the page can take them.
   */
  private boolean ready = false;
  private boolean foreground = false;
  private boolean receiverRegistered = false;
  /**
   * Set while a system screen such as the discoverable prompt or Bluetooth settings covers the
   * activity, so that onStop does not close the link.
   */
  private boolean externalActivity = false;
  /**
   * Counts automatic reconnects after a "paused" status. It is reset by connected, by Bridge.peer
   * and by a manual reconnect.
   */
  private int retries = 0;
  private AlertDialog deviceDialog;
  private ArrayAdapter<String> deviceRows;
  /**
   * Keyed by address, so a device reported twice keeps its first position. Insertion order matches
   * the row order of deviceRows, which lets the dialog's click position index into values().
   */
  private final LinkedHashMap<String, BluetoothDevice> devices = new LinkedHashMap<>();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
          // Updates the list live while the chooser dialog is open. refreshDevices does nothing
          // until choosePeer has created deviceRows.
          devices.put(device.getAddress(), device);
          refreshDevices();
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())
          && deviceDialog != null && deviceDialog.isShowing()) {
        status("searching", "Busca concluída. Escolha o celular do colega. Se não aparecer, pareie pelos ajustes Bluetooth e tente novamente.");
      }
    }
  };

  @Override @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("ecanastra", MODE_PRIVATE);
    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    bluetooth = manager == null ? null : manager.getAdapter();
    if (bluetooth != null) link = new BluetoothLink(bluetooth, this);

    web = new WebView(this);
    web.setBackgroundColor(0xfff4f5ed);
    web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    web.addJavascriptInterface(new Bridge(), "Android");
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      // Serves only bundled assets under /game/; every other request gets an empty 404.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Only the virtual https origin is served. Any other scheme or host gets the empty 404, so
        // the WebView loads nothing from outside.
        if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())) return blocked();
        String path = url.getPath();
        // Rejecting ".." and requiring the /game/ prefix keeps asset lookups inside the game
        // folder.
        if (path == null || path.contains("..") || !path.startsWith("/game/")) return blocked();
        try {
          String mime = mimeType(path);
          // Only text-like types get a charset. For example, /game/home.html opens asset
          // "game/home.html" as text/html in UTF-8, while a .png is sent with a null encoding.
          String encoding = mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") ? "UTF-8" : null;
          return new WebResourceResponse(mime, encoding, getAssets().open(path.substring(1)));
        } catch (IOException error) {
          return blocked();
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Same-origin navigation stays in the WebView, except PDFs, which go to the native viewer
        // by file name.
        if ("appassets.androidplatform.net".equals(url.getHost()) && "https".equals(url.getScheme())) {
          if (url.getPath() != null && url.getPath().endsWith(".pdf")) {
            openMaterial(url.getLastPathSegment());
            return true;
          }
          return false;
        }
        if ("https".equals(url.getScheme()) || "http".equals(url.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
          catch (ActivityNotFoundException error) { notice("Não foi encontrado um navegador para abrir o link."); }
        }
        // Returning true for every non-origin URL means the WebView itself never navigates away,
        // even for schemes it does not hand to a browser.
        return true;
      }

      // The solo page links PDFs directly; route those clicks to the native viewer instead.
      @Override public void onPageFinished(WebView view, String finishedUrl) {
        // The final true registers the listener in the capture phase, so it can cancel the link's
        // default navigation before that navigation happens.
        if ("solo".equals(page)) web.evaluateJavascript("window.addEventListener('click',function(e){var a=e.target.closest('a');if(a&&a.getAttribute('href')&&a.getAttribute('href').endsWith('.pdf')){e.preventDefault();Android.openMaterial(a.getAttribute('href').split('/').pop());}},true);", null);
      }
    });
    setContentView(web);
    // Pads the WebView by the system bar insets and consumes them, so page content is not drawn
    // under the bars.
    web.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    load("home");
  }

  /**
   * Gives blocked and missing assets a real 404 status rather than null, which would let the
   * WebView try the network.
   */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.<String, String>emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Chosen by file extension only. Anything unknown is sent as a generic binary stream.
   */
  private static String mimeType(String path) {
    if (path.endsWith(".js")) return "application/javascript";
    if (path.endsWith(".json")) return "application/json";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".html")) return "text/html";
    if (path.endsWith(".webp")) return "image/webp";
    if (path.endsWith(".png")) return "image/png";
    if (path.endsWith(".pdf")) return "application/pdf";
    return "application/octet-stream";
  }

  private void load(String target) {
    ready = false; page = target;
    // Any target other than "home" or "solo" loads peer.html.
    String file = "home".equals(target) ? "home.html" : "solo".equals(target) ? "index.html" : "peer.html";
    web.loadUrl(BASE + file);
  }

  private void notice(final String text) { runOnUiThread(() -> Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show()); }

  public final class Bridge {
    /**
     * Bridge methods run on a WebView thread rather than the main thread, so anything that touches
     * views, the link or these fields is posted with runOnUiThread.
     */
    @JavascriptInterface public void solo() {
      runOnUiThread(() -> { if (link != null) link.close(); load("solo"); });
    }
    @JavascriptInterface public void peer(final String selected, final boolean selectedTimed, final boolean selectedResume) {
      // Unknown role strings are ignored, so role is only ever "host" or "client".
      if (!"host".equals(selected) && !"client".equals(selected)) return;
      runOnUiThread(() -> {
        if (link != null) link.close();
        role = selected; resume = selectedResume; timed = selectedTimed;
        // When resuming, the stored address for this role is used. A fresh match clears it, so a
        // later reconnect cannot reach the old peer.
        peerAddress = selectedResume ? prefs.getString("peer-" + role, null) : null;
        retries = 0;
        if (!selectedResume) prefs.edit().remove("peer-" + role).apply();
        load("peer");
      });
    }
    @JavascriptInterface public String config() {
      // Read synchronously by the page to learn the mode chosen on the home screen. If building
      // the JSON fails, it returns an empty object.
      try { JSONObject object = new JSONObject(); object.put("role", role); object.put("timed", timed); object.put("resume", resume); return object.toString(); }
      catch (JSONException ignored) { return "{}"; }
    }
    @JavascriptInterface public void ready() {
      runOnUiThread(() -> {
        ready = true;
        // Chooses the start-up path: resuming reconnects to the remembered peer, the host waits
        // for a connection, and the client opens the device chooser.
        if (resume) reconnect();
        else if ("host".equals(role)) host();
        else choosePeer();
      });
    }
    @JavascriptInterface public void send(String body) {
      // Bodies over FrameCodec.MAX_BYTES chars, or ones that do not parse as JSON, are dropped
      // silently. There is no error back to the page.
      if (link == null || body.length() > FrameCodec.MAX_BYTES) return;
      try { new JSONObject(body); link.send(body); } catch (JSONException ignored) {}
    }
    /**
     * Resets retries, so a manual reconnect gets its own three automatic attempts after a later
     * pause.
     */
    @JavascriptInterface public void reconnect() { runOnUiThread(() -> { retries = 0; MainActivity.this.reconnect(); }); }
    @JavascriptInterface public void home() { runOnUiThread(MainActivity.this::home); }
    @JavascriptInterface public void saveText(String suggested, String body) {
      // Text over one million characters is ignored. Shorter text is kept in pendingText until the
      // document picker returns through the SAVE request code.
      if (body.length() > 1_000_000) return;
      runOnUiThread(() -> { pendingText = body; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "ECanastra-resumo.txt"); startActivityForResult(intent, SAVE); });
    }
    @JavascriptInterface public void openMaterial(String file) { runOnUiThread(() -> MainActivity.this.openMaterial(file)); }
  }

  private void emit(String json) {
    // JSONObject.quote turns the payload into a JavaScript string literal that the page parses
    // back into an object. The window.NativePeer guard keeps this harmless if the page has not
    // defined the handler.
    runOnUiThread(() -> { if (ready && "peer".equals(page)) web.evaluateJavascript("window.NativePeer&&window.NativePeer(JSON.parse(" + JSONObject.quote(json) + "));", null); });
  }

  /**
   * Wraps every transport state as a "transport" event with a timestamp for the page.
   */
  @Override public void status(String state, String detail) {
    try { JSONObject object = new JSONObject(); object.put("type", "transport"); object.put("status", state); object.put("detail", detail); object.put("time", System.currentTimeMillis()); emit(object.toString()); }
    catch (JSONException ignored) {}
    // A "paused" state schedules a reconnect after 2.5 seconds while retries++ < 3, so retries 0,
    // 1 and 2 pass and at most three attempts are queued. Each attempt checks foreground and page
    // again before running.
    if ("paused".equals(state)) runOnUiThread(() -> { if (foreground && "peer".equals(page) && retries++ < 3) handler.postDelayed(() -> { if (foreground && "peer".equals(page)) reconnect(); }, 2500); });
  }

  @Override public void connected(String address, String name) {
    // Remembers the address both in memory and for the link, so a later reconnect reaches the same
    // device.
    peerAddress = address; link.bind(address);
    prefs.edit().putString("peer-" + role, address).putString("role", role).apply();
    retries = 0; status("connected", "Conectado a " + (name == null ? "colega" : name) + ". Sincronizando a partida…");
  }

  @Override public void message(String body) {
    // Peer messages whose type is "transport" are dropped, so transport events on the page come
    // only from this side's status. Bodies that are not valid JSON are ignored.
    try { JSONObject object = new JSONObject(body); if (!"transport".equals(object.optString("type"))) emit(object.toString()); }
    catch (JSONException invalid) {}
  }

  private void permissions(Runnable then) {
    if (bluetooth == null) { status("unavailable", "Este aparelho não oferece Bluetooth. O modo contra o computador continua disponível."); return; }
    ArrayList<String> desired = new ArrayList<>();
    String[] needed;
    // API 31 and above use the split Bluetooth permissions. Older versions need fine location for
    // device discovery.
    if (Build.VERSION.SDK_INT >= 31) needed = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
    else needed = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    for (String permission : needed) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) desired.add(permission);
    // Permissions come first and the enable prompt second. Each success re-enters this method, so
    // the action runs only after both checks pass.
    if (!desired.isEmpty()) { pendingPermission = then; requestPermissions(desired.toArray(new String[0]), PERMISSION); return; }
    if (!bluetooth.isEnabled()) { pendingPermission = then; startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE); return; }
    then.run();
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == PERMISSION) {
      // A result array with no entries means the request was interrupted, and it is treated as a
      // denial.
      boolean granted = results.length > 0;
      for (int value : results) granted &= value == PackageManager.PERMISSION_GRANTED;
      if (granted && pendingPermission != null) { Runnable then = pendingPermission; pendingPermission = null; permissions(then); }
      else status("permission", "Permita o acesso solicitado para jogar por Bluetooth. Você pode jogar contra o computador sem essa permissão.");
    }
  }

  private void host() {
    permissions(() -> {
      bluetooth.cancelDiscovery();
      // On resume the host binds to the saved peer address; otherwise it binds to null.
      link.bind(resume ? prefs.getString("peer-" + role, null) : null);
      link.host();
      Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
      // Asks to stay discoverable for 120 seconds so the client's scan can find this phone.
      discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
      externalActivity = true;
      startActivityForResult(discoverable, DISCOVERABLE);
    });
  }

  private void refreshDevices() {
    if (deviceRows == null) return;
    deviceRows.clear();
    for (BluetoothDevice device : devices.values())
      deviceRows.add((device.getName() == null ? "Dispositivo Bluetooth" : device.getName()) + "\n" + device.getAddress() + (device.getBondState() == BluetoothDevice.BOND_BONDED ? " · pareado" : ""));
    deviceRows.notifyDataSetChanged();
  }

  private void choosePeer() {
    permissions(() -> {
      devices.clear();
      // Paired devices are listed first, so they can be chosen even if discovery finds nothing.
      for (BluetoothDevice paired : bluetooth.getBondedDevices()) devices.put(paired.getAddress(), paired);
      deviceRows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
      refreshDevices();
      deviceDialog = new AlertDialog.Builder(this)
          .setTitle("Escolha o celular do colega")
          .setAdapter(deviceRows, (dialog, position) -> {
            // Discovery is cancelled before connecting, and the chosen address is saved for this
            // role so a later resume can use it.
            bluetooth.cancelDiscovery();
            BluetoothDevice device = new ArrayList<>(devices.values()).get(position);
            peerAddress = device.getAddress();
            prefs.edit().putString("peer-" + role, peerAddress).apply();
            link.connect(device);
          })
          .setNegativeButton("Cancelar", (dialog, option) -> { bluetooth.cancelDiscovery(); status("cancelled", "Busca cancelada. Toque em Reconectar para tentar novamente."); })
          .setNeutralButton("Ajustes Bluetooth", (dialog, option) -> { bluetooth.cancelDiscovery(); externalActivity = true; startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), SETTINGS_BT); })
          .create();
      deviceDialog.show();
      // The receiver is registered once for the activity's life and unregistered in onDestroy.
      if (!receiverRegistered) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(receiver, filter);
        receiverRegistered = true;
      }
      status("searching", "Procurando celulares. O colega deve estar com a sala aberta.");
      // If discovery cannot start, only the paired devices already listed are offered.
      if (!bluetooth.startDiscovery()) status("searching", "Escolha um aparelho pareado. Se necessário, pareie os celulares nos ajustes Bluetooth.");
    });
  }

  private void reconnect() {
    permissions(() -> {
      if ("host".equals(role)) {
        // Uses the address in memory first and falls back to the stored one for this role.
        link.bind(peerAddress != null ? peerAddress : prefs.getString("peer-" + role, null));
        link.host();
      } else {
        String address = peerAddress != null ? peerAddress : prefs.getString("peer-" + role, null);
        // A client with no known peer falls back to the chooser instead of failing.
        if (address == null) choosePeer();
        else link.connect(bluetooth.getRemoteDevice(address));
      }
    });
  }

  private void home() {
    // Lets the page run pausePeer before the link closes and the page is replaced. The close and
    // load happen in the evaluateJavascript callback, so they run only after the script returns.
    if ("peer".equals(page) && ready)
      web.evaluateJavascript("window.pausePeer&&window.pausePeer();", value -> { if (link != null) link.close(); load("home"); });
    else { if (link != null) link.close(); load("home"); }
  }

  // Copies the bundled manual to the cache so the material provider can hand it to a PDF viewer.
  private void openMaterial(String file) {
    // Only these two file names are accepted, so page input cannot choose an arbitrary asset or
    // cache path.
    if (!"manual-jogadores.pdf".equals(file) && !"manual-professor.pdf".equals(file)) return;
    try {
      // The asset is copied again on every open, overwriting any earlier copy in the cache.
      try (InputStream input = getAssets().open("game/assets/" + file); OutputStream output = new FileOutputStream(new File(getCacheDir(), file))) {
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      }
      Uri uri = Uri.parse("content://br.edu.rentavia.ecanastra.material/" + file);
      // The read grant lets the chosen viewer read the content URI without any permission of its
      // own.
      Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(intent, "Abrir material"));
    } catch (IOException | ActivityNotFoundException error) { notice("Instale um leitor de PDF para abrir o material."); }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == DISCOVERABLE || code == SETTINGS_BT) {
      // Returning from the discoverable prompt or Bluetooth settings clears externalActivity, so a
      // later onStop pauses the link again.
      externalActivity = false;
      if (code == SETTINGS_BT && "peer".equals(page)) status("cancelled", "Volte a buscar ou toque em Reconectar após parear os aparelhos.");
    } else if (code == ENABLE) {
      // Once Bluetooth is on, the queued action goes back through permissions rather than running
      // directly.
      if (result == Activity.RESULT_OK && pendingPermission != null) { Runnable then = pendingPermission; pendingPermission = null; permissions(then); }
      else status("permission", "Ative o Bluetooth para conectar os jogadores.");
    } else if (code == SAVE) {
      if (result == Activity.RESULT_OK && data != null && data.getData() != null && pendingText != null)
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) { if (output != null) output.write(pendingText.getBytes(StandardCharsets.UTF_8)); notice("Resumo salvo."); }
        catch (IOException error) { notice("Não foi possível salvar o resumo."); }
      // Cleared on every SAVE result, whether the save succeeded, failed or was cancelled, so old
      // text is never written later.
      pendingText = null;
    }
  }

  @Override protected void onStart() { super.onStart(); foreground = true; }
  @Override protected void onStop() {
    // foreground is cleared first and pending retries are removed, so the "paused" status below
    // cannot schedule another reconnect.
    foreground = false; handler.removeCallbacksAndMessages(null);
    // Closes the peer link when the app goes to the background, unless a system screen opened by
    // this activity is what covered it.
    if ("peer".equals(page) && link != null && !externalActivity) { status("paused", "Aplicativo em segundo plano. Volte e toque em Reconectar."); link.close(); }
    super.onStop();
  }
  @Override public void onBackPressed() {
    // On the home page, back keeps its default behaviour. Elsewhere it asks for confirmation
    // before going through home().
    if ("home".equals(page)) { super.onBackPressed(); return; }
    new AlertDialog.Builder(this)
        .setTitle("Voltar ao início?")
        .setMessage("Seu progresso será preservado. A partida Bluetooth ficará pausada.")
        .setPositiveButton("Voltar ao início", (dialog, option) -> home())
        .setNegativeButton("Continuar jogando", null)
        .show();
  }

  @Override protected void onDestroy() {
    if (receiverRegistered) unregisterReceiver(receiver);
    if (link != null) link.destroy();
    // Removing the interface before destroying the WebView means no late page script can reach
    // Bridge.
    if (web != null) { web.removeJavascriptInterface("Android"); web.destroy(); }
    super.onDestroy();
  }
}
