/*
 * Checks the picker flow under Robolectric. setUp resets the plug-in's statics and gives Unity a
 * current activity. openPicker makes Unity's side start an activity, launch runs that activity,
 * and answer delivers the gallery's result to it. A picked image should reach Unity as a Base64
 * 32x32 PNG. A cancel or a non-image should send nothing, and without a gallery no picker request
 * starts.
 */
package player.unity3d.com.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // start also sets UnityPlayer.lastMessage to null, so the null check in the second test
        // only sees messages sent during that test.
        UnityHost.start();
    }

    @Test
    public void pickedPictureReachesUnityAs32x32Png() throws Exception {
        UnityHost.installGallery();
        Intent started = UnityHost.openPicker();
        // The intent that Unity's activity started must name FileExplorer; otherwise launch would
        // run the wrong screen.
        assertEquals(FileExplorer.class.getName(), started.getComponent().getClassName());
        FileExplorer explorer = UnityHost.launch(started);

        File picture = folder.newFile("picture.png");
        // A 64x48 source that is not square shows that both width and height end up at 32, not
        // only one side.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent request = UnityHost.answer(explorer, picture);

        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        assertEquals("Uploading", UnityPlayer.lastMessage[0]);
        assertEquals("LoadImageFromPlugin", UnityPlayer.lastMessage[1]);
        byte[] png = Base64.decode(UnityPlayer.lastMessage[2], Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(32, received.getWidth());
        assertEquals(32, received.getHeight());
        // The whole source is red, so the centre pixel stays red whatever sampling the scaling
        // uses.
        assertEquals(Color.RED, received.getPixel(16, 16));
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void cancelledOrNoPictureSendsNothingAndFinishes() throws Exception {
        UnityHost.installGallery();
        FileExplorer cancelled = UnityHost.launch(UnityHost.openPicker());
        UnityHost.answer(cancelled, null);
        assertTrue(cancelled.isFinishing());

        FileExplorer notPicture = UnityHost.launch(UnityHost.openPicker());
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "no picture here");
        UnityHost.answer(notPicture, text);
        assertTrue(notPicture.isFinishing());
        // One null check covers both answers, the cancel and the text file, because nothing reset
        // lastMessage between them.
        assertNull(UnityPlayer.lastMessage);
    }

    @Test
    public void noGalleryStartsNoPicker() {
        FileExplorer explorer = UnityHost.launch(UnityHost.openPicker());
        assertNull(shadowOf(explorer).getNextStartedActivity());
    }
}
