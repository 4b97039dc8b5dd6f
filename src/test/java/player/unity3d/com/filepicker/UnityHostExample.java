package player.unity3d.com.filepicker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays Unity and the phone's gallery around the plug-in, on the picture named
 * by -Dpicture. The Unity stand-in prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityHost.start();
        UnityHost.installGallery();
        FileExplorer explorer = UnityHost.launch(UnityHost.openPicker());
        UnityHost.answer(explorer, new File(System.getProperty("picture")).getAbsoluteFile());
    }
}
