/*
 * Uploads one bitmap, together with text fields for guild name, guild id and an MD5 hash of the
 * image, as a multipart/form-data POST over HTTPS to each URL given. The constructor fills the
 * field map, hashing the PNG bytes of the image. doInBackground calls POSTGuildImage once per URL.
 * POSTGuildImage writes the multipart body by hand, using the task's single boundary, and reads
 * the response only to log it. The progress, completion and cancel hooks are empty, so the Boolean
 * result has no effect on the UI thread.
 */
package player.unity3d.com.filepicker;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class UploadFilesTask extends AsyncTask<URL, Integer, Boolean> {

    private final String UNITY_LOG_TAG = "Unity";

    private final String mEndLine = "\r\n";
    private final String mTwoHyphens = "--";
    /**
     * Fixed per task instance, so every URL posted by one execution uses the same boundary.
     */
    private final String mBoundary = "*****" + System.currentTimeMillis() + "*****";
    /**
     * A HashMap, so the text parts are written in no set key order.
     */
    private HashMap<String, String> mValues = new HashMap<>();
    private Bitmap mImage;

    protected UploadFilesTask(String guildName, String guildId, Bitmap image) {
        mImage = image;
        mValues.clear();
        mValues.put("guildName", guildName);
        mValues.put("guildId", guildId);
        // Needs mImage, which is why the image is stored before this call.
        mValues.put("hashCode", GetImageHashValue());
    }

    @Override
    protected Boolean doInBackground(URL... params) {
        // With no URLs the loop never runs and the result stays true.
        Boolean result = true;
        try {
            // A post that returns false does not stop the loop, but a thrown IOException ends it
            // and skips the remaining URLs.
            for (int i = 0; i < params.length; i++) {
                if (!POSTGuildImage(params[i])) {
                    Log.w(UNITY_LOG_TAG, "POST to " + params[i] + " failed.");
                    result = false;
                }
            }
            return result;
        } catch (IOException e) {
            Log.e(UNITY_LOG_TAG, "UploadFilesTask: Building connection failed.", e);
            return false;
        } catch (Throwable e) {
            // Any other throwable, such as a plain http URL failing the cast, means a post did not
            // complete, so the result is false.
            Log.e(UNITY_LOG_TAG, "UploadFilesTask: Posting failed.", e);
            return false;
        }
    }

    private boolean POSTGuildImage(URL guildImageUrl) throws IOException {
        boolean result = true;
        Log.d(UNITY_LOG_TAG, "Currently POST to " + guildImageUrl);
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) guildImageUrl.openConnection();
        httpsURLConnection.setDoInput(true);
        httpsURLConnection.setDoOutput(true);
        // A chunk length of 0 uses the default chunk size, so the body is streamed without a
        // Content-Length header.
        httpsURLConnection.setChunkedStreamingMode(0);
        httpsURLConnection.setRequestMethod("POST");
        // The timeouts are in milliseconds: 5 s to connect and 8 s for each read.
        httpsURLConnection.setConnectTimeout(5000);
        httpsURLConnection.setReadTimeout(8000);
        // This boundary has to match the delimiters written in the body below, or the server
        // cannot split the parts.
        httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        DataOutputStream httpDataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
        // The image part comes first: delimiter, headers, a blank line, then the raw PNG bytes.
        httpDataOutputStream.writeBytes(mTwoHyphens + mBoundary + mEndLine);
        httpDataOutputStream.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"Guild.png\""
                                                + mEndLine);
        httpDataOutputStream.writeBytes("Content-Type: image/png" + mEndLine);
        httpDataOutputStream.writeBytes("Content-Transfer-Encoding: binary" + mEndLine);
        httpDataOutputStream.writeBytes(mEndLine);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The image is compressed again for each URL, separately from the compression done for the
        // hash.
        mImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        httpDataOutputStream.write(byteArrayOutputStream.toByteArray());
        httpDataOutputStream.writeBytes(mEndLine);
        for (String key : mValues.keySet()) {
            String value = mValues.get(key);
            httpDataOutputStream.writeBytes(mTwoHyphens + mBoundary + mEndLine);
            // writeBytes sends only the low byte of each char, so keys and headers must be ASCII;
            // the values are written as UTF-8 bytes.
            httpDataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + mEndLine);
            httpDataOutputStream.writeBytes("Content-Type: text/plain" + mEndLine);
            httpDataOutputStream.writeBytes(mEndLine);
            httpDataOutputStream.write(value.getBytes("UTF-8"));
            httpDataOutputStream.writeBytes(mEndLine);
        }
        // The closing delimiter ends with two hyphens, which marks the last part.
        httpDataOutputStream.writeBytes(mTwoHyphens + mBoundary + mTwoHyphens + mEndLine);
        httpDataOutputStream.flush();
        // The request body has to be complete and closed before the response can be read.
        httpDataOutputStream.close();
        InputStream inputStream;
        try {
            // HttpURLConnection throws IOException here for error statuses, so the catch falls
            // back to the error stream, which may be null.
            inputStream = httpsURLConnection.getInputStream();
            Log.d(UNITY_LOG_TAG, "Response code: " + httpsURLConnection.getResponseCode());
        } catch (IOException e) {
            inputStream = httpsURLConnection.getErrorStream();
            Log.w(UNITY_LOG_TAG, "UploadFilesTask: Cannot get input stream from url connection.", e);
            // The upload counts as failed even if an error body is read and logged below.
            result = false;
        }
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader response = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line endings, so the logged response is a single joined line.
            while ((line = response.readLine()) != null) {
                stringBuilder.append(line);
            }
            response.close();
            Log.d(UNITY_LOG_TAG, "The response is: " + stringBuilder);
        }
        httpsURLConnection.disconnect();
        return result;
    }

    /**
     * Returns an empty string if MD5 is not available, and that empty value is still posted as
     * hashCode.
     */
    private String GetImageHashValue() {
        String hashValue = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        mImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        try {
            // Lower-case hex MD5 of the same PNG bytes that are posted as part "image".
            byte[] digest = MessageDigest.getInstance("MD5").digest(byteArrayOutputStream.toByteArray());
            // Signum 1 keeps the number positive, and %032x pads with zeros, so a digest starting
            // with 0x00 0x0f gives "000f…" with a full 32 characters instead of 30.
            hashValue = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            Log.e(UNITY_LOG_TAG, "UploadFilesTask: Cannot hash the image.", e);
        }
        return hashValue;
    }

    /**
     * Progress is never published, so this hook stays empty.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    /**
     * Does nothing with the result, so a failed upload is visible only in the log.
     */
    @Override
    protected void onPostExecute(Boolean result) {

    }

    /**
     * Cancellation needs no cleanup here because each connection is opened and closed inside
     * POSTGuildImage.
     */
    @Override
    protected void onCancelled() {
    }
}
