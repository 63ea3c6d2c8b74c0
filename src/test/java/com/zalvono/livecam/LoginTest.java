package com.zalvono.livecam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void loginPairsAndOpensTheMainScreen() {
        loginAndPair();
        assertEquals(1, server.getCameras().size());
    }
}
