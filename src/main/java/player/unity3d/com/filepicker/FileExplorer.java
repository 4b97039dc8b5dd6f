package player.unity3d.com.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;

public class FileExplorer extends Activity {

    /**
     * Holds the last decoded bitmap, which is replaced by the scaled copy before it is encoded.
     */
    private Bitmap mSelectedImage;
    /**
     * Static reflection results, shared by every FileExplorer in the process and filled on first
     * use.
     */
    private static Activity mUnityActivity;
    private static Method mUnitySender;

    /**
     * The log label for unity
     */
    private final String UNITY_LOG_TAG = "Unity";

    /**
     * The full name for unity player class to find static field in unity player
     */
    private final String UNITY_PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";

    /**
     * The name of current activity in unity player class
     */
    private final String CURRENT_ACTIVITY_NAME = "currentActivity";

    /**
     * The method used to send message from native java to unity
     */
    private final String UNITY_SENDER_NAME = "UnitySendMessage";

    /**
     * The object name of receiver in unity
     */
    private final String RECEIVER_OBJECT_NAME = "Uploading";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before the query below, which reads mUnityActivity; a reflection failure
            // goes to the catch and closes this activity.
            InitUnityActivity();

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            // Checks that some app can handle the intent, since starting an intent with no handler
            // throws ActivityNotFoundException.
            List<ResolveInfo> list = mUnityActivity.getApplicationContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                // Request code 0 is not checked in onActivityResult, which switches only on the
                // result code.
                startActivityForResult(intent, 0);
            } else {
                Log.e(UNITY_LOG_TAG, "FileExplorer: There is no gallery in this phone.");
                finish();
            }
        } catch (Exception e) {
            Log.e(UNITY_LOG_TAG, "FileExplorer: Plugin stop unexpectedly.", e);
            finish();
        }
    }

    /**
     * Find the current unity activity through reflection
     *
     * @throws Exception uncaught exception during reflect the unity activity
     */
    public void InitUnityActivity() throws Exception {
        if (mUnityActivity == null) {
            mUnityActivity =
                    (Activity) Class.forName(UNITY_PLAYER_CLASS_NAME).getField(CURRENT_ACTIVITY_NAME).get(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK: // User success.
                Uri uri = data.getData();
                try {

                    // Decodes the image at full size first; any failure is logged and leaves the
                    // field as it was.
                    mSelectedImage = MediaStore.Images.Media.getBitmap(mUnityActivity.getApplicationContext()
                            .getContentResolver(), uri);
                    // Stretches to exactly 32x32 with filtering whatever the shape, so a 640x480
                    // image loses its 4:3 ratio.
                    mSelectedImage = Bitmap.createScaledBitmap(mSelectedImage, 32, 32, true);
                } catch (Exception e) {
                    Log.e(UNITY_LOG_TAG, "User has chosen the image, but getting bitmap failed.", e);
                }
                if (mSelectedImage == null) {
                    finish();
                    break;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect.
                mSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // Base64.DEFAULT adds line breaks every 76 characters, so the receiver must accept
                // wrapped text.
                String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                SendMessageToUnity(encodedImage);
                finish();
                break;
            case RESULT_CANCELED: // User cancel.
                // Falls through to default, which only breaks.
                Log.d(UNITY_LOG_TAG, "User has cancelled the action.");
                finish();
            default:
                break;
        }
    }

    /**
     * Looks up the three-String static sender once; if the lookup fails the field stays null, so
     * the next call tries again.
     */
    public void SendMessageToUnity(String encodedImage) {
        if (mUnitySender == null) {
            try {
                mUnitySender = Class.forName(UNITY_PLAYER_CLASS_NAME).getMethod(UNITY_SENDER_NAME, String.class,
                                                                                String.class, String.class);
            } catch (Exception e) {
                Log.e(UNITY_LOG_TAG, "Send message to unity failed. Cannot find unity sender.", e);
            }
        }
        if (mUnitySender != null) {
            try {
                // A null receiver invokes the static method; the arguments are the target object
                // name, the method name and the payload.
                mUnitySender.invoke(null, RECEIVER_OBJECT_NAME, "LoadImageFromPlugin", encodedImage);
            } catch (Exception e) {
                Log.e(UNITY_LOG_TAG, "Send message to unity failed. Cannot invoke sender method.", e);
            }
        }
    }
}
