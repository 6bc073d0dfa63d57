/*
 * Runs the phone side of a remote session with a desktop peer over pinned TLS. It answers local
 * RPC commands from the UI, opens and authenticates the socket, and then sends JSON commands as
 * framed messages. connect resolves a private address and checks the peer key during the TLS
 * handshake. It then runs one of three exchanges: QR pairing, code-confirmed pairing, or signature
 * authentication against a key already trusted. The socket, the epoch counter and the
 * authentication and pairing flags are shared across threads under lock, and each disconnect bumps
 * the epoch so that running connects notice they were cancelled.
 */
package app.remote2;

import common.CommandFrame;
import common.PairingPayload;
import identity.KeyPairHolder;
import handshake.PairingRequest;
import app.remote.FrameReader;
import app.remote.PairingQr;
import app.remote.RemoteProtocol;
import app.remote.SafeNames;
import d2.ProgressListener;
import rpc.RemoteRequest;
import rpc.RpcHandler;
import rpc.RpcServer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import uz.vidda.vidda_nova_remote.MainActivity;

public final class RemoteConnection implements RpcHandler {
  /**
   * Socket of the current connection. It is replaced under lock and set to null by disconnect, so
   * readers copy it into a local before use.
   */
  public volatile SSLSocket tlsSocket;
  /**
   * Incremented once per disconnect. connect and reconnect capture it under lock and abort with
   * "cancelled" if it has moved, which is how a later disconnect or connect invalidates work still
   * in progress.
   */
  public long connectionEpoch;
  public volatile boolean closed;
  /**
   * Client identity, created lazily on the first connect and reused by every later connection
   * through this object.
   */
  public KeyPairHolder identityKeys;
  public PublicKey peerKey;
  /**
   * Sequence number for the next JSON command. It is reset to 1 after each TLS handshake, and the
   * peer must echo it in the matching reply.
   */
  public long nextSequence;
  public boolean authenticated;
  /**
   * Set after a successful pair-mode proof. confirmPairing accepts a decision only while this is
   * true and before pairingDeadline, which is an elapsedRealtime value 120 s after the proof.
   */
  public boolean pairingAwaitingConfirm;
  public long pairingDeadline;
  public String host;
  public int port;
  public Uri contentUri;
  public Uri saveUri;
  /**
   * Holds the RPC result while a file picker or save dialog is open. While it is non-null, another
   * pickFile or saveFile request is answered with busy.
   */
  public ProgressListener pendingFileResult;
  public Network network;
  public boolean networkReady;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Single worker thread with a 16-slot queue. Forwarded commands run one at a time in arrival
   * order; when the worker is busy and 16 are already waiting, the next one is rejected.
   */
  public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
      1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16)
  );
  public final NetworkWatcher networkCallback;
  public final ConnectivityManager connectivityManager;
  public final MainActivity activity;
  /**
   * Guards tlsSocket, connectionEpoch, authenticated and pairingAwaitingConfirm across connect,
   * disconnect and confirmPairing.
   */
  public final Object lock = new Object();
  public final RpcServer rpcServer;
  public final SharedPreferences prefs;
  public final RemoteSession speechHandler;
  /**
   * Name of the last step reached. reconnect reads it to tell whether an EOF happened during the
   * authentication exchange.
   */
  public String stage = "idle";

  /**
   * Registers this object as the RPC handler, then tries to register a default-network callback.
   * If any step throws a RuntimeException, the callback field is left null instead of failing
   * construction.
   */
  public RemoteConnection(MainActivity activity, A.a_2 messenger) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("remote_trust_v1", Context.MODE_PRIVATE);
    speechHandler = new RemoteSession(activity);
    rpcServer = new RpcServer(messenger, "vidda.nova/remote", 1);
    rpcServer.setHandler(this);
    ConnectivityManager manager = null;
    NetworkWatcher callback;
    try {
      manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      callback = new NetworkWatcher(this);
      manager.registerDefaultNetworkCallback(callback);
    } catch (RuntimeException error) {
      callback = null;
    }
    connectivityManager = manager;
    networkCallback = callback;
  }

  /**
   * Lower-cases the host so that "PC.local" and "pc.local" share one key. It joins host and port
   * as "host:port", then UTF-8 encodes, SHA-256 hashes and hex encodes that string behind the
   * "endpoint:" prefix.
   */
  public static String endpointKey(int port, String host) {
    return "endpoint:" + RemoteProtocol.toHex(RemoteProtocol.sha256(
        (host.toLowerCase(Locale.ROOT) + ":" + port).getBytes(StandardCharsets.UTF_8)));
  }

  @Override
  public final void handleRequest(RemoteRequest request, ProgressListener result) {
    if (closed) {
      result.error("closed", "Пульт закрыт", null);
      return;
    }
    if ("recognizeText".equals(request.command)) {
      RemoteSession speech = speechHandler;
      if (speech.callback != null) {
        result.error("speech_busy", "Распознавание уже открыто", null);
        return;
      }
      speech.callback = result;
      // floorMod keeps the code in range even after the counter wraps negative, so codes fall in
      // 2000..31999. For example, a counter value of -1 gives 29999 + 2000 = 31999.
      speech.requestCode = Math.floorMod(RemoteSession.requestCounter.getAndIncrement(), 30000) + 2000;
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
          .putExtra(RecognizerIntent.EXTRA_PROMPT, "Текст для ввода на проекторе");
      try {
        speech.activity.startActivityForResult(intent, speech.requestCode);
        // The two-minute timeout is posted only after the activity starts, so a failed launch
        // leaves no pending task.
        speech.mainHandler.postDelayed(speech.timeoutTask, 120000L);
      } catch (ActivityNotFoundException | SecurityException error) {
        // Clearing the stored callback lets a later recognizeText try again instead of getting
        // speech_busy.
        speech.callback = null;
        result.error("speech_unavailable",
            "На телефоне нет доступного окна распознавания. Установите или включите службу голосового ввода на телефоне.",
            null);
      }
      return;
    }
    if ("getTheme".equals(request.command)) {
      result.success(activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE)
          .getString("theme", "system"));
      return;
    }
    if ("getShortcuts".equals(request.command)) {
      result.success(activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE)
          .getString("shortcuts", "[]"));
      return;
    }
    if ("setShortcuts".equals(request.command)) {
      String json = (String) request.argument("json");
      // Rejects null or anything over 20000 characters. The content is not parsed, so any string
      // within the limit is stored as given.
      if (json == null || json.length() > 20000) {
        result.error("shortcuts", "Слишком много кнопок", null);
        return;
      }
      activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE).edit()
          .putString("shortcuts", json).apply();
      result.success(null);
      return;
    }
    if ("openSupport".equals(request.command)) {
      // Replies true when a browsable view activity starts and false when none can handle the
      // link; this command never replies with an error.
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/remote?donate=open"))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        result.success(true);
      } catch (ActivityNotFoundException | SecurityException error) {
        // Нет подходящего обработчика ссылки.
        result.success(false);
      }
      return;
    }
    if ("getTouchpadSettings".equals(request.command)) {
      SharedPreferences preferences = activity.getSharedPreferences("remote_touchpad", Context.MODE_PRIVATE);
      HashMap<String, Object> value = new HashMap<>();
      // Speed is stored as a float but returned as a double. Each flag defaults to false when it
      // has never been saved.
      value.put("speed", (double) preferences.getFloat("speed", 1f));
      for (String key : Arrays.asList("reverse", "strip", "lists")) value.put(key, preferences.getBoolean(key, false));
      result.success(value);
      return;
    }
    if ("setTouchpadSettings".equals(request.command)) {
      Object speed = request.argument("speed");
      // A missing or non-numeric speed becomes NaN, so one check rejects wrong types as well as
      // values outside the inclusive range 0.5 to 3.0.
      double value = speed instanceof Number ? ((Number) speed).doubleValue() : Double.NaN;
      if (Double.isNaN(value) || value < 0.5 || value > 3.0) {
        result.error("settings", "Некорректная скорость", null);
        return;
      }
      var editor = activity.getSharedPreferences("remote_touchpad", Context.MODE_PRIVATE).edit()
          .putFloat("speed", (float) value);
      // Every flag must be a Boolean. The editor is applied only after all three pass, so one bad
      // flag leaves the stored settings untouched, including the speed already put on the editor.
      for (String key : Arrays.asList("reverse", "strip", "lists")) {
        Object item = request.argument(key);
        if (!(item instanceof Boolean)) {
          result.error("settings", "Некорректная настройка", null);
          return;
        }
        editor.putBoolean(key, (boolean) item);
      }
      editor.apply();
      result.success(null);
      return;
    }
    if ("lastDevice".equals(request.command)) {
      SharedPreferences preferences = activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE);
      // Replies null when no device has been saved, rather than returning an empty host.
      if (!preferences.contains("host")) { result.success(null); return; }
      HashMap<String, Object> value = new HashMap<>();
      value.put("host", preferences.getString("host", ""));
      value.put("port", preferences.getInt("port", 0));
      result.success(value);
      return;
    }
    if ("setTheme".equals(request.command)) {
      String theme = (String) request.argument("value");
      // An unknown or null theme is rejected, because contains(null) on this list returns false.
      if (!Arrays.asList("system", "dark", "light").contains(theme)) { result.error("theme", "Тема", null); return; }
      activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE).edit().putString("theme", theme).apply();
      result.success(null);
      return;
    }
    if ("pickFile".equals(request.command)) {
      // Launches the document picker with request code 710; the stored result is answered later
      // from the activity result.
      if (pendingFileResult != null) { result.error("busy", "Выбор файла уже открыт", null); return; }
      pendingFileResult = result;
      try {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE), 710);
      } catch (Exception error) {
        pendingFileResult = null;
        result.error("file", "Нет приложения выбора файлов", null);
      }
      return;
    }
    if ("disconnect".equals(request.command)) {
      disconnect();
      result.success(null);
      return;
    }
    if ("saveFile".equals(request.command)) {
      if (pendingFileResult != null) { result.error("busy", "Диалог файлов уже открыт", null); return; }
      // On API 29 and above no dialog is shown: saveUri is cleared and the request succeeds at
      // once. Older versions open a create-document dialog with request code 711, titled with the
      // "name" argument.
      if (Build.VERSION.SDK_INT >= 29) { saveUri = null; result.success(true); return; }
      pendingFileResult = result;
      try {
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, (String) request.argument("name")), 711);
      } catch (Exception error) {
        pendingFileResult = null;
        result.error("file", "Нет приложения выбора файлов", null);
      }
      return;
    }

    // Capturing the epoch under lock gives the task the epoch of the connection that was current
    // when the command arrived.
    final long epoch;
    synchronized (lock) {
      epoch = connectionEpoch;
    }
    try {
      executor.execute(new RemoteRequestTask(this, epoch, request, result));
    } catch (RejectedExecutionException error) {
      result.error("busy", "Предыдущие команды ещё выполняются", null);
    }
  }

  /**
   * Returns Boolean.TRUE when the session is authenticated at once. In pair mode without a QR
   * payload it returns a six-digit code, which the user must compare before confirmPairing
   * completes trust. An expectedEpoch of -1 skips the epoch check. An empty expectedEndpoint means
   * the stored pin for this host and port is used.
   */
  public final Object connect(
      String host,
      int port,
      boolean pairMode,
      PairingPayload qrPairing,
      String expectedEndpoint,
      long expectedEpoch
  ) throws IOException, GeneralSecurityException {
    final long epoch;
    synchronized (lock) {
      if (closed || (expectedEpoch >= 0 && connectionEpoch != expectedEpoch))
        throw new IOException("cancelled");
      // disconnect runs inside the lock, which is reentrant. It closes any previous socket and
      // bumps the epoch, so the captured epoch belongs to this attempt alone.
      disconnect();
      epoch = connectionEpoch;
    }
    stage = "address";
    // Limits the host to 253 characters drawn from a set covering DNS names, IPv4 and IPv6 with
    // zone ids, and the port to 1..65535.
    if (host == null || host.length() > 253 || port < 1 || port > 65535
        || !host.matches("[a-zA-Z0-9.:%_-]+")) {
      throw new IOException("address");
    }
    InetAddress address = null;
    // Берётся первый адрес, прошедший проверку локальности.
    for (InetAddress candidate : InetAddress.getAllByName(host)) {
      if (RemoteProtocol.isPrivateAddress(candidate)) { address = candidate; break; }
    }
    if (address == null) throw new IOException("local_only");

    stage = "identity";
    if (identityKeys == null) identityKeys = new KeyPairHolder(8);
    PublicKey[] presentedKey = new PublicKey[1];
    String[] identityError = new String[1];
    // An explicit expected fingerprint wins; otherwise the stored pin for this endpoint is used.
    // An empty result means no pin exists.
    String pinnedHex = expectedEndpoint.isEmpty()
        ? prefs.getString(endpointKey(port, host), "")
        : expectedEndpoint;
    boolean migratePin = false;
    // With no pin, migratePin becomes true only when this host and port match the saved last
    // device and at least one "key:" trust entry exists.
    if (pinnedHex.isEmpty()) {
      var legacy = activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE);
      if (host.equalsIgnoreCase(legacy.getString("host", ""))
          && port == legacy.getInt("port", 0)) {
        for (String key : prefs.getAll().keySet()) {
          if (key.startsWith("key:")) { migratePin = true; break; }
        }
      }
    }
    // The one-element arrays are read back after the handshake. A non-null identityError turns a
    // handshake failure into PeerTrustException, and presentedKey must hold the peer key or
    // connect fails with identity.
    TrustManager trustManager = new PinningTrustManager(
        this, migratePin, pinnedHex, pairMode, identityError, qrPairing, presentedKey);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
    SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
    // The socket is published only if no disconnect happened meanwhile. From then on, a disconnect
    // closes this socket and unblocks the connect and the reads below.
    synchronized (lock) {
      if (closed || connectionEpoch != epoch) {
        socket.close(); throw new IOException("cancelled");
      }
      tlsSocket = socket;
    }
    stage = "tcp";
    // Connect waits at most 6 s. The 10 s read timeout set next covers the handshake and every
    // exchange below.
    socket.connect(new InetSocketAddress(address, port), 6000);
    socket.setKeepAlive(true);
    socket.setTcpNoDelay(true);
    stage = "tls";
    socket.setSoTimeout(10000);
    // Only TLS 1.2 with two ECDHE-RSA AES-GCM suites is offered.
    socket.setEnabledProtocols(new String[]{"TLSv1.2"});
    socket.setEnabledCipherSuites(new String[]{
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
    });
    try {
      socket.startHandshake();
    } catch (Exception error) {
      if (identityError[0] != null) throw new PeerTrustException(identityError[0]);
      throw error;
    }
    if (presentedKey[0] == null) throw new IOException("identity");
    peerKey = presentedKey[0];
    nextSequence = 1;
    this.host = host;
    this.port = port;

    InputStream input = socket.getInputStream();
    OutputStream output = socket.getOutputStream();

    // QR flow: check the peer key against the QR, send frame 13 with the client key and nonce, and
    // read frame 14 with a 32-byte server nonce and a 16-byte desktop proof. The client then sends
    // frame 15 with a signature and an HMAC keyed by the QR secret, and finally verifies the
    // desktop signature in frame 16. Trust is stored only after that verification.
    if (qrPairing != null) {
      PublicKey peerPublic = peerKey;
      PublicKey clientPublic = identityKeys.certificate.getPublicKey();
      PrivateKey clientPrivate = identityKeys.privateKey;
      PairingQr.verifyPeerKey(qrPairing, peerPublic);
      stage = "qr_challenge";
      byte[] clientNonce = new byte[32];
      RemoteProtocol.random.nextBytes(clientNonce);
      RemoteProtocol.writeFrame(output, 13, new PairingRequest(qrPairing, clientPublic, clientNonce));
      FrameReader response = RemoteProtocol.readFrame(input);
      response.expect(14);
      DataInputStream data = response.stream;
      byte[] serverNonce = RemoteProtocol.readBytes(data, 32, 32);
      byte[] desktopProof = RemoteProtocol.readBytes(data, 16, 16);
      response.close();
      byte[] qrNonce = qrPairing.nonce;
      // readBytes is given equal minimum and maximum lengths. This check also covers the QR nonce,
      // which came from the scanned text.
      if (qrNonce.length != 16 || serverNonce.length != 32 || desktopProof.length != 16) {
        throw new IOException("qr_nonce");
      }
      byte[] transcript = RemoteProtocol.buildMessage("qr-pair-v2",
          peerPublic.getEncoded(), clientPublic.getEncoded(), qrNonce,
          clientNonce, serverNonce, desktopProof);
      stage = "qr_proof";
      byte[] signature = RemoteProtocol.sign(clientPrivate, transcript);
      byte[] secret = qrPairing.secret;
      if (secret.length != 32) throw new GeneralSecurityException("qr_secret");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      byte[] proof = mac.doFinal(transcript);
      RemoteProtocol.writeFrame(output, 15, new ProofFrame(signature, proof, 1));
      stage = "qr_ack";
      response = RemoteProtocol.readFrame(input);
      response.expect(16);
      byte[] desktopSignature = RemoteProtocol.readBytes(response.stream, 256, 256);
      response.close();
      // An RSA-2048 signature is 256 bytes and HMAC-SHA256 output is 32 bytes; anything else
      // aborts before the acknowledgement is checked.
      if (signature.length != 256 || proof.length != 32) throw new IOException("qr_proof_size");
      byte[] acknowledgement = RemoteProtocol.buildMessage("qr-ok-v2",
          transcript, signature, proof);
      if (!RemoteProtocol.verify(peerPublic, acknowledgement, desktopSignature))
        throw new IOException("qr_ack");
      // Rechecks under lock before trusting the peer. If the connection was dropped or replaced
      // during the exchange, nothing is saved.
      synchronized (lock) {
        if (closed || tlsSocket != socket || connectionEpoch != epoch) {
          throw new IOException("cancelled");
        }
        stage = "trust_save";
        // Stores fingerprint to hex-encoded key and endpoint to fingerprint. commit is
        // synchronous, so a failed write is detected here, and reconnect later needs both entries.
        if (!prefs.edit()
            .putString("key:" + RemoteProtocol.fingerprint(peerKey),
                RemoteProtocol.toHex(peerKey.getEncoded()))
            .putString(endpointKey(this.port, this.host), RemoteProtocol.fingerprint(peerKey))
            .commit()) {
          throw new IOException("trust_save");
        }
        authenticated = true;
      }
      saveEndpoint();
      stage = "ready";
      return Boolean.TRUE;
    }

    // Pairing without QR: the client first commits to its key and nonce with a SHA-256 hash,
    // reveals the nonce only after receiving the server nonce, and signs a transcript binding both
    // keys and both nonces.
    if (pairMode) {
      stage = "pair_request";
      byte[] clientNonce = new byte[32];
      RemoteProtocol.random.nextBytes(clientNonce);
      byte[] commitment = RemoteProtocol.sha256(RemoteProtocol.buildMessage(
          "commit", identityKeys.certificate.getPublicKey().getEncoded(), clientNonce));
      RemoteProtocol.writeFrame(output, 1, new CommandFrame(7, this, commitment));
      stage = "pair_challenge";
      FrameReader response = RemoteProtocol.readFrame(input);
      response.expect(2);
      byte[] serverNonce = RemoteProtocol.readBytes(response.stream, 32, 32);
      byte[] peerProof = RemoteProtocol.readBytes(response.stream, 16, 16);
      response.close();
      PublicKey peerPublic = peerKey;
      PublicKey clientPublic = identityKeys.certificate.getPublicKey();
      if (serverNonce.length != 32 || peerProof.length != 16) {
        throw new IOException("nonce_size");
      }
      byte[] transcript = RemoteProtocol.buildMessage(
          "pair", peerPublic.getEncoded(), clientPublic.getEncoded(), clientNonce, serverNonce, peerProof);
      stage = "pair_reveal";
      byte[] clientSignature = RemoteProtocol.sign(identityKeys.privateKey, transcript);
      RemoteProtocol.writeFrame(output, 3, new ProofFrame(clientNonce, clientSignature, 0));
      stage = "pair_proof";
      response = RemoteProtocol.readFrame(input);
      response.expect(4);
      byte[] serverSignature = RemoteProtocol.readBytes(response.stream, 256, 256);
      response.close();
      // The server signature must cover the same transcript the client signed. A mismatch aborts
      // before any code is shown.
      if (!RemoteProtocol.verify(peerKey, transcript, serverSignature)) {
        throw new IOException("proof");
      }
      // The connection stays unauthenticated here. The user has 120 s to confirm through
      // confirmPairing.
      pairingAwaitingConfirm = true;
      pairingDeadline = SystemClock.elapsedRealtime() + 120000;
      stage = "pair_confirm";
      // Шестизначный код сверки из хэша транскрипта сопряжения.
      byte[] digest = RemoteProtocol.sha256(RemoteProtocol.buildMessage("sas", transcript));
      // Reads the first four digest bytes as an unsigned big-endian number, reduced mod 1000000.
      // For example, bytes 00 00 30 39 give 12345, shown as "012345"; bytes 00 0F 42 40 give
      // 1000000, shown as "000000".
      long code = (((long) (digest[0] & 0xff)) << 24 | ((long) (digest[1] & 0xff)) << 16 |
          ((long) (digest[2] & 0xff)) << 8 | (digest[3] & 0xff)) % 1_000_000L;
      return String.format(Locale.US, "%06d", code);
    } else {
      // Known-peer flow: frame 9 asks for a challenge and frame 10 returns a 32-byte nonce. The
      // client signs an "auth" transcript of both keys and the nonce and sends it in frame 11;
      // frame 12 means accepted.
      stage = "auth_challenge";
      RemoteProtocol.writeFrame(output, 9, new ApiClient(this));
      FrameReader response = RemoteProtocol.readFrame(input);
      response.expect(10);
      byte[] nonce = RemoteProtocol.readBytes(response.stream, 32, 32);
      response.close();
      stage = "auth_proof";
      byte[] transcript = RemoteProtocol.buildMessage("auth",
          peerKey.getEncoded(),
          identityKeys.certificate.getPublicKey().getEncoded(), nonce);
      byte[] signature = RemoteProtocol.sign(identityKeys.privateKey, transcript);
      // The frame is built by hand: two ints (1 and 11), then the signature via writeBytes, then a
      // 4-byte length prefix on the wire. Bodies over 524288 bytes are refused.
      ByteArrayOutputStream authFrame = new ByteArrayOutputStream();
      DataOutputStream authData = new DataOutputStream(authFrame);
      authData.writeInt(1);
      authData.writeInt(11);
      RemoteProtocol.writeBytes(authData, signature);
      authData.flush();
      if (authFrame.size() > 524288) {
        throw new IOException("oversize");
      }
      byte[] authBytes = authFrame.toByteArray();
      DataOutputStream rawOutput = new DataOutputStream(output);
      rawOutput.writeInt(authBytes.length);
      rawOutput.write(authBytes);
      rawOutput.flush();
      response = RemoteProtocol.readFrame(input);
      response.expect(12);
      response.close();
    }
    // Final check that this attempt is still the current one before the session is marked
    // authenticated.
    synchronized (lock) {
      if (closed || tlsSocket != socket || connectionEpoch != epoch) {
        throw new IOException("cancelled");
      }
      authenticated = true;
    }
    saveEndpoint();
    stage = "ready";
    return Boolean.TRUE;
  }

  /**
   * Works only after authentication, and op must be one of SafeNames.COMMANDS. The unknown-op
   * IllegalArgumentException and a JSONException from a missing op are thrown before the try
   * block. Every failure after that point reaches the caller wrapped in TransportException.
   */
  public final JSONObject sendCommand(JSONObject request) throws TransportException, JSONException {
    Socket socket = tlsSocket;
    if (!authenticated || socket == null) throw new TransportException(new IOException("not_connected"));
    String name = request.getString("op");
    if (!SafeNames.COMMANDS.contains(name)) throw new IllegalArgumentException("operation");
    stage = "command_" + name;
    try {
      // Read timeout in ms: status is 6000 with transportOnly and 10000 without. The long transfer
      // and install operations get 610000, a little over ten minutes, and everything else gets
      // 25000.
      long timeout = "status".equals(name) ? (request.optBoolean("transportOnly") ? 6000
                  : 10000)
                  : "uploadFinish".equals(name) || "commitInstall".equals(name)
                  || "downloadBegin".equals(name)
                  || "transferFinish".equals(name)
                  || "transferDownload".equals(name)
                  || "transferBegin".equals(name) ? 610000 : 25000;
      socket.setSoTimeout((int) timeout);
      // The sequence advances even if the write then fails, so a failed command never reuses its
      // number.
      long sequence = nextSequence++;
      RemoteProtocol.writeFrame(socket.getOutputStream(), 30, new TimestampedPayload(
          sequence, request.toString().getBytes(StandardCharsets.UTF_8)));
      FrameReader response = RemoteProtocol.readFrame(socket.getInputStream());
      response.expect(31);
      // The reply must echo the request's sequence; any other value fails the command with a
      // sequence error.
      if (response.stream.readLong() != sequence) throw new IOException("sequence");
      // The reply payload must be between 2 and 524256 bytes before it is decoded as UTF-8 JSON.
      JSONObject value = new JSONObject(new String(
          RemoteProtocol.readBytes(response.stream, 2, 524256), StandardCharsets.UTF_8));
      response.close();
      return value;
    } catch (Exception error) {
      throw new TransportException(error);
    }
  }

  /** Решение пользователя применяется только к ещё неподтверждённой TLS-сессии. */
  public final void confirmPairing(boolean approved) throws IOException {
    // The flag is cleared before anything is written, so each pairing can send only one decision.
    // Frame 5 carries the boolean. A rejection disconnects; an approval waits up to 120 s for
    // frame 6, then stores the trust entries.
    stage = "pair_confirm";
    Socket socket = tlsSocket;
    // Fails with expired when no pairing is pending, there is no socket, or the 120 s window has
    // passed.
    if (!pairingAwaitingConfirm || socket == null
        || SystemClock.elapsedRealtime() >= pairingDeadline) {
      throw new IOException("expired");
    }
    pairingAwaitingConfirm = false;
    OutputStream output = socket.getOutputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(body);
    data.writeInt(1);
    data.writeInt(5);
    data.writeBoolean(approved);
    data.flush();
    if (body.size() > 524288) throw new IOException("oversize");
    byte[] frame = body.toByteArray();
    DataOutputStream raw = new DataOutputStream(output);
    raw.writeInt(frame.length);
    raw.write(frame);
    raw.flush();
    if (!approved) {
      disconnect();
      return;
    }
    socket.setSoTimeout(120000);
    FrameReader response = RemoteProtocol.readFrame(socket.getInputStream());
    response.expect(6);
    response.close();
    stage = "trust_save";
    if (!prefs.edit()
        .putString("key:" + RemoteProtocol.fingerprint(peerKey),
            RemoteProtocol.toHex(peerKey.getEncoded()))
        .putString(endpointKey(port, host), RemoteProtocol.fingerprint(peerKey))
        .commit()) {
      throw new IOException("trust_save");
    }
    // The session becomes authenticated only if this socket is still current and the object is not
    // closed.
    synchronized (lock) {
      if (closed || tlsSocket != socket) throw new IOException("cancelled");
      authenticated = true;
    }
    saveEndpoint();
    stage = "ready";
  }

  /**
   * Can be called repeatedly; with no socket it only bumps the epoch and clears the flags. The
   * close happens outside the lock, so other threads are not held while TLS shuts down.
   */
  public final void disconnect() {
    final Socket socket;
    synchronized (lock) {
      connectionEpoch++;
      socket = tlsSocket;
      tlsSocket = null;
      authenticated = false;
      pairingAwaitingConfirm = false;
    }
    if (socket != null) {
      try {
        socket.close(); // пробуждает блокирующее чтение и разрывает TLS
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Accepts only content URIs. The display name must pass validateFileName, and the size must be
   * known and within 0..2147483648 bytes inclusive. Failures are rethrown unchecked through
   * sneakyThrow, so the checked IOException escapes without a throws clause.
   */
  public final HashMap<String, Object> readFileInfo(Uri uri) {
    try {
      if (!"content".equals(uri.getScheme())) {
        throw new IOException("uri");
      }
      try (Cursor cursor = activity.getContentResolver().query(
          uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
          null, null, null)) {
        if (cursor == null || !cursor.moveToFirst()) {
          throw new IOException("file");
        }
        String name = cursor.getString(0);
        SafeNames.validateFileName(name);
        long size = cursor.isNull(1) ? -1 : cursor.getLong(1);
        if (size < 0 || size > 2_147_483_648L) {
          throw new IOException("size");
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("size", size);
        return info;
      }
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Needs peerKey from an earlier handshake. The fingerprint passed on is the hex SHA-256 of the
   * encoded peer key.
   */
  public final FileTransfer openFileTransfer() throws IOException {
    if (peerKey == null) throw new IOException("not_connected");
    String fingerprint = RemoteProtocol.toHex(RemoteProtocol.sha256(peerKey.getEncoded()));
    return new FileTransfer(activity, fingerprint, new ApiClient(this),
        new ApiClient(this));
  }

  public final HashMap<String, Object> pairFromQrText(String text)
      throws IOException, GeneralSecurityException {
    stage = "qr_parse";
    // Input longer than 512 characters, or input that does not match the QR pattern, ends with
    // qr_format.
    if (text == null || text.length() > 512) {
      throw new IOException("qr_format");
    }
    Matcher matcher = PairingQr.QR_PATTERN.matcher(text);
    if (matcher.matches()) {
      // В QR допускается только IPv4-адрес из локальной сети.
      String hostText = matcher.group(1);
      boolean localHost = false;
      if (hostText != null && hostText.matches("[0-9.]{7,15}")) {
        String[] parts = hostText.split("\\.", -1);
        if (parts.length == 4) {
          byte[] octets = new byte[4];
          int index = 0;
          for (; index < 4; index++) {
            if (!parts[index].matches("0|[1-9][0-9]{0,2}")) break;
            int octet = Integer.parseInt(parts[index]);
            if (octet > 255) break;
            octets[index] = (byte) octet;
          }
          if (index == 4) {
            try {
              localHost = RemoteProtocol.isPrivateAddress(InetAddress.getByAddress(octets));
            } catch (Exception error) {
              localHost = false;
            }
          }
        }
      }
      if (localHost) {
        // Only the upper bound is checked here, so the pattern must already restrict group 2 to
        // digits.
        int qrPort = Integer.parseInt(matcher.group(2));
        if (qrPort > 65535) {
          throw new IOException("qr_port");
        }
        String qrHost = matcher.group(1);
        byte[] secret = RemoteProtocol.decodeBytes(matcher.group(5));
        PairingPayload pairing = new PairingPayload(qrHost, qrPort, matcher.group(3),
            RemoteProtocol.decodeBytes(matcher.group(4)), secret);
        HashMap<String, Object> result;
        try {
          connect(qrHost, qrPort, true, pairing, "", -1);
          result = new HashMap<>();
          result.put("host", qrHost);
          result.put("port", qrPort);
          result.put("ok", true);
        } catch (Throwable error) {
          Arrays.fill(pairing.secret, (byte) 0);
          throw error;
        }
        Arrays.fill(secret, (byte) 0);
        return result;
      }
    }
    throw new IOException("qr_format");
  }

  /**
   * Needs a stored peer id of 64 lowercase hex characters with a matching "key:" entry, or it
   * fails with pairing_required. It tries the saved address first and then the endpoints found by
   * discovery. Trust failures other than identity_changed, and an EOF during the auth stages, are
   * rethrown at once instead of trying other addresses.
   */
  public final Object reconnect() throws IOException, InterruptedException, GeneralSecurityException {
    SharedPreferences ui = activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE);
    String host = ui.getString("host", "");
    int port = ui.getInt("port", 0);
    // When no peerId was saved, it falls back to the pin stored for the saved host and port.
    String peerId = ui.getString("peerId", prefs.getString(endpointKey(port, host), ""));
    if (!peerId.matches("[a-f0-9]{64}")
        || prefs.getString("key:" + peerId, "").isEmpty()) {
      throw new PeerTrustException("pairing_required");
    }
    Exception lastError;
    try {
      // Сначала сохранённый адрес, затем поиск того же desktop через mDNS.
      return connect(host, port, false, null, peerId, -1);
    } catch (Exception error) {
      if (error instanceof PeerTrustException
          && !"identity_changed".equals(((PeerTrustException) error).reason)) {
        throw error;
      }
      disconnect();
      if (error instanceof EOFException
          && ("auth_challenge".equals(stage) || "auth_proof".equals(stage))) throw error;
      lastError = error;
    }

    long epoch;
    synchronized (lock) { epoch = connectionEpoch; }
    stage = "discovery";
    List<Endpoint> endpoints;
    if (!peerId.matches("[a-f0-9]{64}")) {
      endpoints = Collections.emptyList();
    } else {
      NsdManager nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
      if (nsdManager == null) {
        endpoints = Collections.emptyList();
      } else {
        // The listener receives the queue, the flags and the seen-set. Resolved endpoints are
        // collected here from the bounded queue of 8.
        LinkedBlockingQueue<Endpoint> queue = new LinkedBlockingQueue<>(8);
        AtomicBoolean active = new AtomicBoolean(true);
        AtomicBoolean resolving = new AtomicBoolean(false);
        ConcurrentHashMap.KeySetView<String, Boolean> seen = ConcurrentHashMap.newKeySet();
        // The discovery service name is a fixed prefix followed by the first six hex characters of
        // the peer id.
        String serviceName = "VIDDA Nova " + peerId.substring(0, 6);
        ServiceDiscoveryListener listener = new ServiceDiscoveryListener(active, serviceName, seen, resolving, nsdManager, queue);
        WifiManager.MulticastLock multicastLock = null;
        try {
          WifiManager wifi = (WifiManager) activity.getApplicationContext()
              .getSystemService(Context.WIFI_SERVICE);
          if (wifi != null) {
            multicastLock = wifi.createMulticastLock("nova-remote-reconnect");
            // The lock is not reference counted, so the single release in finally fully drops it.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
          }
          nsdManager.discoverServices("_vidda-nova._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
          List<Endpoint> found = new ArrayList<>();
          long deadline = SystemClock.elapsedRealtime() + 6500;
          // Собираем до трёх ответов; после первого ждём остальные не дольше 400 мс.
          while (active.get() && SystemClock.elapsedRealtime() < deadline && found.size() < 3) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            // Each poll waits between 1 and 500 ms, so active and the deadline are rechecked
            // often.
            Endpoint candidate = queue.poll(Math.max(1L, Math.min(500L, remaining)),
                TimeUnit.MILLISECONDS);
            if (candidate != null) {
              found.add(candidate);
              deadline = Math.min(deadline, SystemClock.elapsedRealtime() + 400);
            }
          }
          endpoints = found;
        } catch (RuntimeException error) {
          endpoints = Collections.emptyList();
        } finally {
          // Runs even when poll is interrupted, because InterruptedException is not caught above.
          // Discovery is stopped and the multicast lock is released either way.
          active.set(false);
          try {
            nsdManager.stopServiceDiscovery(listener);
          } catch (RuntimeException ignored) {
          }
          if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
          }
        }
      }
    }

    // Each discovered endpoint is tried in order, passing the epoch so that a disconnect from
    // elsewhere cancels the remaining attempts.
    for (Endpoint endpoint : endpoints) {
      synchronized (lock) {
        if (closed || connectionEpoch != epoch) throw new IOException("cancelled");
      }
      try {
        return connect(endpoint.host, endpoint.port, false, null, peerId, epoch);
      } catch (Exception error) {
        lastError = error;
        long current;
        synchronized (lock) {
          // connect() сам увеличивает эпоху ровно на один; иное значит отмену.
          if (closed || connectionEpoch != epoch + 1) throw new IOException("cancelled");
          current = connectionEpoch;
        }
        if (error instanceof EOFException
            && ("auth_challenge".equals(stage) || "auth_proof".equals(stage))) throw error;
        // Adopting the bumped epoch lets the next connect's expectedEpoch match.
        epoch = current;
      }
    }
    // A trust failure keeps its type so the caller can report it. Anything else becomes
    // peer_unavailable, with the last error as the cause.
    if (lastError instanceof PeerTrustException) throw (PeerTrustException) lastError;
    throw new IOException("peer_unavailable", lastError);
  }

  /**
   * The pin is written with commit and a failed write throws. The last-device entry uses apply and
   * is not checked.
   */
  public final void saveEndpoint() throws IOException {
    if (!prefs.edit()
        .putString(endpointKey(port, host), RemoteProtocol.fingerprint(peerKey))
        .commit()) throw new IOException("endpoint_save");
    activity.getSharedPreferences("remote_ui", Context.MODE_PRIVATE).edit()
        .putString("host", host)
        .putInt("port", port)
        .putString("peerId", RemoteProtocol.fingerprint(peerKey))
        .apply();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
