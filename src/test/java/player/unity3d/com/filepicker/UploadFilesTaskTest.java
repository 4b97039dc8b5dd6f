/*
 * Checks that UploadFilesTask sends one multipart POST to each URL given to execute. Its result
 * must be true only when every post succeeds. The servers come from UnityHost.guildServer over
 * HTTPS on localhost.
 */
package player.unity3d.com.filepicker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadFilesTaskTest {

    private static Bitmap guildImage() {
        // The 20x10 size is not square, so the width and height checks would catch swapped or
        // rescaled dimensions.
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        return image;
    }

    @Test
    public void everyServerGetsTheImageAndGuildFields() throws Exception {
        try (MockWebServer first = UnityHost.guildServer(new MockResponse());
             MockWebServer second = UnityHost.guildServer(new MockResponse())) {
            // The accented and CJK characters check that guildName is sent as UTF-8.
            assertTrue(new UploadFilesTask("Chevaliers d'Été 骑士", "42", guildImage())
                    .execute(UnityHost.url(first), UnityHost.url(second)).get());

            for (MockWebServer server : new MockWebServer[] {first, second}) {
                assertEquals(1, server.getRequestCount());
                Map<String, byte[]> parts = UnityHost.parts(server.takeRequest());
                // The map is keyed by the full Content-Disposition, so the four lookups below need
                // exact names and the exact filename.
                assertEquals(4, parts.size());
                byte[] png = parts.get("form-data; name=\"image\"; filename=\"Guild.png\"");
                Bitmap received = BitmapFactory.decodeByteArray(png, 0, png.length);
                assertEquals(20, received.getWidth());
                assertEquals(10, received.getHeight());
                assertEquals("Chevaliers d'Été 骑士", new String(parts.get("form-data; name=\"guildName\""), UTF_8));
                assertEquals("42", new String(parts.get("form-data; name=\"guildId\"")));
                // hashCode must be the MD5 of the exact PNG bytes, as 32 lowercase hex digits.
                // BigInteger(1, …) reads the digest as positive, and %032x keeps leading zeros, so
                // a digest starting 0x0a prints "0a…".
                assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png))),
                        new String(parts.get("form-data; name=\"hashCode\"")));
            }
        }
    }

    @Test
    public void oneFailedPostMakesTheResultFalseAndTheOthersStillPost() throws Exception {
        // Only the first server fails, answering 500, and it comes first in the call.
        try (MockWebServer failing = UnityHost.guildServer(new MockResponse().setResponseCode(500));
             MockWebServer working = UnityHost.guildServer(new MockResponse())) {
            assertFalse(new UploadFilesTask("Knights", "42", guildImage())
                    .execute(UnityHost.url(failing), UnityHost.url(working)).get());
            // Each server still counts one request, so the failure does not stop the post that
            // follows it.
            assertEquals(1, failing.getRequestCount());
            assertEquals(1, working.getRequestCount());
        }
    }
}
