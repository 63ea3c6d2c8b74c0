// Stand-in for the NAS surveillance server that the app pairs with (see README.md).
package stubs.nas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A stand-in for the NAS surveillance server that the app pairs with as a network camera. It serves
 * the HTTP web API under /webapi/ and the app's websockets under /ss_mobile_task/ on one port of
 * the loopback address, and the same over TLS (HTTPS, WSS) on a second one, with a self-signed
 * certificate for 127.0.0.1 made at construction; it answers from its own state (account,
 * sessions, cameras, recordings, snapshots) and from what the app sends. Commands typed on standard
 * input (or given to {@link #sendCommand}) go to the connected app over its control websocket.
 * <p>
 * Settings (command-line {@code --name value} or system property {@code nas.name}): port (5000),
 * https-port (5001), data (target/nas-data), account (admin), password (admin), otp (none: no
 * one-time code asked).
 */
public class NasServer extends NanoWSD {

    /** Form field names of the login cipher text and of its time token (Encryption getinfo). */
    static final String CIPHER_KEY = "__cIpHeRtExT";
    static final String CIPHER_TOKEN = "client_time";
    /**
     * Package version in Info GetInfo: build 6300 passes every build gate of the app (the highest
     * is 6289, the storage path check skip), major 8 turns snapshot saving on (needs 7).
     */
    static final String BUILD = "6300", MAJOR = "8", MINOR = "2", SMALL = "0";
    /** CamDefine.VideoType.H264 as the ordinal that the app reads. */
    static final int VIDEO_TYPE_H264 = 3;

    private record Api(int min, int max, String path) {
    }

    /** Every API that the app calls, with the versions it asks for (see README). */
    private static final Map<String, Api> APIS = new LinkedHashMap<>();

    static {
        APIS.put("SYNO.API.Info", new Api(1, 1, "query.cgi"));
        APIS.put("SYNO.API.Auth", new Api(1, 6, "entry.cgi"));
        APIS.put("SYNO.API.Encryption", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.Core.Desktop.Timeout", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.Info", new Api(1, 7, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.CMS", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.Camera", new Api(1, 9, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.Camera.Event", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.Share", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.Recording", new Api(1, 5, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.RecordingPicker", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.SnapShot", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.MobileCam", new Api(1, 1, "entry.cgi"));
        APIS.put("SYNO.SurveillanceStation.Stream", new Api(1, 1, "entry.cgi"));
    }

    /** A web API error reply. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String param1;

        ApiError(int code) {
            this(code, null);
        }

        ApiError(int code, String param1) {
            super("error " + code);
            this.code = code;
            this.param1 = param1;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final NasState state;
    final CameraLink link = new CameraLink(this);
    private final String account;
    private volatile String password;
    private String otp;
    private volatile int userPriv = 1;
    private volatile String advancedPriv = "0";
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> trustedDevices = new HashSet<>();
    private final KeyPair keys;
    private final String hostName;
    private final SSLServerSocketFactory tlsSockets;
    private final String fingerprint;
    private int httpsPort;
    private TlsListener tls;

    /** The HTTPS port is any free one. */
    public NasServer(int port, File dataDir, String account, String password) throws IOException {
        this(port, 0, dataDir, account, password);
    }

    public NasServer(int port, int httpsPort, File dataDir, String account, String password) throws IOException {
        super("127.0.0.1", port);
        this.httpsPort = httpsPort;
        dataDir.mkdirs();
        this.state = NasState.load(dataDir);
        this.account = account;
        this.password = password;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            // the HTTPS port's certificate, with a key of its own
            KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
            ec.initialize(256);
            KeyPair tlsKeys = ec.generateKeyPair();
            X509Certificate certificate = selfSigned(tlsKeys);
            fingerprint = HexFormat.ofDelimiter(" ").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            char[] secret = randomId().toCharArray();
            store.setKeyEntry("nas", tlsKeys.getPrivate(), secret, new Certificate[]{certificate});
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(store, secret);
            tlsSockets = makeSSLSocketFactory(store, managers);
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException(e);
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "nas";
        }
        hostName = host;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        NasServer server = new NasServer(Integer.parseInt(setting(options, "port", "5000")),
                Integer.parseInt(setting(options, "https-port", "5001")),
                new File(setting(options, "data", "target/nas-data")),
                setting(options, "account", "admin"), setting(options, "password", "admin"));
        server.setOtp(setting(options, "otp", null));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Commands: " + CameraLink.USAGE + ", quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                System.exit(0);
            }
            if (!line.isBlank()) {
                try {
                    server.sendCommand(line);
                } catch (RuntimeException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        // Standard input closed: keep serving until the process is stopped.
        Thread.currentThread().join();
    }

    private static String setting(Map<String, String> options, String name, String def) {
        return options.getOrDefault(name, System.getProperty("nas." + name, def));
    }

    // ---- the in-process API (for the app's tests) ----

    /**
     * Starts serving HTTP and HTTPS; with port 0 a port is chosen by the system (see getPort,
     * getHttpsPort). A start after stop() serves on the same ports again, with the same certificate.
     */
    @Override
    public void start() throws IOException {
        int port = getListeningPort();
        if (port > 0) {
            setServerSocketFactory(() -> new ServerSocket() {
                @Override
                public void bind(SocketAddress endpoint, int backlog) throws IOException {
                    super.bind(new InetSocketAddress("127.0.0.1", port), backlog);
                }
            });
        }
        super.start(0, true);
        tls = new TlsListener(httpsPort);
        tls.start(0, true);
        httpsPort = tls.getListeningPort();
        log("listening on http://127.0.0.1:" + getPort() + "/ and https://127.0.0.1:" + httpsPort
                + "/ (data " + state.dir + ", account " + account + ")");
        log("HTTPS certificate (self-signed for 127.0.0.1) SHA-256 fingerprint: " + fingerprint);
    }

    @Override
    public void stop() {
        super.stop();
        if (tls != null) {
            tls.stop();
        }
    }

    public int getPort() {
        return getListeningPort();
    }

    /** The HTTPS port (after start: the one served). */
    public int getHttpsPort() {
        return httpsPort;
    }

    /** The SHA-256 fingerprint of the HTTPS certificate, as the app shows it ("AB 01 ..."). */
    public String getCertificateFingerprint() {
        return fingerprint;
    }

    /** Sends one command line (see CameraLink.USAGE) to the connected app; returns its token. */
    public int sendCommand(String line) {
        return link.sendCommand(line);
    }

    /** The app's answer to the command sent with this token, or null while none came. */
    public String getReply(int token) {
        return link.replies.get(token);
    }

    public boolean isAppConnected() {
        return link.isConnected();
    }

    /** Frames received on the stream sockets so far, by content type (media-info, video/h264, audio/aac, motion). */
    public Map<String, Long> getFrameCounts() {
        return new HashMap<>(link.frameCounts);
    }

    /** The web API calls received so far, as "api method". */
    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** False: the control socket's keepAlive goes unanswered from now on. */
    public void setKeepAliveAnswered(boolean answered) {
        link.answerKeepAlive = answered;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    /** Changes the account's password: as on the NAS, its sessions end and the app's socket closes. */
    public void setPassword(String password) {
        this.password = password;
        synchronized (state) {
            sessions.clear();
        }
        link.closeControl();
    }

    public int getSessionCount() {
        synchronized (state) {
            return sessions.size();
        }
    }

    public File getDataDir() {
        return state.dir;
    }

    public List<NasState.Camera> getCameras() {
        synchronized (state) {
            return new ArrayList<>(state.cameras.values());
        }
    }

    public List<NasState.Recording> getRecordings() throws IOException {
        synchronized (state) {
            state.scan();
            return new ArrayList<>(state.recordings);
        }
    }

    public List<NasState.Recording> getUploads() throws IOException {
        return getRecordings().stream().filter(r -> r.source.equals("upload")).toList();
    }

    public List<NasState.Snapshot> getSnapshots() {
        synchronized (state) {
            return new ArrayList<>(state.snapshots);
        }
    }

    // ---- HTTP ----

    @Override
    @SuppressWarnings("deprecation")
    public Response serve(IHTTPSession s) {
        if (isWebsocketRequested(s)) {
            String dst = s.getParms().get("dstSockName");
            String protocol = s.getHeaders().getOrDefault("sec-websocket-protocol", "");
            if (!s.getUri().equals("/ss_mobile_task/")) {
                return text(Response.Status.NOT_FOUND, "no websocket at " + s.getUri());
            }
            if (sessionOf(s) == null) {
                log("websocket refused: no valid session cookie");
                return text(Response.Status.FORBIDDEN, "no session");
            }
            if (!protocol.equals(dst == null ? "communication" : "stream")) {
                return text(Response.Status.BAD_REQUEST, "wrong subprotocol '" + protocol + "'");
            }
            if (dst != null && !link.isPending(dst)) {
                return text(Response.Status.NOT_FOUND, "no stream was asked for as " + dst);
            }
            return super.serve(s);
        }
        try {
            return serveApi(s);
        } catch (ApiError e) {
            log("  -> error " + e.code + (e.param1 == null ? "" : " (" + e.param1 + ")"));
            Map<String, Object> error = map("code", e.code);
            if (e.param1 != null) {
                error.put("errors", map("param1", e.param1, "param2", ""));
            }
            return json(map("success", false, "error", error));
        } catch (Exception e) {
            log("  -> failed: " + e);
            return json(map("success", false, "error", map("code", 100)));
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession s) {
        return link.open(s);
    }

    /** The HTTPS port: TLS with the server's certificate, then the same handlers and state as the HTTP port. */
    private class TlsListener extends NanoWSD {
        TlsListener(int port) {
            super("127.0.0.1", port);
            makeSecure(tlsSockets, null);
        }

        @Override
        public Response serve(IHTTPSession s) {
            return NasServer.this.serve(s);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession s) {
            return link.open(s);
        }
    }

    /** A certificate for 127.0.0.1 (its name and IP address), signed with its own key, valid for a year. */
    private static X509Certificate selfSigned(KeyPair pair) throws GeneralSecurityException, OperatorCreationException, IOException {
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }

    @SuppressWarnings("deprecation")
    private Response serveApi(IHTTPSession s) throws Exception {
        Map<String, String> files = new HashMap<>();
        if (s.getMethod() == Method.POST) {
            s.parseBody(files);
        }
        Map<String, String> p = s.getParms();
        String apiName = p.getOrDefault("api", "");
        String method = p.getOrDefault("method", "");
        log(s.getMethod() + " " + apiName + " " + method + " v" + p.get("version"));
        calls.add(apiName + " " + method);
        Api api = APIS.get(apiName);
        if (api == null || !s.getUri().equals("/webapi/" + api.path)) {
            throw new ApiError(102);
        }
        long version = num(p, "version", 0);
        if (version < api.min || version > api.max) {
            throw new ApiError(104);
        }
        boolean open = apiName.equals("SYNO.API.Info") || apiName.equals("SYNO.API.Encryption")
                || (apiName.equals("SYNO.API.Auth") && method.equals("login"));
        if (!open && sessionOf(s) == null) {
            throw new ApiError(106);
        }
        synchronized (state) {
            return call(apiName.substring(apiName.lastIndexOf('.') + 1) + "." + method, p, files, s);
        }
    }

    private Response call(String call, Map<String, String> p, Map<String, String> files, IHTTPSession s) throws Exception {
        switch (call) {
            case "Info.query": {
                String query = p.getOrDefault("query", "all");
                Map<String, Object> data = new LinkedHashMap<>();
                APIS.forEach((name, api) -> {
                    if (query.equals("all") || List.of(query.split(",")).contains(name)) {
                        data.put(name, map("minVersion", api.min, "maxVersion", api.max, "path", api.path));
                    }
                });
                return ok(data);
            }
            case "Encryption.getinfo":
                return ok(map("cipherkey", CIPHER_KEY, "ciphertoken", CIPHER_TOKEN,
                        "public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                        "server_time", now()));
            case "Auth.login":
                return login(p);
            case "Auth.logout":
                sessions.remove(sessionOf(s));
                return ok(null);
            case "Timeout.check":
                return ok(null);
            case "Info.GetInfo":
                // The version, build and serial are fixed values here rather than those of an
                // installed package, and isAdmin follows only the userPriv that privUpdated last
                // set.
                return ok(map("version", map("build", BUILD, "major", MAJOR, "minor", MINOR, "small", SMALL),
                        "serial", state.serial, "hostname", hostName, "isAdmin", userPriv == 1 ? 1 : 0,
                        "userPriv", userPriv, "strInaAdvancedPriv", advancedPriv,
                        "cameraNumber", state.cameras.size(), "timezoneTZDB", TimeZone.getDefault().getID()));
            case "Info.SetLoginInfo":
                log("  client_type " + p.get("client_type") + ", client_version " + p.get("client_version"));
                return ok(null);
            case "CMS.GetInfo":
                // No central management: this server records for itself.
                return ok(map("central_enable", false, "central_mode", 0));
            case "Camera.Save":
                return saveCamera(p);
            case "Camera.Enable":
            case "Camera.Disable":
                for (int id : ids(str(p, "idList"))) {
                    NasState.Camera cam = camera(id);
                    cam.enabled = call.endsWith("Enable");
                    link.cameraChanged(cam);
                }
                state.save();
                return ok(null);
            case "Camera.Delete":
                for (int id : ids(str(p, "idList"))) {
                    deleteCamera(camera(id), Boolean.parseBoolean(p.get("keepRecording")));
                }
                state.save();
                return ok(null);
            case "Camera.GetInfo": {
                List<Object> cameras = new ArrayList<>();
                Set<Integer> wanted = ids(p.getOrDefault("cameraIds", ""));
                for (NasState.Camera cam : state.cameras.values()) {
                    if (wanted.isEmpty() || wanted.contains(cam.id)) {
                        // CamPrivType bits: live view 1, playback 2 (if the account may play back), audio 8.
                        int privilege = 1 | 8 | (allowed(2) ? 2 : 0);
                        // Every camera gets the same privilege bits, changed only by the playback
                        // character of strInaAdvancedPriv, whereas a NAS derives them from the
                        // account's permissions for each camera.
                        cameras.add(map("id", cam.id, "newName", cam.name, "enabled", cam.enabled, "privilege", privilege));
                    }
                }
                return ok(map("cameras", cameras));
            }
            case "Event.MDParamSave": {
                NasState.Camera cam = camera((int) num(p, "camId", 0));
                cam.mdSource = (int) num(p, "source", -1);
                cam.mdMode = (int) num(p, "mode", 0);
                state.save();
                link.cameraChanged(cam);
                return ok(null);
            }
            case "Share.ListRecShare": {
                List<Object> shares = new ArrayList<>();
                for (String name : state.shareNames()) {
                    shares.add(map("shareName", name, "shareVolume", state.dir.getName(),
                            "sharePath", state.sharePath(name), "quota", (float) (state.dir.getUsableSpace() / 1e9)));
                }
                return ok(map("total", shares.size(), "sharelist", shares));
            }
            case "Recording.List":
                return listRecordings(p);
            case "Recording.Download":
            case "Stream.EventStream": {
                NasState.Recording r = recording((int) num(p, "eventId", 0));
                log("  sending " + r.file);
                return file(state.file(r.file), r.file.endsWith(".mp4") ? "video/mp4" : "application/octet-stream",
                        call.startsWith("Recording"));
            }
            case "Recording.Lock":
            case "Recording.UnLock":
            case "Recording.DeleteMulti":
                for (int id : jsonIds(str(p, "idList"))) {
                    NasState.Recording r = recording(id);
                    if (call.endsWith("DeleteMulti")) {
                        Files.deleteIfExists(state.file(r.file).toPath());
                        state.recordings.remove(r);
                    } else {
                        r.locked = call.endsWith(".Lock");
                    }
                }
                state.save();
                return ok(null);
            case "RecordingPicker.EnumInterval":
                return enumInterval(p);
            case "SnapShot.Save":
                return saveSnapshot(p);
            case "SnapShot.List": {
                List<NasState.Snapshot> found = snapshots(p);
                int start = (int) num(p, "start", 0), limit = (int) num(p, "limit", 0);
                List<Object> data = new ArrayList<>();
                for (NasState.Snapshot snap : page(found, start, limit)) {
                    String image = num(p, "imgSize", 1) == 0 ? null
                            : Base64.getEncoder().encodeToString(Files.readAllBytes(state.file(snap.file).toPath()));
                    data.add(map("id", snap.id, "camName", snap.camName, "createdTm", snap.createdTm,
                            "fileName", new File(snap.file).getName(), "imageData", image,
                            "width", snap.width, "height", snap.height, "locked", snap.locked));
                }
                return ok(map("total", found.size(), "data", data));
            }
            case "SnapShot.LoadSnapshot":
            case "SnapShot.Download":
                return file(state.file(snapshot((int) num(p, "id", 0)).file), "image/jpeg", call.endsWith("Download"));
            case "SnapShot.Lock":
            case "SnapShot.Unlock":
            case "SnapShot.Delete": {
                List<NasState.Snapshot> chosen = new ArrayList<>();
                if (p.containsKey("objList")) {
                    for (int id : jsonIds(p.get("objList"))) {
                        chosen.add(snapshot(id));
                    }
                } else {
                    chosen.addAll(snapshots(p));
                }
                for (NasState.Snapshot snap : chosen) {
                    if (call.endsWith("Delete")) {
                        Files.deleteIfExists(state.file(snap.file).toPath());
                        state.snapshots.remove(snap);
                    } else {
                        snap.locked = call.endsWith(".Lock");
                    }
                }
                state.save();
                return ok(null);
            }
            case "MobileCam.UploadEdge":
                return uploadEdge(p, files);
            default:
                throw new ApiError(103);
        }
    }

    // ---- login ----

    private Response login(Map<String, String> p) throws ApiError {
        String cipherText = p.get(CIPHER_KEY);
        if (cipherText == null) {
            log("  no " + CIPHER_KEY + " field: the login must come encrypted");
            throw new ApiError(101);
        }
        Map<String, String> plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            // A '+' that came unencoded in the form body reads as a space.
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(cipherText.replace(' ', '+')));
            plain = parseForm(new String(bytes, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log("  cannot decrypt the login: " + e);
            throw new ApiError(101);
        }
        log("  account " + plain.get("account") + ", " + CIPHER_TOKEN + " " + plain.get(CIPHER_TOKEN)
                + " (server time " + now() + "), session " + p.get("session"));
        if (!account.equals(plain.get("account")) || !password.equals(plain.get("passwd"))) {
            throw new ApiError(400);
        }
        if (otp != null && !trustedDevices.contains(p.get("device_id"))) {
            String code = p.get("otp_code");
            if (code == null || code.isEmpty()) {
                throw new ApiError(403);
            }
            if (!code.equals(otp)) {
                throw new ApiError(404);
            }
        }
        String sid = randomId();
        sessions.put(sid, account);
        Map<String, Object> data = map("sid", sid, "is_portal_port", false);
        if ("yes".equals(p.get("enable_device_token"))) {
            String did = randomId();
            trustedDevices.add(did);
            data.put("did", did);
        }
        log("  -> session " + sid);
        Response r = ok(data);
        r.addHeader("Set-Cookie", "id=" + sid + "; path=/");
        return r;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    String sessionOf(IHTTPSession s) {
        String sid = s.getCookies().read("id");
        synchronized (state) {
            return sid != null && sessions.containsKey(sid) ? sid : null;
        }
    }

    /** Sets the account's privileges (as privUpdated tells the app). */
    void setPrivileges(int userPriv, String advancedPriv) {
        this.userPriv = userPriv;
        this.advancedPriv = advancedPriv;
    }

    /** Whether strInaAdvancedPriv allows the operation at this position ('0' or no character: allowed). */
    private boolean allowed(int operation) {
        return !advancedPriv.isEmpty()
                && (advancedPriv.length() <= operation || advancedPriv.charAt(operation) == '0');
    }

    // ---- cameras ----

    private Response saveCamera(Map<String, String> p) throws ApiError {
        NasState.Camera cam = state.cameras.get((int) num(p, "id", 0));
        boolean create = cam == null;
        String name = p.containsKey("newName") ? unquote(p.get("newName")) : create ? null : cam.name;
        if (name == null || name.isBlank()) {
            throw new ApiError(401);
        }
        for (int n = 2; state.cameraByName(name) != null && state.cameraByName(name) != cam; n++) {
            if (!Boolean.parseBoolean(p.get("autoRename"))) {
                throw new ApiError(420, name);
            }
            name = unquote(p.get("newName")) + " (" + n + ")";
        }
        String sharePath = p.containsKey("recordSharePath") ? unquote(p.get("recordSharePath"))
                : create ? state.sharePath(state.shareNames().get(0)) : cam.sharePath;
        String share = state.shareOf(sharePath);
        if (share == null) {
            throw new ApiError(484, sharePath);
        }
        if (create) {
            File folder = state.file("shares/" + share + "/" + safe(name));
            if (folder.exists() && !"true".equals(p.get("SkipStoragePathExistCheck"))) {
                throw new ApiError(446, sharePath + "/" + folder.getName());
            }
            folder.mkdirs();
            cam = new NasState.Camera();
            cam.id = state.newId();
            cam.folder = state.relative(folder);
            state.cameras.put(cam.id, cam);
        }
        cam.name = name;
        cam.sharePath = sharePath;
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!List.of("api", "method", "version", "id", "dsId").contains(e.getKey())) {
                cam.params.put(e.getKey(), e.getValue());
            }
        }
        state.save();
        log("  camera " + cam.id + " '" + cam.name + "' " + (create ? "paired" : "saved") + ", recording to " + cam.folder);
        return ok(map("id", cam.id, "cameras",
                List.of(map("id", cam.id, "idOnRecServer", 0, "newName", cam.name, "recSharePath", cam.sharePath))));
    }

    private void deleteCamera(NasState.Camera cam, boolean keepRecording) throws IOException {
        if (!keepRecording) {
            for (NasState.Recording r : new ArrayList<>(state.recordings)) {
                if (state.cameraOf(r) == cam) {
                    Files.deleteIfExists(state.file(r.file).toPath());
                    state.recordings.remove(r);
                }
            }
            state.file(cam.folder).delete();
        }
        state.cameras.remove(cam.id);
        log("  camera " + cam.id + " '" + cam.name + "' deleted" + (keepRecording ? ", recordings kept" : ""));
    }

    NasState.Camera camera(int id) throws ApiError {
        NasState.Camera cam = state.cameras.get(id);
        if (cam == null) {
            throw new ApiError(401);
        }
        return cam;
    }

    /** The camera's stream1 resolution ("1280x720") as {width, height}, or {0, 0}. */
    static int[] resolution(NasState.Camera cam) {
        try {
            String[] wh = JsonParser.parseString(unquote(cam.params.get("stream1"))).getAsJsonObject()
                    .get("resolution").getAsString().split("x");
            return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
        } catch (RuntimeException e) {
            return new int[]{0, 0};
        }
    }

    // ---- recordings ----

    private NasState.Recording recording(int id) throws ApiError, IOException {
        state.scan();
        return state.recordings.stream().filter(r -> r.id == id).findFirst().orElseThrow(() -> new ApiError(400));
    }

    static long stopOf(NasState.Recording r) {
        return r.recording ? now() : r.stopTime;
    }

    private Response listRecordings(Map<String, String> p) throws Exception {
        state.scan();
        Set<Integer> cameraIds = ids(p.getOrDefault("cameraIds", ""));
        long locked = num(p, "locked", 0), from = num(p, "fromTime", 0), to = num(p, "toTime", 0);
        long order = num(p, "orderMethod", 0), srcType = num(p, "evtSrcType", 1);
        List<NasState.Recording> found = new ArrayList<>();
        for (NasState.Recording r : state.recordings) {
            NasState.Camera cam = state.cameraOf(r);
            // EventLockStatus: 1 = not locked, 2 = locked. Only local recordings (evtSrcType NONE or LOCAL) exist here.
            if (srcType <= 1 && (cameraIds.isEmpty() || (cam != null && cameraIds.contains(cam.id)))
                    && (locked != 1 || !r.locked) && (locked != 2 || r.locked)
                    && (from == 0 || stopOf(r) >= from) && (to == 0 || r.startTime <= to)) {
                found.add(r);
            }
        }
        // SQL_ORDER_METHOD: 1 = newest first, 2 and 3 = oldest first, 0 = as stored.
        if (order == 1) {
            found.sort(Comparator.comparingLong((NasState.Recording r) -> r.startTime).reversed());
        } else if (order >= 2) {
            found.sort(Comparator.comparingLong(r -> r.startTime));
        }
        int offset = (int) num(p, "offset", 0);
        List<Object> events = new ArrayList<>();
        for (NasState.Recording r : page(found, offset, (int) num(p, "limit", 0))) {
            NasState.Camera cam = state.cameraOf(r);
            File f = state.file(r.file);
            long size = f.length();
            // name: the file under its folder (the app takes the part after the last '/')
            events.add(map("id", String.valueOf(r.id), "eventId", r.id, "cameraId", cam == null ? 0 : cam.id,
                    "camera_name", cam == null ? "" : cam.name, "dsId", 0, "mountId", 0, "archId", 0,
                    "name", f.getParentFile().getName() + "/" + f.getName(), "path", r.file, "startTime", r.startTime, "stopTime", stopOf(r),
                    "status", r.locked ? 2 : r.recording ? 1 : 0, "recording", r.recording, "is_complete", !r.recording,
                    "videoType", VIDEO_TYPE_H264, "videoCodec", "H264", "audio_format", r.audio ? "AAC" : "",
                    "imgWidth", r.width, "imgHeight", r.height, "frameCount", r.frames,
                    "event_size_bytes", size, "eventSize", size / 1048576.0));
        }
        return ok(map("total", found.size(), "offset", offset, "events", events, "timestamp", String.valueOf(now())));
    }

    private Response enumInterval(Map<String, String> p) throws Exception {
        state.scan();
        long from = num(p, "from", 0), to = num(p, "to", Long.MAX_VALUE);
        boolean withRecording = !"false".equals(p.get("recording"));
        List<List<Integer>> groups = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("content", "[]")).getAsJsonArray()) {
            List<Integer> cams = new ArrayList<>();
            e.getAsJsonObject().get("camList").getAsJsonArray().forEach(c -> cams.add(c.getAsInt()));
            groups.add(cams);
        }
        if (groups.isEmpty()) {
            groups.add(new ArrayList<>(state.cameras.keySet()));
        }
        List<Object> cameras = new ArrayList<>();
        for (List<Integer> group : groups) {
            List<Object> lists = new ArrayList<>();
            for (int camId : group) {
                NasState.Camera cam = state.cameras.get(camId);
                List<Object> events = new ArrayList<>();
                state.recordings.stream()
                        .filter(r -> cam != null && state.cameraOf(r) == cam)
                        .filter(r -> (withRecording || !r.recording) && stopOf(r) >= from && r.startTime <= to)
                        .sorted(Comparator.comparingLong(r -> r.startTime))
                        .forEach(r -> events.add(map("id", r.id, "name", new File(r.file).getName(),
                                "startTime", r.startTime, "stopTime", stopOf(r), "is_recording", r.recording,
                                "img_width", r.width, "img_height", r.height, "frame_count", r.frames,
                                "video_type", VIDEO_TYPE_H264, "audio_format", r.audio ? "AAC" : "",
                                "event_size", state.file(r.file).length() / 1048576.0)));
                lists.add(map("camera_id", camId, "dsId", 0, "mountId", 0, "archId", 0, "total", events.size(),
                        "event", events, "event_map", motionMap(camId, from, Math.min(to, now()))));
            }
            cameras.add(lists);
        }
        return ok(map("cameras", cameras));
    }

    /** The camera's motion from..to as [count of 5-second units, TimelineType] runs (0 none, 1 motion). */
    private List<int[]> motionMap(int camId, long from, long to) {
        List<int[]> runs = new ArrayList<>();
        long cursor = from;
        List<NasState.Motion> motions = state.motions.stream().filter(m -> m.camId == camId)
                .sorted(Comparator.comparingLong(m -> m.start)).toList();
        for (NasState.Motion m : motions) {
            long stop = Math.min(m.stop == 0 ? now() : m.stop, to);
            long gap = (Math.max(m.start, cursor) - cursor) / 5;
            if (stop <= cursor + gap * 5) {
                continue;
            }
            if (gap > 0) {
                runs.add(new int[]{(int) gap, 0});
            }
            cursor += gap * 5;
            int units = (int) Math.max(1, (stop - cursor + 4) / 5);
            runs.add(new int[]{units, 1});
            cursor += units * 5L;
        }
        return runs;
    }

    /** Starts a recording file in the camera's folder for a live stream, or null if the camera is gone. */
    NasState.Recording startLiveRecording(int camId, boolean audio) {
        synchronized (state) {
            NasState.Camera cam = state.cameras.get(camId);
            if (cam == null) {
                return null;
            }
            long now = now();
            File f = unique(state.file(cam.folder), safe(cam.name) + "-" + stamp(now), ".h264");
            int[] wh = resolution(cam);
            NasState.Recording r = state.addRecording(f, "live", now, now, wh[0], wh[1], audio);
            r.recording = true;
            state.save();
            log("recording camera " + camId + " to " + r.file);
            return r;
        }
    }

    void finishRecording(NasState.Recording r) {
        synchronized (state) {
            r.recording = false;
            r.stopTime = now();
            state.save();
            log("recording " + r.file + " finished: " + r.frames + " frames, " + (r.stopTime - r.startTime) + " s");
        }
    }

    /** Notes a motion frame from the camera's event stream; returns true when the motion state changed. */
    boolean motion(int camId, boolean triggered) {
        synchronized (state) {
            NasState.Motion open = state.motions.stream().filter(m -> m.camId == camId && m.stop == 0)
                    .findFirst().orElse(null);
            if (triggered == (open != null)) {
                return false;
            }
            if (triggered) {
                NasState.Motion m = new NasState.Motion();
                m.camId = camId;
                m.start = now();
                state.motions.add(m);
            } else {
                open.stop = Math.max(now(), open.start + 1);
            }
            state.save();
            return true;
        }
    }

    // ---- snapshots ----

    private Response saveSnapshot(Map<String, String> p) throws Exception {
        byte[] jpeg;
        try {
            jpeg = Base64.getDecoder().decode(str(p, "imageData").replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new ApiError(401);
        }
        if (jpeg.length != num(p, "byteSize", -1)) {
            throw new ApiError(401);
        }
        NasState.Snapshot snap = new NasState.Snapshot();
        snap.id = state.newId();
        snap.camName = str(p, "camName");
        NasState.Camera cam = state.cameraByName(snap.camName);
        snap.camId = cam == null ? 0 : cam.id;
        snap.createdTm = num(p, "createdTm", now());
        snap.width = (int) num(p, "width", 0);
        snap.height = (int) num(p, "height", 0);
        File f = unique(state.file("snapshots"), safe(snap.camName) + "-" + stamp(snap.createdTm), ".jpg");
        Files.write(f.toPath(), jpeg);
        snap.file = state.relative(f);
        state.snapshots.add(snap);
        state.save();
        log("  snapshot " + snap.id + " saved as " + snap.file + " (" + jpeg.length + " bytes)");
        return ok(map("snapshotId", snap.id, "createTime", snap.createdTm, "blShareAvail", true, "success", true));
    }

    private NasState.Snapshot snapshot(int id) throws ApiError {
        return state.snapshots.stream().filter(s -> s.id == id).findFirst().orElseThrow(() -> new ApiError(400));
    }

    /** Snapshots that match the filter fields (locked 1 = locked, 2 = not; from, to; camId), newest first. */
    private List<NasState.Snapshot> snapshots(Map<String, String> p) throws ApiError {
        long locked = num(p, "locked", 0), from = num(p, "from", 0), to = num(p, "to", 0);
        NasState.Camera cam = p.containsKey("camId") ? state.cameras.get((int) num(p, "camId", 0)) : null;
        Predicate<NasState.Snapshot> ofCamera = s -> !p.containsKey("camId")
                || (cam != null && (s.camId == cam.id || cam.name.equals(s.camName)));
        return state.snapshots.stream().filter(ofCamera)
                .filter(s -> (locked != 1 || s.locked) && (locked != 2 || !s.locked))
                .filter(s -> (from == 0 || s.createdTm >= from) && (to == 0 || s.createdTm <= to))
                .sorted(Comparator.comparingLong((NasState.Snapshot s) -> s.createdTm).reversed())
                .toList();
    }

    // ---- edge upload ----

    private Response uploadEdge(Map<String, String> p, Map<String, String> files) throws Exception {
        NasState.Camera cam = camera((int) num(p, "cameraId", 0));
        String upload = files.get("edgeFile");
        if (upload == null) {
            throw new ApiError(101);
        }
        long start = num(p, "startTime", 0), stop = num(p, "stopTime", 0);
        String original = p.getOrDefault("edgeFile", "");
        File f = unique(state.file(cam.folder), safe(cam.name) + "-edge-" + stamp(start),
                original.contains(".") ? original.substring(original.lastIndexOf('.')) : ".mp4");
        Files.copy(Path.of(upload), f.toPath());
        NasState.Recording r = state.addRecording(f, "upload", start, stop, (int) num(p, "videoWidth", 0),
                (int) num(p, "videoHeight", 0), !"0".equals(cam.params.getOrDefault("audioCodec", "0")));
        r.locked = num(p, "isLocked", 0) == 1;
        state.save();
        log("  edge recording " + original + " (" + f.length() + " bytes) stored as " + r.file);
        return ok(null);
    }

    // ---- helpers ----

    private static Response ok(Object data) {
        return json(data == null ? map("success", true) : map("success", true, "data", data));
    }

    private static Response json(Object reply) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", GSON.toJson(reply));
    }

    private static Response text(Response.Status status, String text) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, text);
    }

    private static Response file(File f, String mime, boolean attachment) throws IOException, ApiError {
        if (!f.isFile()) {
            throw new ApiError(400);
        }
        Response r = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(f), f.length());
        if (attachment) {
            r.addHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        }
        return r;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, limit > 0 ? Math.min(from + limit, list.size()) : list.size());
    }

    /** Some fields come wrapped in double quotes ("\"1,2\""); others bare. */
    static String unquote(String v) {
        return v != null && v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    private static String str(Map<String, String> p, String key) throws ApiError {
        String v = p.get(key);
        if (v == null) {
            throw new ApiError(101);
        }
        return unquote(v);
    }

    private static long num(Map<String, String> p, String key, long def) throws ApiError {
        String v = unquote(p.get(key));
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(101);
        }
    }

    /** Ids from "1,2" (or "\"1,2\""). */
    private static Set<Integer> ids(String list) throws ApiError {
        Set<Integer> ids = new HashSet<>();
        for (String id : unquote(list).split(",")) {
            try {
                if (!id.isBlank()) {
                    ids.add(Integer.parseInt(id.trim()));
                }
            } catch (NumberFormatException e) {
                throw new ApiError(101);
            }
        }
        return ids;
    }

    /** Ids from [{"dsId":0,"id":"0:5"}, ...]: the number after the colon. */
    private static List<Integer> jsonIds(String list) throws ApiError {
        List<Integer> ids = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
                String id = e.isJsonObject() ? ((JsonObject) e).get("id").getAsString() : e.getAsString();
                ids.add(Integer.parseInt(id.substring(id.lastIndexOf(':') + 1)));
            }
        } catch (RuntimeException e) {
            throw new ApiError(101);
        }
        return ids;
    }

    static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._ ()-]", "_");
    }

    static String stamp(long seconds) {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(seconds * 1000));
    }

    /** A file name in dir that is not taken yet: base + ext, else base-2 + ext, ... */
    static File unique(File dir, String base, String ext) {
        dir.mkdirs();
        File f = new File(dir, base + ext);
        for (int n = 2; f.exists(); n++) {
            f = new File(dir, base + "-" + n + ext);
        }
        return f;
    }

    private static String randomId() {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void log(String message) {
        System.out.println("[nas " + LocalTime.now().withNano(0) + "] " + message);
    }
}
