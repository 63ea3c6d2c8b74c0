package com.zalvono.lib.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

/**
 * Uploads a file as a request body, telling its listener the bytes sent so far (with the file's path).
 */
public class NotifierHttpPutEntity extends FileEntity {
    private ProgressUpdateListener mListener;

    public NotifierHttpPutEntity(File file) {
        super(file, ContentType.APPLICATION_OCTET_STREAM);
    }

    public void setOnProgressUpdate(ProgressUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            NotifierHttpGetEntity.copy(in, out, mListener, file.getPath());
        }
    }
}
