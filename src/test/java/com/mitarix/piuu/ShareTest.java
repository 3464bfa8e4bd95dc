/*
 * Tests the share command. Fake share targets are registered with the shadow package manager for a
 * given intent shape. A share is then requested with a method, text, title and two package lists.
 * The chooser intent the app starts is inspected for its wrapped target intent and its excluded
 * components. The reply either comes at once or waits until the chooser reports a pick through a
 * PendingIntent broadcast to ShareReceiver.
 */
package com.mitarix.piuu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.mitarix.piuu.bridge.ShareReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static final String SHARE = "26ea9658d712a919fd9d1bb463e78d82";
    static final String SEND = "2e80b670524fef1d57b1989df5397eb32533702d92abccc8bd71cc0ff845c1a8";
    static final String TEXT_EXTRA = "2533b4f4347960ab3cff3a0b35b78bce0caf03ee66dc81daa17ce5f9f278c26c";
    static final String EXCLUDED = "2533b4f4347960ab3cff3a0b35b78bce7143bf056bd1b5febac89ca8329d0ac8443ccb8bb5e2903402e1ae975a424cdf";
    static final String PATH = "593cbb9c69cf7cd825f9b007634ca3be";
    static final ComponentName CHAT = new ComponentName("com.chat", "com.chat.ShareActivity");
    static final ComponentName MAIL = new ComponentName("com.mail", "com.mail.ComposeActivity");

    private final AppHarness h = new AppHarness();

    @Before
    public void launch() {
        h.launch();
    }

    /**
     * Registers each component as a resolvable activity for intents matching shape, so the app's
     * query for that intent lists it.
     */
    private void targets(Intent shape, ComponentName... names) {
        for (ComponentName name : names) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name.getPackageName();
            info.activityInfo.name = name.getClassName();
            shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(shape, info);
        }
    }

    private String share(String method, String white, String black, Object... more) throws Exception {
        // white and black go in as the two list params; more appends further key, value pairs,
        // such as a file path or subject.
        Stream<Object> fixed = Stream.of(AppHarness.ACTION, method, "111d79376cce71d4f01d9ca4f7a9c27b", "hello",
                "ef7ca9f72bb7662d9938151184888f86", "Share", "a9e6676ddf0d563ab62b3f5d98916644", white,
                "ff01e5d3be5fcb62e09b2ec535be5b91", black);
        return h.call(SHARE, Stream.concat(fixed, Arrays.stream(more)).toArray());
    }

    private Intent chooser() {
        Intent chooser = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static Parcelable[] excluded(Intent chooser) {
        return chooser.getParcelableArrayExtra(EXCLUDED);
    }

    @Test
    public void textShareOffersEveryTargetAndReportsThePickedApp() throws Exception {
        targets(new Intent(SEND).setType("a498f6d7f48753b0138fbdb659cfb7bc"), CHAT, MAIL);
        String id = share("0387b38669c1155cf8ba317ee3f83758", "", "");
        Intent chooser = chooser();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SEND, target.getAction());
        assertEquals("hello", target.getStringExtra(TEXT_EXTRA));
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // With empty lists nothing is excluded, and no reply comes until a target is picked.
        assertEquals(0, excluded(chooser).length);
        assertNull(h.reply(id, 100));

        // FLAG_NO_CREATE returns only an existing PendingIntent, so this fetches the one the app
        // made for ShareReceiver with request code 10000.
        PendingIntent picked = PendingIntent.getBroadcast(h.app, 10000, new Intent(h.app, ShareReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent carries the chosen component, as a chooser pick would, and the reply
        // then names it.
        picked.send(h.app, 0, new Intent().putExtra(
                "2533b4f4347960ab3cff3a0b35b78bce3735afd8ad495fba9d802b861e2bd3a3684d34df32b630411b1615c3410c0f2a", CHAT));
        JSONObject reply = h.reply(id);
        assertEquals(CHAT.toString(), reply.getJSONObject(AppHarness.DATA).getString("1743081657840629458e80469d9b68d0"));
    }

    @Test
    public void listsExcludeTargetsAndASingleTargetRepliesAtOnce() throws Exception {
        targets(new Intent(SEND).setType("a498f6d7f48753b0138fbdb659cfb7bc"), CHAT, MAIL);
        // Giving MAIL's class name as the black list drops MAIL and leaves one target, so the
        // reply comes at once with no data.
        String id = share("0387b38669c1155cf8ba317ee3f83758", "", MAIL.getClassName());
        assertArrayEquals(new Parcelable[]{MAIL}, excluded(chooser()));
        JSONObject reply = h.reply(id);
        assertTrue(reply.getBoolean(AppHarness.SUCCESS));
        assertFalse(reply.has(AppHarness.DATA));

        // A white list naming MAIL's package excludes every other target, here CHAT.
        id = share("0387b38669c1155cf8ba317ee3f83758", "com.mail", "");
        assertArrayEquals(new Parcelable[]{CHAT}, excluded(chooser()));
        assertTrue(h.reply(id).getBoolean(AppHarness.SUCCESS));
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void belowApi24NoKeptTargetStartsNoChooser() throws Exception {
        targets(new Intent(SEND).setType("a498f6d7f48753b0138fbdb659cfb7bc"), CHAT);
        // Pretends to run on API 23; with the white list naming an absent package, no target is
        // kept, so neither a chooser nor a reply follows.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        String id = share("0387b38669c1155cf8ba317ee3f83758", "com.absent", "");
        assertNull(shadowOf(h.app).getNextStartedActivity());
        assertNull(h.reply(id, 100));
    }

    @Test
    public void fileAndImageShareACachedPngFromTheFileProvider() throws Exception {
        File picture = jpeg(new File(h.app.getFilesDir(), "pic.jpg"), 4, 3);
        // The shared file is expected to be copied into the external cache under its own name and
        // offered through the content Uri below.
        File cached = new File(h.app.getExternalCacheDir(), "pic.jpg");
        Uri uri = Uri.parse("content://8e545d95d3cf7e11ca851178f0ec616b62d5a0f81be21b36bfad3836053f1f5c/cache/pic.jpg");
        targets(new Intent(SEND).setType("94a59864ec280aceec956b127c86ff7b"), CHAT);

        String id = share("e8a3692b414bc83a182509af4499a531", "", "", PATH, picture.getPath());
        Intent target = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        // The target is left implicit, and its stream extra holds the cache content Uri.
        assertNull(target.getComponent());
        assertEquals(uri, target.getParcelableExtra("2533b4f4347960ab3cff3a0b35b78bcef16243251e6a5237d6dfc3284e76cb47"));
        byte[] png = Files.readAllBytes(cached.toPath());
        // Byte 1 of a PNG signature is 'P', so the cached copy is PNG data despite its .jpg name.
        assertEquals('P', png[1]);
        assertTrue(h.reply(id).getBoolean(AppHarness.SUCCESS));

        File newer = jpeg(new File(h.app.getFilesDir(), "new/pic.jpg"), 7, 5);
        h.reply(share("e8a3692b414bc83a182509af4499a531", "", "", PATH, newer.getPath()));
        chooser();
        // Bytes 16 to 19 of a PNG hold the big-endian IHDR width, so 7 shows that the newer 7 by 5
        // image overwrote the cached pic.jpg.
        assertEquals(7, ByteBuffer.wrap(Files.readAllBytes(cached.toPath()), 16, 4).getInt());

        targets(new Intent(SEND).setData(uri), MAIL);
        // This method puts the content Uri in the intent data and adds the subject extra.
        id = share("bdd564a87e4cb18acc49ce7d9cd9ed5a", "", "", PATH, picture.getPath(),
                "3fbeabf946c5186fde7fcfa1357fedce", "subject");
        target = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(target.getComponent());
        assertEquals(uri, target.getData());
        assertEquals("subject", target.getStringExtra("2533b4f4347960ab3cff3a0b35b78bceb5651d84f2c009bf9bfdca2a05adb24f"));
        assertTrue(h.reply(id).getBoolean(AppHarness.SUCCESS));

        // With an empty path there is no data Uri, and the text goes in the text extra.
        share("bdd564a87e4cb18acc49ce7d9cd9ed5a", "", "", PATH, "", "3fbeabf946c5186fde7fcfa1357fedce", "subject");
        target = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(target.getData());
        assertEquals("hello", target.getStringExtra(TEXT_EXTRA));
    }
}
