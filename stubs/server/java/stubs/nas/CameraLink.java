// Part of the stand-in for the NAS surveillance server (see NasServer and README.md).
package stubs.nas;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's websockets under /ss_mobile_task/: the control socket (subprotocol "communication")
 * that carries connect/keepAlive from the app and the server's commands to it, and the stream
 * sockets (subprotocol "stream", ?dstSockName=...) that the app opens when asked by startStream.
 */
class CameraLink {

    static final String USAGE = "startStream live|event, stopStream live|event, enableLed on|off, "
            + "enableAudioOut on|off, sendAudioOut <raw mu-law file or base64 text>, "
            + "privUpdated <userPriv> <strInaAdvancedPriv>, unpairCamera, restrictConnect";
    /** sendAudioOut chunk: 100 ms of 8000 Hz two-channel G.711 mu-law, as the app's player takes it. */
    private static final int AUDIO_CHUNK = 1600;
    private static final Pattern MOTION = Pattern.compile("IsTrig:(\\d+) Level:(\\d+)");

    private final NasServer server;
    private ControlSocket control;
    private int connectedCamId;
    private int nextToken = 1;
    private int nextStream = 1;
    /** Commands sent, by token, until the app answers. */
    private final Map<Integer, String> sent = new HashMap<>();
    /** Stream names asked for by startStream that no socket has opened yet, with their path. */
    private final Map<String, String> pending = new HashMap<>();
    /** Paths whose startStream the app refused (camera not started): asked again at its keepAlive. */
    private final Set<String> refused = new HashSet<>();
    /** Paths (live, event) whose stream socket is open. */
    private final Map<String, StreamSocket> streams = new HashMap<>();
    final Map<Integer, String> replies = new ConcurrentHashMap<>();
    final Map<String, Long> frameCounts = new ConcurrentHashMap<>();
    /** False: keepAlive goes unanswered, as from a server that stopped answering. */
    volatile boolean answerKeepAlive = true;

    CameraLink(NasServer server) {
        this.server = server;
    }

    synchronized boolean isConnected() {
        return control != null && connectedCamId != 0;
    }

    synchronized boolean isPending(String dstSockName) {
        return pending.containsKey(dstSockName);
    }

    @SuppressWarnings("deprecation")
    synchronized NanoWSD.WebSocket open(NanoHTTPD.IHTTPSession s) {
        String dst = s.getParms().get("dstSockName");
        return dst == null ? new ControlSocket(s) : new StreamSocket(s, dst, pending.remove(dst), connectedCamId);
    }

