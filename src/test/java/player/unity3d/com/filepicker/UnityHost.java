package player.unity3d.com.filepicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays, for the tests and the example, the parts around the plug-in: Unity's side, the phone's
 * gallery and the game's HTTPS server (okhttp's MockWebServer on localhost).
 */
final class UnityHost {

    private static final HeldCertificate LOCALHOST =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private static final HandshakeCertificates SERVER_CERTIFICATES =
            new HandshakeCertificates.Builder().heldCertificate(LOCALHOST).build();
    private static final HandshakeCertificates CLIENT_CERTIFICATES =
            new HandshakeCertificates.Builder().addTrustedCertificate(LOCALHOST.certificate()).build();

    private UnityHost() {
    }

    /** Unity starts with a current activity; the plug-in's statics forget an earlier run. */
    static void start() throws Exception {
        forget(FileExplorerEntrance.class, "UnityActivity");
        forget(FileExplorer.class, "mUnityActivity");
        forget(FileExplorer.class, "mUnitySender");
        UnityPlayer.lastMessage = null;
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    private static void forget(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Puts a gallery on the phone that answers GET_CONTENT for images. */
    static void installGallery() throws Exception {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(gallery);
        packageManager.addIntentFilterForActivity(gallery, filter);
    }

    /** Unity's C# part: returns the intent that the plug-in started from Unity's activity. */
    static Intent openPicker() {
        FileExplorerEntrance.SdkModule.InitUnityActivity();
        FileExplorerEntrance.SdkModule.OpenGallery();
        return shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    }

    /** Android starts the activity that was asked for. */
    static FileExplorer launch(Intent started) {
        return Robolectric.buildActivity(FileExplorer.class, started).setup().get();
    }

    /** The gallery answers the picker's request with the file, or cancels when it is null. */
    static Intent answer(FileExplorer explorer, File picked) {
        IntentForResult request = shadowOf(explorer).getNextStartedActivityForResult();
        shadowOf(explorer).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
        return request.intent;
    }

    /** A stand-in for the game's server over HTTPS that gives the answers in turn. */
    static MockWebServer guildServer(MockResponse... answers) throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(CLIENT_CERTIFICATES.sslSocketFactory());
        MockWebServer server = new MockWebServer();
        server.useHttps(SERVER_CERTIFICATES.sslSocketFactory(), false);
        for (MockResponse answer : answers) {
            server.enqueue(answer);
        }
        server.start();
        return server;
    }

    static URL url(MockWebServer server) {
        return server.url("/guild").url();
    }

    /** Reads a multipart/form-data body to its close delimiter: each part's Content-Disposition and bytes. */
    static Map<String, byte[]> parts(RecordedRequest request) throws Exception {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                parts.put(part.headers().get("Content-Disposition"), part.body().readByteArray());
            }
        }
        return parts;
    }
}
