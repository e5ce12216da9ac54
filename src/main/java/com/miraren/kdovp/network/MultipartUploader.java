/*
 * Builds and sends a multipart/form-data HTTP request by hand over HttpURLConnection. The
 * constructor opens the connection and its output stream at once, so the headers are fixed and
 * everything else is streamed. Callers add text fields and JPEG bitmap parts in the order they
 * should appear, then call finish exactly once; it appends device fields, writes the closing
 * boundary and reads the reply. Text goes through a PrintWriter in the chosen charset while image
 * bytes go straight to the underlying stream, so the writer is flushed around each raw write to
 * keep the two in order.
 */
package com.miraren.kdovp.network;

import android.graphics.Bitmap;

import com.miraren.vvpoll.VVPollApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipartUploader {

    /**
     * A millisecond timestamp between === markers; the same value must appear in the Content-Type
     * header and in every part delimiter.
     */
    private final String boundary;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    /**
     * When false, finish returns any 200 body without checking that it is JSON.
     */
    private boolean validateResponse = true;

    public MultipartUploader(String requestURL, String charset) throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "CodeJava Agent");
        connection.setRequestProperty("Test", "Bonjour");

        // Getting the output stream starts the connection, so all request properties must be set
        // above this line.
        outputStream = connection.getOutputStream();
        // Auto-flush only applies to println-style calls, which is why the append calls are
        // followed by explicit flushes.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public MultipartUploader(String requestURL, String charset, boolean validateResponse) throws IOException {

        this(requestURL, charset);
        setValidateResponse(validateResponse);
    }


    /**
     * Tries a JSONObject, then a JSONArray; only failing both counts as invalid. Always true when
     * validation is off.
     */
    private boolean isValidJson(String uploadResp) {

        if(getValidateResponse()) {
            try {
                Object json = new JSONObject(uploadResp);
            } catch (JSONException ex) {
                try {
                    Object json = new JSONArray(uploadResp);
                } catch (JSONException ex1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sent at the end of every request by finish, after the caller's parts.
     */
    private void addDeviceInfo() {
        addFormField("OS", "Android");
        addFormField("AppVersion", String.valueOf(VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())));
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Each field is a delimiter line, headers, a blank line, then the value and CRLF; for
        // example, name id with value 7 writes --boundary, the disposition and text/plain headers,
        // an empty line and 7.
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  file name sent for the part
     * @param partName   name attribute of the form field
     * @param uploadFile bitmap to be uploaded as JPEG
     * @throws IOException
     */
    public void addFilePart(String fieldName, String partName, Bitmap uploadFile)
            throws IOException {

        // A null bitmap adds no part at all.
        if (uploadFile == null) {
            return;
        }

        writer.append("--").append(boundary).append("\r\n");
        // The header's filename is fieldName and its form name is partName; the content type is
        // always image/jpeg, matching the compressed bytes.
        writer.append("Content-Disposition: form-data; name=\"").append(partName).append("\"; filename=\"").append(fieldName).append("\"").append("\r\n");
        writer.append("Content-Type: ").append("image/jpeg").append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The text headers are flushed before the raw bytes are written so that they reach the
        // stream first.
        writer.flush();

        ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
        uploadFile.compress(Bitmap.CompressFormat.JPEG, 85, imageBuffer);
        // The bitmap is recycled here, so callers must not use it after adding it.
        uploadFile.recycle();
        outputStream.write(imageBuffer.toByteArray());
        outputStream.flush();

        writer.append("\r\n");
        writer.flush();
    }

    public void setValidateResponse(boolean validateResponse) {
        this.validateResponse = validateResponse;
    }

    public boolean getValidateResponse() {
        return validateResponse;
    }
    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body if the server returned status OK,
     * "CaptivePortalNetwork" if that body is not valid JSON,
     * otherwise "InternetDown".
     */
    public String finish() {
        BufferedReader reader = null;
        String uploadResp = "InternetDown";
        try {
            addDeviceInfo();

            // Ends the last part, then the boundary followed by -- closes the body; closing the
            // writer closes the request stream, so no parts can be added afterwards.
            writer.append("\r\n").flush();
            writer.append("--").append(boundary).append("--").append("\r\n");
            writer.close();

            // Reading the response code sends the request and waits for the reply; any code other
            // than 200 leaves the InternetDown result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder response = new StringBuilder();
                String line = null;
                // Lines are joined without separators, so line breaks in the body are dropped.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                connection.disconnect();

                //return response
                uploadResp = response.toString().trim();

                //if not validated then assume here
                if(!isValidJson(uploadResp)) uploadResp = "CaptivePortalNetwork";
                // A 200 body that fails JSON validation has been replaced by CaptivePortalNetwork
                // by this point.
                return uploadResp;
            }
        } catch (Exception ex) {
            // Any failure, such as an IOException while writing or connecting, yields
            // InternetDown.
            return uploadResp;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ex) {
            }
            if (connection != null) connection.disconnect();
        }
        return uploadResp;
    }
}
