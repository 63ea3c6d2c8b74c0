/*
 * Result of saving a camera: a camera id plus a list of per-camera details, of which the getters
 * read only the first.
 */
package com.zalvono.livecam.vos.sswebapi;

import com.zalvono.livecam.vos.BasicVo;

import java.util.ArrayList;

public final class SrvCamSaveVo extends BasicVo {
  private DataVo data;

  public int getCamId() {
    return data.id;
  }

  /**
   * This getter and the two below take element 0, so an empty cameras list throws
   * IndexOutOfBoundsException and a null data or list throws NullPointerException.
   */
  public int getCamIdOnRec() {
    return data.cameras.get(0).idOnRecServer;
  }

  public String getSharePath() {
    return data.cameras.get(0).recSharePath;
  }

  public String getNewCamName() {
    return data.cameras.get(0).newName;
  }

  public final class DataVo {
    /**
     * Starts at -1 when the object is constructed normally.
     */
    private int id = -1;
    private ArrayList<CameraVo> cameras;

    public final int getId() {
      return id;
    }
  }

  private final class CameraVo {
    private int idOnRecServer;
    private String newName;
    private String recSharePath;
  }
}
