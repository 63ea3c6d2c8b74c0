/*
 * Response carrying encryption parameters: a cipher key, a cipher token, a public key and a server
 * time, all read only through getters.
 */
package com.zalvono.livecam.vos.dsmwebapi;

import com.zalvono.livecam.vos.BasicVo;

public class EncryptVo extends BasicVo {
    private CipherDataVo data;

    public CipherDataVo getData() {
        return data;
    }

    public class CipherDataVo {
        private String cipherkey;
        private String ciphertoken;
        private String public_key;
        private int server_time;

        public String getCipherKey() {
            return cipherkey;
        }

        public String getCipherToken() {
            return ciphertoken;
        }

        public String getPublicKey() {
            return public_key;
        }

        /**
         * The server time is held as an int as received; no unit conversion happens here.
         */
        public int getServerTime() {
            return server_time;
        }
    }
}
