/*
 * Response for a timeline event query, holding a two-dimensional array of per-camera groups. Each
 * group holds an event array, a total, an event map and several ids. Each event carries ids, a
 * name, start and stop times in seconds, an image size and a possibly null edge profile, and a
 * non-null profile marks the event as edge mode. Setters let callers change an event's ids, times
 * and profile after the object is filled.
 */
package com.zalvono.livecam.vos.sswebapi;

import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.vos.BasicVo;

import java.util.Date;

public class SrvTimelineEventQueryVo extends BasicVo {
  private SrvCamerasEventVo data;

  public SrvCamerasEventVo getData() {
    return data;
  }

  public static class SrvCamEvt {
    private int id;
    private int id_on_RecServer;
    private int dsId;
    private int cameraId;
    private String name;
    private long startTime;
    private long stopTime;
    private int img_width;
    private int img_height;

    private EdgeProfile edgeProfile;

    public int getId() {
      return id;
    }

    public int getIdOnRecServer() {
      return id_on_RecServer;
    }

    public int getDsId() {
      return dsId;
    }

    public void setDsId(int dsId) {
      this.dsId = dsId;
    }

    public int getCameraId() {
      return cameraId;
    }

    public void setCameraId(int cameraId) {
      this.cameraId = cameraId;
    }

    public String getName() {
      return name;
    }

    /**
     * Times are stored in seconds and scaled to milliseconds for Date, so 1500 becomes 1,500,000
     * ms after the epoch.
     */
    public Date getStartDate() {
      return new Date(getStartTime() * 1000);
    }

    public long getStartTime() {
      return startTime;
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    public Date getStopDate() {
      return new Date(getStopTime() * 1000);
    }

    public long getStopTime() {
      return stopTime;
    }

    public void setStopTime(long stopTime) {
      this.stopTime = stopTime;
    }

    public int getImgWidth() {
      return img_width;
    }

    public int getImgHeight() {
      return img_height;
    }

    public EdgeProfile getEdgeProfile() {
      return edgeProfile;
    }

    /**
     * Passing null switches isEdgeMode back to false.
     */
    public void setEdgeProfile(EdgeProfile profile) {
      this.edgeProfile = profile;
    }

    /**
     * True exactly when the edge profile is non-null.
     */
    public boolean isEdgeMode()
    {
      return edgeProfile != null;
    }
  }

  @SuppressWarnings("unused")
  public static class SrvCamEventsVo {
    private SrvCamEvt[] event;
    private int total;
    /**
     * getEventMap returns this array itself, so changes made through the returned array affect
     * this object.
     */
    private int[][] event_map;
    private int mountId;
    private int dsId;
    private int camera_id;
    private int volume;

    public int getCameraId() {
      return camera_id;
    }

    public int getDsId() {
      return dsId;
    }

    public SrvCamEvt[] getEvent() {
      return event;
    }

    public void setEvent(SrvCamEvt[] event) {
      this.event = event;
    }

    public int[][] getEventMap() {
      return event_map;
    }

    public int getMountId() {
      return mountId;
    }

    public int getTotal() {
      return total;
    }

    public int getVolume() {
      return volume;
    }
  }

  public class SrvCamerasEventVo {
    /**
     * getCameras returns this nested array itself rather than a copy.
     */
    private SrvCamEventsVo[][] cameras;

    public SrvCamEventsVo[][] getCameras() {
      return cameras;
    }
  }
}
