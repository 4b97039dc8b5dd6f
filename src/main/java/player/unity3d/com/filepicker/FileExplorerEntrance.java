package player.unity3d.com.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FileExplorerEntrance {

    /**
     * Built during class initialisation; GetInstance sees null then, so exactly one instance is
     * made.
     */
    public static FileExplorerEntrance SdkModule = GetInstance();

    private static Activity UnityActivity;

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

    private static FileExplorerEntrance GetInstance() {
        if (SdkModule == null) {
            SdkModule = new FileExplorerEntrance();
        }
        return SdkModule;
    }

    /**
     * Find unity activity used to start the file explorer activity
     */
    public void InitUnityActivity() {
        // If reflection fails, the field stays null and the next call tries again.
        if (UnityActivity == null) {
            try {
                UnityActivity =
                        (Activity) Class.forName(UNITY_PLAYER_CLASS_NAME).getField(CURRENT_ACTIVITY_NAME).get(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * InitUnityActivity must have set UnityActivity first, or this call cannot start the picker.
     */
    public void OpenGallery() {
        Intent intent = new Intent(UnityActivity, FileExplorer.class);
        UnityActivity.startActivity(intent);
    }
}
