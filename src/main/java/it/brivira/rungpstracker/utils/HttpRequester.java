/*
 * Performs blocking HTTP GET, POST and multipart POST calls over HttpURLConnection and packs each
 * result into an ApiResponse holding the response body text and status code. All three methods
 * follow the same path: open the connection with timeouts, add a Bearer header from the shared
 * authToken field when it is non-empty, send any body, read the status, then buffer the whole
 * input stream into a string. Failures are logged rather than thrown, so callers get a null body
 * with the status code reached so far, or 0 if none was read. A 400 on either POST instead yields
 * the error stream's body. Streams and the connection are closed in finally blocks.
 */
package it.brivira.rungpstracker.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import it.brivira.rungpstracker.model3.ApiResponse;

public class HttpRequester {

    private static final String TAG = "it.brivira.rungpstracker.utils.c";

    /**
     * Bearer token added to every request when non-empty; null or empty sends no Authorization
     * header. It is read at each call, so a change affects only later requests.
     */
    protected String authToken;

    /**
     * Returns the body text when getInputStream succeeds. When it throws, as HttpURLConnection
     * does for statuses of 400 and above such as 404, the body stays null but the status already
     * read is kept, giving for example (null, 404). A malformed URL or a connect failure gives
     * (null, 0).
     */
    protected ApiResponse httpGet(String xurl) {

        URL url;
        String output = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        int responseCode = 0;

        try {

            url = new URL(xurl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect is capped at 10 seconds and each read wait at 30 seconds; a timeout lands in
            // the catch block.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);

            if (!TextUtils.isEmpty(authToken)) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            urlConnection.connect();

            // Reading the status before the body means the code survives even when the body read
            // below throws.
            responseCode = urlConnection.getResponseCode();

            Log.d(TAG, "response code ottenuto per http GET: " + responseCode);

            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int bytesRead;
            // Copies the stream in 4096-byte chunks until read returns -1; the whole body is held
            // in memory, and totalBytes only feeds the log.
            byte[] buffer = new byte[4096];
            long totalBytes = 0;
            ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                stringBuffer.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }

            Log.d(TAG, "numero totale di bytes letti: " + totalBytes);
            // Decodes the bytes with the platform default charset.
            output = stringBuffer.toString();

        } catch (Exception e) {
            Log.w(TAG, "eccezione http get: " + e.getMessage());
        } finally {
            // inputStream is still null when the failure came before getInputStream, hence the
            // check. Close errors are logged and swallowed so disconnect still runs.
            if (inputStream != null) {
                Log.d(TAG, "chiudo input stream");
                try {
                    inputStream.close();
                } catch (Exception e1) {
                    Log.w(TAG, "eccezione chiusura input stream: " + e1.getMessage());
                }
            }
            try {
                Log.d(TAG, "disconnetto httpurlconnection");
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "errore disconnessione: " + e.getMessage());
            }
        }

