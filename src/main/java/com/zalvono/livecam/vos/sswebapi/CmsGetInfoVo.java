/*
 * Response describing central management settings: an enable flag and a mode stored as a number.
 */
package com.zalvono.livecam.vos.sswebapi;

import com.zalvono.livecam.vos.BasicVo;

public class CmsGetInfoVo extends BasicVo {
  private CmsGetInfoVoData data;

  public CmsGetInfoVoData getData() {
    return data;
  }

  public enum CMS_MODE {
    CMS_DISABLE,
    CMS_HOST_SERVER,
    CMS_REC_SERVER,
    CMS_FAILOVER_SERVER,
  }

  public class CmsGetInfoVoData {
    private boolean central_enable;
    private int central_mode;

    public boolean getCentralEnable() {
      return central_enable;
    }

    /**
     * Maps the stored number to the enum by ordinal, so 0 is CMS_DISABLE and 2 is CMS_REC_SERVER;
     * any value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public CMS_MODE getCentralMode() {
      return CMS_MODE.values()[central_mode];
    }
  }
}
