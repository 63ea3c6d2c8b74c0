/*
 * Login response whose data holds a session id, a did value and a portal-port flag, read only
 * through getters.
 */
package com.zalvono.livecam.vos.dsmwebapi;

import com.zalvono.livecam.vos.BasicVo;

public class LoginVo extends BasicVo {
    private SidVo data;

    public SidVo getData() {
        return data;
    }

    /**
     * Field names differ from the getter names; for example, is_portal_port is read by
     * isPortalPort.
     */
    public class SidVo {
        private String did;
        private boolean is_portal_port;
        private String sid;

        public String getDid() {
            return did;
        }

        public String getSid() {
            return sid;
        }

        public boolean isPortalPort() {
            return is_portal_port;
        }
    }
}
