/*
 * Represents a snapshot list reply: a total count plus a list of entries. Each entry carries its
 * metadata, a Base64 thumbnail, and client-side state such as the selection flag and header text.
 * The outer getters reach through the private data object without checking it. Each entry decodes
 * its thumbnail on first request and keeps only the bitmap after that.
 */
package com.zalvono.livecam.snapshot.vos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalvono.livecam.vos.BasicVo;

import java.util.ArrayList;

public final class SrvSnapshotListVo extends BasicVo {

    /**
     * getData, getTotal and size read through this field without a null check, so the reply must
     * contain it before they are called.
     */
    private DataVo data;

    public ArrayList<SnapshotVo> getData() {
        return data.data;
    }

    /**
     * The total comes from the reply itself, while size() counts only the entries held in the
     * list.
     */
    public int getTotal() {
        return data.total;
    }

    public int size() {
        return data.data.size();
    }

    /**
     * SrvSnapshotList.data.data[]
     */
    public final class SnapshotVo {
        private int id = -1;
        private String camName;
        private int createdTm;
        private String headerText;
        private String fileName;
        private String imageData; // thumbnail
        private int width;
        private int height;
        private boolean locked;
        /**
         * Client-side state. An entry with non-empty headerText makes isHeader true, so one list
         * can mix section headers with snapshots.
         */
        private boolean selected = false;
        private Bitmap decodedImg = null;

        public int getId() {
            return id;
        }

        public String getCamName() {
            return camName;
        }

        public int getCreatedTm() {
            return createdTm;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public void setCreatedTm(int createdTm) {
            this.createdTm = createdTm;
        }

        public String getHeaderText() {
            // Null becomes an empty string, so this getter never returns null.
            return headerText == null ? "" : headerText;
        }

        public void setHeaderText(String headerText) {
            this.headerText = headerText;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public boolean isHeader() {
            return headerText != null && !headerText.isEmpty();
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getFileName() {
            return fileName;
        }

        public Bitmap getThumbnailBitmap() {
            // Decoding happens once. imageData is cleared afterwards to release the Base64 text,
            // so later calls depend on decodedImg.
            if (decodedImg == null) {
                byte[] thumbnail = Base64.decode(imageData, Base64.DEFAULT);
                imageData = null;

                Bitmap originalBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                if (originalBitmap != null) {
                    // The decoded width is kept and the height is rescaled to the snapshot's
                    // height-to-width ratio. For example, width 1920, height 1080 and a
                    // 320-pixel-wide decode give 1080*320/1920 = 180. width must be non-zero for
                    // this division.
                    int scaledHeight = height * originalBitmap.getWidth() / width;
                    decodedImg = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth(),
                            scaledHeight, false);
                } else { // 1x1 placeholder when the thumbnail can't be decoded
                    // ALPHA_8 stores only alpha, so the pixel set below comes out fully opaque.
                    decodedImg = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                    decodedImg.setPixel(0, 0, 0xFF000000);
                }
            }
            return decodedImg;
        }
    }

    /**
     * SrvSnapshotList.data
     */
    private final class DataVo {
        private int total;
        private ArrayList<SnapshotVo> data;
    }

}
