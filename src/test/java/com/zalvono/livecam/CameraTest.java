package com.zalvono.livecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvono.livecam.activities.LoginActivity;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.websockets.CommuWebsocket;
import com.zalvono.svslib.core.define.SVSDefine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera tab and its control socket: the server asks for the stream, the user starts the
 * camera, the server's commands reach the phone. Under Robolectric no frame is encoded (the
 * codec's input surface and the camera's frames are native), so a stream carries its media-info.
 */
public class CameraTest extends AppTest {
    /** The started state is static: stopped, it does not resume in the next test's main screen. */
    @After
    public void stopCamera() {
        CameraService.setEnabled(false);
    }

    @Test
    public void startedCameraStreamsToTheServer() {
        MainActivity main = loginAndPair();
        driver.waitFor(() -> server.getReply(1) != null, 10000);
        assertTrue(server.getReply(1).contains("The camera is not enabled in mobile"));

        main.findViewById(R.id.btn_play_stop).performClick();
        driver.waitFor(this::streaming, 15000);
        assertTrue(recordingWithAudio());
        driver.waitFor(() -> main.findViewById(R.id.img_rec_icon).isShown(), 10000);
    }

    @Test
    public void missedKeepAliveLeadsToANewLogin() {
        loginAndPair();
        driver.waitFor(server::isAppConnected, 10000);
        int logins = logins();
        server.setKeepAliveAnswered(false);
        driver.waitFor(() -> logins() > logins, 20000);
        server.setKeepAliveAnswered(true);
        driver.waitFor(() -> server.isAppConnected() && CommuWebsocket.getInstance().isConnected(), 20000);
    }

    @Test
    public void stopStreamClosesTheStreamSocket() {
        MainActivity main = startCamera();
        int token = server.sendCommand("stopStream live");
        driver.waitFor(() -> !streaming() && server.getReply(token) != null, 10000);
        assertTrue(server.getReply(token).contains("\"success\":true"));
        driver.waitFor(() -> !main.findViewById(R.id.img_rec_icon).isShown(), 10000);
        assertTrue(CameraService.isEnabled());
    }

    @Test
    public void serverCommandsReachTheirHandlers() {
        MainActivity main = startCamera();
        command("enableLed on");
        assertTrue(PrefUtils.isFlashLightEnabled());
        assertTrue(main.findViewById(R.id.osd_light).isSelected());

        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        command("enableAudioOut on");
        driver.waitFor(() -> main.findViewById(R.id.img_two_way_audio).isShown(), 10000);
        command("sendAudioOut " + Base64.getEncoder().encodeToString(new byte[1600]));
        driver.waitFor(() -> played.get() >= 1600, 10000);
    }

    @Test
    public void privilegeUpdateWithoutThePairRightUnpairs() {
        startCamera();
        // the live-view snapshot right is taken, then given back while the pair right is taken
        command("privUpdated 0 01");
        char[] onlyPairTaken = new char[SVSDefine.PRIV_OPER.PRIV_LIVECAM_PAIR.ordinal() + 1];
        Arrays.fill(onlyPairTaken, '0');
        onlyPairTaken[onlyPairTaken.length - 1] = '1';
        server.sendCommand("privUpdated 0 " + new String(onlyPairTaken));
        LoginActivity login = driver.waitFor(LoginActivity.class, 10000);
        assertEquals(login.getString(R.string.error_no_privilege_to_pair),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** From the first start to a started camera whose live stream the server receives. */
    private MainActivity startCamera() {
        MainActivity main = loginAndPair();
        driver.waitFor(server::isAppConnected, 10000);
        main.findViewById(R.id.btn_play_stop).performClick();
        driver.waitFor(this::streaming, 15000);
        return main;
    }

    private void command(String line) {
        int token = server.sendCommand(line);
        driver.waitFor(() -> server.getReply(token) != null, 10000);
        driver.settle();
    }

    private int logins() {
        return Collections.frequency(server.getCalls(), "SYNO.SurveillanceStation.Info SetLoginInfo");
    }

    /** The server writes a live recording while a live stream socket is open. */
    private boolean streaming() {
        return recordings().stream().anyMatch(r -> r.recording);
    }

    private boolean recordingWithAudio() {
        return recordings().stream().anyMatch(r -> r.source.equals("live") && r.audio);
    }
}