    /** Closes the control socket, if the app has one open. */
    synchronized void closeControl() {
        if (control != null) {
            try {
                control.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "session ended", false);
            } catch (IOException e) {
                NasServer.log("control socket: cannot close: " + e);
            }
        }
    }

    /** Starts or stops the camera's streams after Enable/Disable or MDParamSave, if it is the connected one. */
    synchronized void cameraChanged(NasState.Camera cam) {
        if (control == null || cam.id != connectedCamId) {
            return;
        }
        syncStream("live", cam.enabled);
        syncStream("event", cam.enabled && cam.mdSource == 0);
    }

    private void syncStream(String path, boolean wanted) {
        boolean running = streams.containsKey(path) || pending.containsValue(path);
        if (wanted && !running) {
            sendCommand("startStream " + path);
        } else if (!wanted && running) {
            pending.values().remove(path);
            if (streams.containsKey(path)) {
                sendCommand("stopStream " + path);
            }
        }
    }

    /** Sends a command line to the app and returns the token of the (last) message sent. */
    synchronized int sendCommand(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String type = words[0];
        String arg = words.length > 1 ? words[1].trim() : "";
        Map<String, Object> m = NasServer.map("type", type);
        switch (type) {
            case "startStream":
            case "stopStream":
                if (!arg.equals("live") && !arg.equals("event")) {
                    throw new IllegalArgumentException(type + " needs live or event");
                }
                m.put("path", arg);
                refused.remove(arg);
                if (type.equals("startStream")) {
                    String dst = arg + "-" + nextStream++;
                    m.put("dstSockName", dst);
                    pending.put(dst, arg);
                }
                break;
            case "enableLed":
            case "enableAudioOut":
                if (!arg.equals("on") && !arg.equals("off")) {
                    throw new IllegalArgumentException(type + " needs on or off");
                }
                m.put("enable", arg.equals("on"));
                break;
            case "sendAudioOut":
                return sendAudio(arg);
            case "privUpdated": {
                String[] a = arg.split("\\s+");
                if (a.length != 2 || !a[0].matches("\\d+")) {
                    throw new IllegalArgumentException("privUpdated needs <userPriv> <strInaAdvancedPriv>");
                }
                server.setPrivileges(Integer.parseInt(a[0]), a[1]);
                m.put("userPriv", Integer.parseInt(a[0]));
                m.put("strInaAdvancedPriv", a[1]);
                break;
            }
            case "unpairCamera":
            case "restrictConnect":
                break;
            default:
                throw new IllegalArgumentException("unknown command '" + type + "'; commands: " + USAGE);
        }
        return send(m, line.trim(), true);
    }

    private int sendAudio(String arg) {
        byte[] audio;
        try {
            File f = new File(arg);
            audio = f.isFile() ? Files.readAllBytes(f.toPath()) : Base64.getDecoder().decode(arg);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("sendAudioOut needs a readable file or base64 text: " + e.getMessage());
        }
        int token = 0;
        for (int off = 0; off < audio.length; off += AUDIO_CHUNK) {
            byte[] chunk = Arrays.copyOfRange(audio, off, Math.min(off + AUDIO_CHUNK, audio.length));
            token = send(NasServer.map("type", "sendAudioOut", "data", Base64.getEncoder().encodeToString(chunk),
                    "size", chunk.length), "sendAudioOut", false);
            if (off + AUDIO_CHUNK < audio.length) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        NasServer.log("sent sendAudioOut: " + audio.length + " bytes in " + (audio.length + AUDIO_CHUNK - 1) / AUDIO_CHUNK + " messages");
        return token;
    }

    private int send(Map<String, Object> message, String label, boolean print) {
        if (control == null) {
            throw new IllegalStateException("no app is connected");
        }
        int token = nextToken++;
        message.put("token", token);
        sent.put(token, label);
        String json = NasServer.GSON.toJson(message);
        control.sendText(json);
        if (print) {
            NasServer.log("sent " + json);
        }
        return token;
    }

    private void count(String type, long n) {
        frameCounts.merge(type, n, Long::sum);
    }

    /** The control socket: connect, keepAlive and the replies to commands. */
    private class ControlSocket extends NanoWSD.WebSocket {

        ControlSocket(NanoHTTPD.IHTTPSession s) {
            super(s);
        }

        void sendText(String text) {
            try {
                send(text);
            } catch (IOException e) {
                NasServer.log("control socket: cannot send: " + e);
            }
        }

        @Override
        protected void onOpen() {
            NasServer.log("control socket open");
            synchronized (CameraLink.this) {
                control = this;
                connectedCamId = 0;
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            String text = frame.getTextPayload();
            try {
                JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
                String type = obj.has("type") ? obj.get("type").getAsString() : "";
                if (type.equals("connect")) {
                    connect(obj.get("camId").getAsInt());
                    return;
                }
                if (type.equals("keepAlive")) {
                    keepAlive();
                    return;
                }
                synchronized (CameraLink.this) {
                    int token = obj.has("token") ? obj.get("token").getAsInt() : 0;
                    replies.put(token, text);
                    String label = sent.remove(token);
                    NasServer.log("app answered " + label + ": " + text);
                    if (label != null && label.startsWith("startStream ") && !obj.get("success").getAsBoolean()) {
                        pending.values().remove(label.substring(12));
                        refused.add(label.substring(12));
                    }
                }
            } catch (RuntimeException e) {
                NasServer.log("control socket: cannot handle " + text + ": " + e);
            }
        }

        /** Answers, then asks again for the refused streams that the camera should still send. */
        private void keepAlive() {
            if (!answerKeepAlive) {
                NasServer.log("keepAlive not answered");
                return;
            }
            NasState.Camera cam;
            synchronized (server.state) {
                cam = server.state.cameras.get(connectedCamId);
            }
            synchronized (CameraLink.this) {
                sendText("{\"type\":\"keepAliveResp\"}");
                if (cam != null && !refused.isEmpty()) {
                    refused.clear();
                    cameraChanged(cam);
                }
            }
        }

        /** Looks the camera up before taking the link's lock: the lock order is state, then link. */
        private void connect(int camId) {
            NasState.Camera cam;
            synchronized (server.state) {
                cam = server.state.cameras.get(camId);
            }
            synchronized (CameraLink.this) {
                connectTo(cam, camId);
            }
        }

        private void connectTo(NasState.Camera cam, int camId) {
            if (cam == null) {
                NasServer.log("app connected as camera " + camId + ", which is not paired");
                sendText(NasServer.GSON.toJson(NasServer.map("type", "connectResp", "success", false,
                        "errorMsg", "camera " + camId + " is not paired")));
                return;
            }
            connectedCamId = camId;
            sendText("{\"type\":\"connectResp\",\"success\":true}");
            NasServer.log("app connected as camera " + camId + " '" + cam.name + "'");
            cameraChanged(cam);
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            NasServer.log("control socket closed");
            synchronized (CameraLink.this) {
                if (control == this) {
                    control = null;
                    connectedCamId = 0;
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            NasServer.log("control socket: " + e);
        }
    }

    /**
     * A stream socket: frames of "Content-Type: t\r\nContent-Length: n\r\n\r\n" + payload. A live
     * stream's video goes to a recording file; the event stream's motion frames to the motion list.
     */
    private class StreamSocket extends NanoWSD.WebSocket {
        private final String name;
        private final String path;
        private final int camId;
        private NasState.Recording recording;
        private OutputStream out;
        private long lastReport;

        StreamSocket(NanoHTTPD.IHTTPSession s, String name, String path, int camId) {
            super(s);
            this.name = name;
            this.path = path;
            this.camId = camId;
        }

        @Override
        protected void onOpen() {
            NasServer.log("stream socket " + name + " open (camera " + camId + ")");
            synchronized (CameraLink.this) {
                streams.put(path, this);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            byte[] b = frame.getBinaryPayload();
            int pos = 0;
            while (pos < b.length) {
                int end = indexOf(b, pos);
                if (end < 0) {
                    NasServer.log(name + ": " + (b.length - pos) + " bytes without a header");
                    return;
                }
                String type = "?";
                int length = b.length - end - 4;
                for (String header : new String(b, pos, end - pos, StandardCharsets.ISO_8859_1).split("\r\n")) {
                    if (header.startsWith("Content-Type:")) {
                        type = header.substring(13).trim();
                    } else if (header.startsWith("Content-Length:")) {
                        length = Math.min(length, Integer.parseInt(header.substring(15).trim()));
                    }
                }
                handle(type, b, end + 4, length);
                pos = end + 4 + length;
            }
        }

        private void handle(String type, byte[] b, int off, int length) {
            count(type, 1);
            String text = type.equals("media-info") || type.equals("motion")
                    ? new String(b, off, length, StandardCharsets.US_ASCII).trim() : null;
            try {
                if (type.equals("media-info")) {
                    NasServer.log(name + ": media-info " + text);
                    if (path.equals("live") && recording == null) {
                        recording = server.startLiveRecording(camId, text.contains("audio"));
                        out = recording == null ? null
                                : new FileOutputStream(server.state.file(recording.file), true);
                    }
                } else if (type.equals("video/h264")) {
                    if (out != null) {
                        out.write(b, off, length);
                        recording.frames++;
                    }
                } else if (type.equals("motion")) {
                    Matcher m = MOTION.matcher(text);
                    if (m.find() && server.motion(camId, m.group(1).equals("1"))) {
                        NasServer.log(name + ": motion " + (m.group(1).equals("1") ? "started" : "ended")
                                + " (level " + m.group(2) + ")");
                    }
                } else if (!type.equals("audio/aac")) {
                    NasServer.log(name + ": frame of type " + type + ", " + length + " bytes");
                }
            } catch (IOException e) {
                NasServer.log(name + ": cannot write the recording: " + e);
            }
            if (System.currentTimeMillis() - lastReport > 5000) {
                lastReport = System.currentTimeMillis();
                NasServer.log(name + ": received so far " + frameCounts);
            }
        }

        private int indexOf(byte[] b, int from) {
            for (int i = from; i + 3 < b.length; i++) {
                if (b[i] == '\r' && b[i + 1] == '\n' && b[i + 2] == '\r' && b[i + 3] == '\n') {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            NasServer.log("stream socket " + name + " closed; received " + frameCounts);
            synchronized (CameraLink.this) {
                streams.remove(path, this);
            }
            if (path.equals("event")) {
                server.motion(camId, false);
            }
            if (recording != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    NasServer.log(name + ": " + e);
                }
                server.finishRecording(recording);
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            NasServer.log(name + ": " + e);
        }
    }
}
