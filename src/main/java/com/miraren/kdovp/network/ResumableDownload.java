/*
 * Downloads a URL into a file under the app's data directory, resuming a partial copy with an HTTP
 * Range request when possible. fetch runs the steps in a fixed order: buildFilePath sets filePath,
 * readRemoteHeaders uses it with a HEAD request to set contentLength and startFresh, and download
 * reads all three. A resume happens only when the partial file is shorter than the remote length
 * and the server's Last-Modified matches the value given to the constructor. Exceptions are
 * swallowed throughout, and the result reports only whether the byte count reached the remote
 * length.
 */
package com.miraren.kdovp.network;

import android.content.Context;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.kdovp.models.CTFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResumableDownload {

    private Context context;
    private int timeout;
    /**
     * Compared with the server's header to decide whether a resume is allowed. After a fresh
     * download it is replaced by the new header, so getLastModified gives the value to pass on a
     * later attempt.
     */
    private String lastModified;
    private String filePath;
    private File file;
    private boolean startFresh;
    private long contentLength = 0;

    public ResumableDownload(Context context, String lastModified) {
        this.context = context;
        this.lastModified = lastModified;
        timeout = 20 * 1000;
        startFresh = true;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * Returns true only when the bytes on disk reach the length that the HEAD request reported.
     */
    public boolean fetch(String pathString) {

        filePath = buildFilePath(pathString);

        readRemoteHeaders(pathString);

        return download(pathString);
    }

    private String buildFilePath(String pathString) {

        String storageDir = CTFileUtils.getDataDirectory(context, context.getResources().getString(R.string.app_name)
                + File.separator + ".rdl");

        // The file name is a hash of the URL, so the same URL maps to the same partial file across
        // attempts.
        String hashedFileName = AppUtils.hashedFileName(pathString);

        return storageDir + File.separator + hashedFileName;
    }

    private void readRemoteHeaders(String pathString) {
        //read the remote headers

        try {
            URL url = new URL(pathString);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("HEAD");
            urlc.setReadTimeout(timeout);
            urlc.setConnectTimeout(timeout);
            // Reading a header field makes the HEAD request actually go out. getContentLength
            // gives -1 when the header is absent.
            String lastModif = urlc.getHeaderField("Last-Modified");
            contentLength = urlc.getContentLength();

            file = new File(filePath);

            //decide wether to fetch the file from the beginning or the middle
            startFresh = !file.exists() || (file.length() >= contentLength) || lastModif == null || !lastModif.equalsIgnoreCase(lastModified);

            urlc.disconnect();
        }
        catch(Exception ex){
            //ignore
        }
    }

    private boolean download(String pathString){

        boolean fileDownloaded = false;

        FileOutputStream writer = null;
        InputStream reader = null;

        long total = 0;
        HttpURLConnection httpConnection = null;
        try
        {
            httpConnection = openConnection2(pathString);

            if(!startFresh)
            {
                // Requests everything after the bytes already stored, for example "bytes=4000-".
                String byteRange = "bytes=" + file.length() + "-";
                httpConnection.setRequestProperty("Range", byteRange);
            }
            reader = new BufferedInputStream(httpConnection.getInputStream(), 8192);

            // Any reply other than 206 Partial Content means the whole body is coming, so the file
            // is rewritten from the start.
            if(!startFresh && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                startFresh = true;

            //resume: append to the partial file
            if(!startFresh)
            {
                // The running total counts from the stored length so it can be compared with the
                // full remote length.
                total = file.length();
                writer = new FileOutputStream(filePath, true);
            }
            //overwrite
            else
            {
                writer = new FileOutputStream(filePath);
                lastModified = httpConnection.getHeaderField("Last-Modified");
            }

            byte[] buffer = new byte[8192];
            int readNum = 0;
            while ((readNum = reader.read(buffer)) != -1)
            {
                total += readNum;
                writer.write(buffer, 0, readNum);

                // Completion is judged against the HEAD length, not this response's length. For
                // example, 4000 bytes stored plus 6000 read reaches 10000.
                if(total == contentLength)
                {
                    total = 0;
                    fileDownloaded = true;
                }
            }

            writer.close();
            reader.close();

            if(httpConnection != null)
                httpConnection.disconnect();
        }
        catch (Exception ex)
        {
            //ignore
        }
        finally
        {
            // The streams may already have been closed on the success path. Closing them again is
            // attempted, and any exception is ignored.
            try
            {
                if(writer != null)
                    writer.close();

                if(reader != null)
                    reader.close();

                if(httpConnection != null)
                    httpConnection.disconnect();
            }
            catch (Exception ex)
            {
                //ignore
            }
        }

        return fileDownloaded;
    }

    /**
     * Returns null if the URL or connection can't be created. download then fails inside its try
     * block and returns false.
     */
    private HttpURLConnection openConnection2(String pathString) {

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(pathString).openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
        } catch (Exception ex) {
        }

        return conn;
    }
}
