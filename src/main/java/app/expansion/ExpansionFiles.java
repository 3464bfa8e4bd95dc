/*
 * Finds an app's expansion archives on external storage and opens them as one merged ZIP index.
 * getExpansionPaths builds up to two candidate paths, main first and then patch, and keeps only
 * those that exist as regular files. openArchives then creates a reader from the first path and
 * loads each later path into that same reader.
 */
package app.expansion;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import strings.cipher.runtime.StringCipher;

public class ExpansionFiles {
    /**
     * Returns an empty array when storage is not in the expected state, when the per-package
     * directory is missing, or when neither file exists. A version of zero or less skips that
     * file.
     */
    static String[] getExpansionPaths(Context context, int main, int patch) {
        String appPackage = context.getPackageName();
        Vector<String> ret = new Vector<String>();
        // The storage state must equal a fixed encoded value; otherwise nothing is probed and the
        // result stays empty.
        if (Environment.getExternalStorageState().equals(
                StringCipher.decrypt("3d756aacea217f69324ff1982ee0274d"))) {
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(
                    root.toString() + StringCipher.decrypt("983477fce3a27a5d80b645bc3aabba32") + appPackage
            );
            if (expPath.exists()) {
                String strMainPath;
                String strPatchPath;
                if (main > 0) {
                    // The file name joins an encoded prefix, the version number, a dot, the
                    // package name and an encoded suffix. For example, main 3 puts "3." plus the
                    // package between prefix and suffix.
                    strMainPath = expPath + File.separator + StringCipher.decrypt("7fc7a26e5380ea4d2ae87b25d4cbb865") + main
                            + "." + appPackage + StringCipher.decrypt("07de4c2a61a3e5b1a2fdff0f3a323228");
                    if (new File(strMainPath).isFile()) {
                        ret.add(strMainPath);
                    }
                }
                if (patch > 0) {
                    strPatchPath = expPath + File.separator + StringCipher.decrypt("8bfd537025daa3bd1e035fdc44cf1ffa") + patch
                            + "." + appPackage + StringCipher.decrypt("07de4c2a61a3e5b1a2fdff0f3a323228");
                    if (new File(strPatchPath).isFile()) {
                        ret.add(strPatchPath);
                    }
                }
            }
        }
        String[] retArray = new String[ret.size()];
        ret.toArray(retArray);
        return retArray;
    }

    public static MergedZipReader openExpansion(Context context, int main, int patch) throws IOException {
        String[] files = getExpansionPaths(context, main, patch);
        return openArchives(files);
    }

    /**
     * Returns null for an empty array. Archives load in array order, so a later archive's entry
     * replaces an earlier one with the same name.
     */
    public static MergedZipReader openArchives(String[] files) throws IOException {
        MergedZipReader archive = null;
        for (String file : files) {
            if (archive == null) {
                archive = new MergedZipReader(file);
            } else {
                archive.loadArchive(file);
            }
        }
        return archive;
    }
}
