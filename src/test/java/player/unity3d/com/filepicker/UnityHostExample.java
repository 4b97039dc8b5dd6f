/*
 * Runs one flow from end to end. The PNG that Unity received is decoded back into a Bitmap. That
 * Bitmap is given to UploadFilesTask with two server URLs. The task's Boolean result and every
 * multipart part each server recorded are then printed.
 */
package player.unity3d.com.filepicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays Unity and the phone's gallery around the plug-in, on the picture named
 * by -Dpicture, then uploads the picture the game received, with -DguildName and -DguildId, to two
 * stand-in servers and prints what each received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityHost.start();
        UnityHost.installGallery();
        FileExplorer explorer = UnityHost.launch(UnityHost.openPicker());
        // getAbsoluteFile lets a relative -Dpicture path still give a full file Uri for the
        // answer.
        UnityHost.answer(explorer, new File(System.getProperty("picture")).getAbsoluteFile());

        // Element 2 of lastMessage is the message text, here the Base64 PNG.
        byte[] png = Base64.decode(UnityPlayer.lastMessage[2], Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Each server has one empty default response queued, enough for the single post it is
        // expected to receive.
        try (MockWebServer first = UnityHost.guildServer(new MockResponse());
             MockWebServer second = UnityHost.guildServer(new MockResponse())) {
            // get() waits for the task, so the requests below have already been sent.
            boolean result = new UploadFilesTask(System.getProperty("guildName"), System.getProperty("guildId"), bitmap)
                    .execute(UnityHost.url(first), UnityHost.url(second)).get();
            System.out.println("UploadFilesTask result: " + result);
            for (MockWebServer server : new MockWebServer[] {first, second}) {
                System.out.println("Server " + UnityHost.url(server) + " received:");
                for (Map.Entry<String, byte[]> part : UnityHost.parts(server.takeRequest()).entrySet()) {
                    // A part whose Content-Disposition carries filename= holds the image bytes, so
                    // only its size is printed; the other parts are shown as text.
                    System.out.println("  " + part.getKey() + ": " + (part.getKey().contains("filename=")
                            ? part.getValue().length + " bytes" : new String(part.getValue())));
                }
            }
        }
    }
}
