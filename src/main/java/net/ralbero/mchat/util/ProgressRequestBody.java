/*
 * Uploads a file as an OkHttp request body by reading it in 2048-byte chunks. Before it writes
 * each chunk to the sink, it posts a BusProgressUpdate on the default EventBus with the bytes sent
 * so far and the file length.
 */
package net.ralbero.mchat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.ralbero.mchat.events.BusProgressUpdate;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.greenrobot.eventbus.EventBus;

// Custom RequestBody für Fortschrittsverfolgung
public class ProgressRequestBody extends RequestBody {
    private File file;
    private String mediaSubtype;

    public ProgressRequestBody(File file, String mediaSubtype) {
        this.mediaSubtype = mediaSubtype;
        this.file = file;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaSubtype+"/*");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once, so every event reports the same total; a 5000-byte file read in
        // full chunks posts 2048, 4096 and 5000.
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream in = new FileInputStream(file);
        long uploaded = 0;

        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                // Senden Sie den Fortschritt über den EventBus
                EventBus.getDefault().post(new BusProgressUpdate(uploaded,fileLength));
                sink.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
