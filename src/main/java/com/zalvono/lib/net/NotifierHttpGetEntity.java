package com.zalvono.lib.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a download to a file, telling its listener the bytes written so far (with the file's path).
 */
public class NotifierHttpGetEntity {
    private static final int BUFFER_SIZE = 8192;

    private ProgressUpdateListener mListener;

    public void setOnProgressUpdate(ProgressUpdateListener listener) {
        mListener = listener;
    }

    public void writeTo(InputStream in, File dst) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            copy(input, out, mListener, dst.getPath());
        }
    }

    /**
     * Copies until the end of in; throws TransferCancelException once the thread is interrupted.
     */
    static void copy(InputStream in, OutputStream out, ProgressUpdateListener listener, String src) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long transferred = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new TransferCancelException();
            }
            out.write(buffer, 0, n);
            transferred += n;
            if (listener != null) {
                listener.onProgressUpdate(transferred, src);
            }
        }
    }
}
