/*
 * Response listing recording shares with a total count; callers can get the whole list or look up
 * one share by its path.
 */
package com.zalvono.livecam.vos.sswebapi;

import com.zalvono.livecam.vos.BasicVo;

import java.util.ArrayList;

public final class SrvRecShareListVo extends BasicVo {
  private DataVo data;

  public int getTotal() {
    return data.total;
  }

  public ArrayList<RecShare> getRecShareList() {
    return data.sharelist;
  }

  /**
   * Scans the shares in order and returns the first whose path equals the argument, or null when
   * none matches; a share with a null path throws NullPointerException.
   */
  public RecShare getInfoByPath(String recSharePath) {
    for (RecShare recShare : data.sharelist) {
      if (recShare.getSharePath().equals(recSharePath)) {
        return recShare;
      }
    }
    return null;
  }

  private final class DataVo {
    private int total;
    private ArrayList<RecShare> sharelist;
  }

  public final class RecShare {
    private String shareName;
    private String shareVolume;
    private String sharePath;
    private float quota;

    public String getShareName() {
      return shareName;
    }

    public String getShareVolume() {
      return shareVolume;
    }

    public String getSharePath() {
      return sharePath;
    }

    /**
     * Casts the float quota to int, which drops the fraction toward zero, so 12.9 becomes 12.
     */
    public int getQuota() {
      return (int) quota;
    }

    /**
     * Joins the name and the volume, so name "video" and volume "volume1" give "video (volume1)".
     */
    public String getDisplayName() {
      return String.format("%s (%s)", getShareName(), getShareVolume());
    }
  }
}