        // Reached on success and failure alike; a null output means no body was read.
        return new ApiResponse(output, responseCode);
    }


    /**
     * Sends xdata as the request body and returns the reply like httpGet; a null or empty xdata
     * sends the POST without writing a body. No Content-Type header is set here.
     */
    protected ApiResponse httpPost(String xurl, String xdata) {

        URL url;
        String output = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;
        int responseCode = 0;
        DataOutputStream outputStream = null;

        try {

            url = new URL(xurl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoOutput(true);
            // The JDK's HttpURLConnection sends a GET when no body is written, so the method is set.
            urlConnection.setRequestMethod("POST");

            if (!TextUtils.isEmpty(authToken)) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            // All request properties must be set before connect, since setting them afterwards
            // throws IllegalStateException.
            urlConnection.connect();

            if (!TextUtils.isEmpty(xdata)) {
                outputStream = new DataOutputStream(urlConnection.getOutputStream());

                // writeBytes emits one byte per char, keeping only each char's low eight bits.
                outputStream.writeBytes(xdata);
            }

            // Asking for the status completes the request and waits for the server's reply.
            responseCode = urlConnection.getResponseCode();

            Log.d(TAG, "response code ottenuto per http POST: " + responseCode);

            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int bytesRead;
            byte[] buffer = new byte[4096];
            long totalBytes = 0;
            ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalBytes += bytesRead;
                stringBuffer.write(buffer, 0, bytesRead);
            }
            output = stringBuffer.toString();

            Log.d(TAG, "numero totale di bytes letti per risposta POST: " + totalBytes);

        } catch (Exception e) {
            Log.w(TAG, "eccezione http POST: " + e.getMessage());

            // Only a 400 status makes the error stream's body, such as a server message, become
            // the output. Any other failing status returns a null body with its code. responseCode
            // is still 0 when the failure came before the status was read, which skips this
            // branch.
            if (responseCode == 400 ) {

                try {
                    Log.d(TAG, "provo a leggere error stream per bad request su http POST");
                    int bytesRead;
                    byte[] buffer = new byte[8192];
                    // getInputStream threw, so inputStream is still null and can hold the error
                    // stream, which the finally block then closes.
                    inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                    ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
                    long totalBytes = 0;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        totalBytes += bytesRead;
                        stringBuffer.write(buffer, 0, bytesRead);
                    }

                    Log.d(TAG, "numero totale di bytes letti: "+totalBytes+" bad request http POST response: "+stringBuffer.toString());

                    output = stringBuffer.toString();

                } catch (Exception e2) {
                    Log.w(TAG, "eccezione lettura error stream http POST: "+e2.getMessage());
                }

            }

        } finally {
            if (inputStream != null) {
                Log.d(TAG, "chiudo input stream");
                try {
                    inputStream.close();
                } catch (Exception e1) {
                    Log.w(TAG, "eccezione chiusura input stream: " + e1.getMessage());
                }
            }
            if (outputStream != null) {
                Log.d(TAG, "chiudo output stream");
                try {
                    outputStream.close();
                } catch (Exception e1) {
                    Log.w(TAG, "eccezione chiusura output stream: " + e1.getMessage());
                }
            }
            try {
                Log.d(TAG, "disconnetto httpurlconnection");
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "errore disconnessione: " + e.getMessage());
            }
        }

        return new ApiResponse(output, responseCode);
    }

    /**
     * Builds a multipart/form-data body by hand: an optional part named file, then one part per
     * map entry. The reply is read as in httpPost. A non-empty path to a missing file returns
     * (null, 0) with no network call; an empty path sends only the text fields.
     */
    protected ApiResponse httpPostMultipart(String xurl, Map<String, String> xtextMap, String file) {

        String output = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        FileInputStream fileInputStream = null;
        int responseCode = 0;

        // Example: if elapsedRealtime returns 5000, the boundary is 24 dashes followed by 5000.
        // Each part starts with two more dashes before it, and the body ends with the boundary
        // followed by two dashes.
        String boundary = "------------------------" + SystemClock.elapsedRealtime();

        HttpURLConnection urlConnection = null;

        try {
            long fileTotalBytes = 0;
            String fileName = "";

            if (!TextUtils.isEmpty(file)) {

                File fileObject = new File(file);

                if (!fileObject.exists()) {
                    Log.w(TAG, "file non esiste: " + file);
                    return new ApiResponse(null, 0);
                }

                // The length is only compared in the log against the bytes actually sent.
                fileTotalBytes = fileObject.length();

                fileName = fileObject.getName();
                fileInputStream = new FileInputStream(fileObject);

            }

            urlConnection = (HttpURLConnection) new URL(xurl).openConnection();
            urlConnection.setConnectTimeout(10000);
            // Read timeout is 120 seconds here, against 30 seconds in the other two methods.
            urlConnection.setReadTimeout(120000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            if (!TextUtils.isEmpty(authToken)) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            // The boundary in this header must match every delimiter written below, or the server
            // cannot split the parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // getOutputStream connects implicitly, so every header must already be set at this
            // point.
            outputStream = new DataOutputStream(urlConnection.getOutputStream());


            int bufferSize;
            byte[] buffer;
            long totalBytes = 0;

            buffer = new byte[8192];

            if (fileInputStream != null) {
                // file form field here
                outputStream.writeBytes("--" + boundary + "\r\n");
                // The filename is encoded as UTF-8, while fixed ASCII lines go through writeBytes.
                outputStream.write(("Content-Disposition: form-data; name=\"file\"; filename=\""
                        + fileName + "\"\r\n").getBytes("UTF-8"));
                outputStream.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

                // Copies the file in 8192-byte chunks, counting bytes for the log; the same buffer
                // is reused later for reading the reply.
                while ((bufferSize = fileInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bufferSize);
                    totalBytes += bufferSize;
                }

                Log.d(TAG, "inviato file, dimensione inviata: " + totalBytes + " dimensione file: "
                        + fileTotalBytes);
                // Each part's content ends with CRLF before the next delimiter.
                outputStream.writeBytes("\r\n");
            }

            // A null map or a null value throws NullPointerException before any status is read, so
            // the result is (null, 0).
            for (Map.Entry<String, String> stringPair : xtextMap.entrySet()) {
                String key = stringPair.getKey();
                String value = stringPair.getValue();
                Log.d(TAG, "invio post params, key: " + key + " value: " + value);
                outputStream.writeBytes("--" + boundary + "\r\n");
                outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n").getBytes("UTF-8"));
                // The blank line separates the part's headers from its value.
                outputStream.writeBytes("\r\n");
                outputStream.write(value.getBytes("UTF-8"));
                outputStream.writeBytes("\r\n");
            }

            // The boundary with two trailing dashes closes the whole body.
            outputStream.writeBytes("--" + boundary + "--\r\n");

            responseCode = urlConnection.getResponseCode();

            Log.d(TAG, "response code ottenuto per multipart POST: " + responseCode);

            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int bytesRead;
            // Resets the counter that held the upload size so it now counts response bytes.
            totalBytes = 0;
            ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalBytes += bytesRead;
                stringBuffer.write(buffer, 0, bytesRead);
            }

            Log.d(TAG, "numero totale di bytes letti: " + totalBytes);
            output = stringBuffer.toString();

        } catch (Exception e) {
            Log.w(TAG, "eccezione http post multipart: " + e.getMessage());

            // Same 400 handling as in httpPost: the error stream's body replaces the null output.
            if (responseCode == 400 ) {
                try {
                    Log.d(TAG, "provo a leggere error stream");

                    int bytesRead;
                    byte[] buffer = new byte[8192];
                    inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                    ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
                    long totalBytes = 0;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        totalBytes += bytesRead;
                        stringBuffer.write(buffer, 0, bytesRead);
                    }

                    Log.d(TAG, "numero totale di bytes letti: "+totalBytes+" bad request response: "+stringBuffer.toString());
                    output = stringBuffer.toString();

                } catch (Exception e2) {
                    Log.w(TAG, "eccezione lettura error stream: "+e2.getMessage());
                }
            }

        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory in post multipart: "+e.getMessage());
        } finally {
            if (inputStream != null) {
                Log.d(TAG, "chiudo input stream");
                try {
                    inputStream.close();
                } catch (Exception e1) {
                    Log.w(TAG, "eccezione chiusura input stream: " + e1.getMessage());
                }
            }
            if (outputStream != null) {
                Log.d(TAG, "chiudo output stream");
                try {
                    outputStream.close();
                } catch (Exception e1) {
                    Log.w(TAG, "eccezione chiusura output stream: " + e1.getMessage());
                }
            }
            // The file stream is closed here as well when the upload stopped midway.
            if (fileInputStream != null) {
                Log.d(TAG, "chiudo file input stream");
                try {
                    fileInputStream.close();
                } catch (Exception e1) {
                    Log.w(TAG, "eccezione chiusura file input stream: " + e1.getMessage());
                }
            }
            try {
                Log.d(TAG, "disconnetto httpurlconnection");
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "errore disconnessione: " + e.getMessage());
            }
        }

        // responseCode stays 0 when no status was reached, including the out of memory case before
        // the status read.
        return new ApiResponse(output, responseCode);
    }

}
