/*
 * Robolectric tests for the expansion-archive reader. They build real zip files in the app's cache
 * or external storage and open them through ExpansionFiles or MergedZipReader. Each returned
 * descriptor is checked by reading its byte range straight from the archive file on disk. The
 * tests cover how a later archive overrides an earlier one, that only stored entries open, which
 * malformed files the constructor refuses, and how main and patch files are found by version.
 */
package app.expansion;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes a zip of name, text pairs; names starting with "z" are deflated, the rest stored. */
    private File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes();
                ZipEntry entry = new ZipEntry(entries[i]);
                // ZipOutputStream needs the size and CRC up front for a STORED entry, so they are
                // computed here; entries left at the default method are deflated.
                if (!entries[i].startsWith("z")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return file;
    }

    private File temp(String name) {
        return new File(context.getCacheDir(), name);
    }

    private static String text(File zip, AssetFileDescriptor fd) throws IOException {
        // The descriptor is a slice of the zip file itself, so reading its length from its start
        // offset in the archive yields the entry's raw bytes, which match the text only for stored
        // entries.
        byte[] data = new byte[(int) fd.getLength()];
        try (RandomAccessFile raf = new RandomAccessFile(zip, "r")) {
            raf.seek(fd.getStartOffset());
            raf.readFully(data);
        }
        fd.close();
        return new String(data);
    }

    @Test
    public void laterArchiveReplacesEntriesAndStoredEntriesOpenAsSlices() throws IOException {
        File main = zip(temp("main.zip"), "a.txt", "main a", "b.txt", "main b");
        File patch = zip(temp("patch.zip"), "a.txt", "patch a", "zipped.txt", "deflated data");
        MergedZipReader reader = ExpansionFiles.openArchives(new String[]{main.getPath(), patch.getPath()});
        // a.txt is in both archives; the patch, listed second, wins, and its offset points into
        // patch.zip.
        assertEquals("patch a", text(patch, reader.openEntry("a.txt")));
        assertEquals("main b", text(main, reader.openEntry("b.txt")));
        // A deflated entry yields null, the same as a name found in neither archive.
        assertNull(reader.openEntry("zipped.txt"));
        assertNull(reader.openEntry("missing.txt"));
        // An empty path list gives no reader at all rather than an empty one.
        assertNull(ExpansionFiles.openArchives(new String[0]));
    }

    private void assertRejected(byte[] content) throws IOException {
        File file = temp("bad.zip");
        Files.write(file.toPath(), content);
        try {
            new MergedZipReader(file.getPath());
            fail("accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void nonZipEndRecordFirstNoEntriesOrNoEndRecordAreRejected() throws IOException {
        assertRejected("this is not a zip archive at all".getBytes());
        // An archive with no entries is only the 22-byte end record, so that record starts at
        // offset 0.
        assertRejected(Files.readAllBytes(zip(temp("empty.zip")).toPath()));

        byte[] one = Files.readAllBytes(zip(temp("one.zip"), "a.txt", "a").toPath());
        // Zeroes the entry count at offset 8 of the 22-byte end record at the file's tail, so the
        // record claims no entries.
        one[one.length - 22 + 8] = 0;
        assertRejected(one);

        // Thirty bytes that start with a local file header signature, with no end record anywhere.
        byte[] noEnd = new byte[30];
        noEnd[0] = 'P';
        noEnd[1] = 'K';
        noEnd[2] = 3;
        noEnd[3] = 4;
        noEnd[7] = 1;
        assertRejected(noEnd);
    }

    @Test
    public void openExpansionFindsMainAndPatchInTheStorageLayout() throws IOException {
        String pkg = context.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory() + "983477fce3a27a5d80b645bc3aabba32" + pkg);
        File main = zip(new File(dir, "7fc7a26e5380ea4d2ae87b25d4cbb865" + 3 + "." + pkg + "07de4c2a61a3e5b1a2fdff0f3a323228"),
                "a.txt", "main a", "b.txt", "main b");
        File patch = zip(new File(dir, "8bfd537025daa3bd1e035fdc44cf1ffa" + 5 + "." + pkg + "07de4c2a61a3e5b1a2fdff0f3a323228"),
                "a.txt", "patch a");

        ShadowEnvironment.setExternalStorageState("3d756aacea217f69324ff1982ee0274d");
        // Under the first storage state, both version-named files are found, in main then patch
        // order.
        assertArrayEquals(new String[]{main.getPath(), patch.getPath()}, ExpansionFiles.getExpansionPaths(context, 3, 5));
        // A main version of 0 drops the main file and leaves only the patch path.
        assertArrayEquals(new String[]{patch.getPath()}, ExpansionFiles.getExpansionPaths(context, 0, 5));
        MergedZipReader reader = ExpansionFiles.openExpansion(context, 3, 5);
        assertEquals("patch a", text(patch, reader.openEntry("a.txt")));
        assertEquals("main b", text(main, reader.openEntry("b.txt")));

        // After the shadow state switches to MEDIA_MOUNTED, openExpansion finds nothing, so the
        // lookup depends on the state value set above.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(ExpansionFiles.openExpansion(context, 3, 5));
    }
}
