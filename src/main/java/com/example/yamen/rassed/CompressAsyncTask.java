package com.example.yamen.rassed;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares the report's video for upload in the background and hands the result back to
 * SendService.compressFinished on the main thread. The file goes to ONSR/VideoCompression on
 * external storage, the folder SendService empties once the report is sent.
 *
 * Stand-in: re-encoding the video is the device codec's work, which nothing here can do, so the
 * video is copied as it is instead of being compressed.
 */
public class CompressAsyncTask extends AsyncTask<Uri, Void, Uri> {
    SendService sendService;
    long mFilename;

    public CompressAsyncTask(SendService sendService) {
        this.sendService = sendService;
    }

    @Override
    protected Uri doInBackground(Uri... uris) {
        File source = new File(uris[0].getPath());
        File folder = new File(new File(Environment.getExternalStorageDirectory(), "ONSR"), "VideoCompression");
        folder.mkdirs();
        mFilename = System.currentTimeMillis();
        String name = source.getName();
        File target = new File(folder, mFilename + name.substring(name.lastIndexOf('.')));
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return Uri.fromFile(target);
        } catch (IOException e) {
            // the video is then sent as it was recorded
            return uris[0];
        }
    }

    @Override
    protected void onPostExecute(Uri result) {
        sendService.compressFinished(result, mFilename);
    }
}
