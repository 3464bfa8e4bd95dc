/*
 * Builds Android share intents for text, a file or an image, and shows a system chooser filtered
 * by whitelist and blacklist strings taken from params. handle calls shareText, shareFile or
 * shareImage, and each ends in startChooser. Images are first copied as PNG into the external
 * cache, and from API 24 on they are passed through a FileProvider URI. startChooser sets
 * singleTarget when exactly one target passes the filters, and handle then replies at once. For
 * every recognised method, handle also installs a ShareReceiver listener that replies again with
 * the chosen component when the chooser's broadcast arrives.
 */
package com.mitarix.piuu.bridge.handler2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.mitarix.piuu.GameApp;
import com.mitarix.piuu.bridge.ShareReceiver;
import com.mitarix.piuu.bridge.handler.BaseHandler;
import com.mitarix.piuu.bridge.handler.BridgeHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import strings.cipher.runtime.StringCipher;

public class ShareHandler extends BaseHandler {

    /**
     * Written only by startChooser and read by handle right after it. handle clears it before and
     * after each share, so no value carries over to the next call.
     */
    private boolean singleTarget = false;

    private void startChooser(Context ctx, String title, Intent intent, String whitelist, String blacklist) {
        PackageManager pm = ctx.getPackageManager();

        // MATCH_ALL asks the platform not to filter the results, so the whitelist and blacklist
        // see every matching activity.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);

        // 白名单，配置了这个才展示
        List<Intent> whiteIntents = new ArrayList<>();
        // 黑名单，这些应用不展示
        List<ComponentName> blackComponents = new ArrayList<>();

        // Each resolved target goes into exactly one list: blackComponents (excluded) or
        // whiteIntents (kept, with its own component set).
        for (ResolveInfo ri : resolveInfos) {
            ComponentName name = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            // A target is excluded when a non-empty whitelist lacks its package name, or a
            // non-empty blacklist holds its activity class name. Both tests are substring checks
            // on the whole list string, so the list "com.ab" also keeps package "com.a".
            if ((!whitelist.isEmpty() && !whitelist.contains(ri.activityInfo.packageName)) ||
                    (!blacklist.isEmpty() && blacklist.contains(ri.activityInfo.name))) {
                blackComponents.add(name);
            } else {
                // Copies the base intent, so each kept target carries the same action, extras,
                // data and flags, plus its own component.
                Intent targetIntent = new Intent(intent);
                targetIntent.setComponent(name);
                whiteIntents.add(targetIntent);
            }
        }

        // 只有一个可选应用
        if (whiteIntents.size() == 1) {
            // Counts kept targets only. Example: three targets resolve and two are excluded, so
            // whiteIntents has size 1 and the flag is set, even if the chooser later fails to
            // start.
            singleTarget = true;
        }

        Intent chooser;
        // Below API 24 the chooser starts from the first kept target and lists the rest as extra
        // intents, in place of the exclusion list used in the other branch. With no kept target
        // no chooser starts.
        if (Build.VERSION.SDK_INT < 24) {
            if (whiteIntents.isEmpty()) {
                return;
            }
            // Removing the first intent leaves only the other kept targets for the extra-intents
            // array, so the first target is not listed twice.
            final Intent firstIntent = whiteIntents.remove(0);
            Intent broadcastIntent = new Intent(ctx, ShareReceiver.class);

            PendingIntent sender = PendingIntent.getBroadcast(ctx, 10000, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The createChooser overload that takes an IntentSender exists only from API 22. On
            // older versions no broadcast is sent, and the ShareReceiver listener never fires.
            if (Build.VERSION.SDK_INT >= 22) {
                chooser = Intent.createChooser(firstIntent, title, sender.getIntentSender());
            } else {
                chooser = Intent.createChooser(firstIntent, title);
            }

            Parcelable[] extraIntents = whiteIntents.toArray(new Parcelable[0]);
            chooser.putExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bce083ac256f16e96290cc899aabd6d34ac8b0ca2280cedd22698f629ed4ad69849"), extraIntents);
        } else {

            Intent broadcastIntent = new Intent(ctx, ShareReceiver.class);
            // FLAG_MUTABLE lets the system fill extras into the broadcast when the user picks a
            // target. ShareReceiver reads the chosen component from those extras.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, 10000, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // This branch gets the unfiltered base intent, and filtering relies only on the
            // excluded-components extra below. whiteIntents therefore only feeds the singleTarget
            // count here.
            chooser = Intent.createChooser(intent, title, sender.getIntentSender());

            Parcelable[] excludedComponentNames = blackComponents.toArray(new Parcelable[0]);
            chooser.putExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bce7143bf056bd1b5febac89ca8329d0ac8443ccb8bb5e2903402e1ae975a424cdf"), excludedComponentNames);
        }

        try {
            // NEW_TASK is needed because the chooser is started from the application object, not
            // from an activity. A failure to start is swallowed, and no reply goes to the script.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GameApp.instance.startActivity(chooser);
        } catch (Exception e) {
        }

    }

    /**
     * Copies the image at path into the external cache as PNG under the same file name, replacing
     * an earlier copy of that name; a source that is itself the copy is returned as it is. Returns
     * null when path is not a readable image or on I/O failure.
     */
    private File cacheImage(String path, Context ctx) {
        try {
            File file = new File(path);
            // Only the file name is kept, so two sources with the same name in different folders
            // map to one cache file.
            String cachedPath = ctx.getExternalCacheDir() + File.separator + file.getName();

            File cached = new File(cachedPath);

            if (cached.equals(file)) {
                return cached;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return null;
            }
            if (!cached.exists()) {
                cached.getParentFile().mkdirs();
                cached.createNewFile();
            }

            // FileOutputStream truncates an existing copy, so a shorter new PNG does not keep old
            // trailing bytes.
            FileOutputStream fos = new FileOutputStream(cached);

            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            return cached;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return null;
    }

    private void shareImage(Context ctx, String title, String content, String subject, String img, String whitelist, String blacklist) {
        Intent intent = new Intent();
        intent.setAction(StringCipher.decrypt("2e80b670524fef1d57b1989df5397eb32533702d92abccc8bd71cc0ff845c1a8"));
        intent.putExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bce0caf03ee66dc81daa17ce5f9f278c26c"), content);
        intent.putExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bceb5651d84f2c009bf9bfdca2a05adb24f"), subject);
        // An empty img sends only the text extras. If caching the image fails, the share also
        // falls back to text only, without an error.
        if (!img.isEmpty()) {
            File imgFile = cacheImage(img, ctx);
            if (imgFile != null) {
                Uri photoUri;
                if (Build.VERSION.SDK_INT < 24) {
                    // From API 24 on, the image is shared as a FileProvider content URI instead of
                    // a plain file path.
                    photoUri = Uri.fromFile(imgFile);
                } else {
                    photoUri = FileProvider.getUriForFile(ctx, StringCipher.decrypt("8e545d95d3cf7e11ca851178f0ec616b62d5a0f81be21b36bfad3836053f1f5c"), imgFile);

                }
                // The image goes in as the intent's data rather than as a stream extra, and no
                // MIME type is set, unlike in shareFile.
                intent.setData(photoUri);

                // setFlags replaces any earlier flags. The read grant lets the chosen app open the
                // content URI, and the per-target copies in startChooser keep it.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        startChooser(ctx, title, intent, whitelist, blacklist);
    }

    private void shareFile(Context ctx, String title, String img, String whitelist, String blacklist) {
        // A missing or undecodable file makes shareFile do nothing. No chooser opens, singleTarget
        // stays false, and only a later broadcast could reply.
        final File f = cacheImage(img, ctx);
        if (f != null) {
            Uri uri;
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(f);
            } else {
                uri = FileProvider.getUriForFile(ctx, StringCipher.decrypt("8e545d95d3cf7e11ca851178f0ec616b62d5a0f81be21b36bfad3836053f1f5c"), f);

            }

            Intent intent = new Intent();
            intent.setAction(StringCipher.decrypt("2e80b670524fef1d57b1989df5397eb32533702d92abccc8bd71cc0ff845c1a8"));
            intent.putExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bcef16243251e6a5237d6dfc3284e76cb47"), uri);
            intent.setType(StringCipher.decrypt("94a59864ec280aceec956b127c86ff7b"));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startChooser(ctx, title, intent, whitelist, blacklist);
        }
    }

    private void shareText(String title, Context ctx, String content, String whitelist, String blacklist) {
        Intent intent = new Intent();
        intent.setAction(StringCipher.decrypt("2e80b670524fef1d57b1989df5397eb32533702d92abccc8bd71cc0ff845c1a8"));

        // 文字
        intent.putExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bce0caf03ee66dc81daa17ce5f9f278c26c"), content);
        intent.setType(StringCipher.decrypt("a498f6d7f48753b0138fbdb659cfb7bc"));

        startChooser(ctx, title, intent, whitelist, blacklist);
    }

    @Override
    public void handle(Context ctx, Map<String, Object> params, BridgeHandler.HandlerCallback cb) {

        // startChooser calls isEmpty on the whitelist and the blacklist, so both keys must be
        // present. An empty string turns a filter off.
        String content = (String) params.get(StringCipher.decrypt("111d79376cce71d4f01d9ca4f7a9c27b"));
        String title = (String) params.get(StringCipher.decrypt("ef7ca9f72bb7662d9938151184888f86"));
        String blackList = (String) params.get(StringCipher.decrypt("ff01e5d3be5fcb62e09b2ec535be5b91"));
        String method = (String) params.get(StringCipher.decrypt("561c8bc4acb046bcc55e58a5a314da82"));
        String whiteList = (String) params.get(StringCipher.decrypt("a9e6676ddf0d563ab62b3f5d98916644"));

        singleTarget = false;
        if (method.equals(StringCipher.decrypt("0387b38669c1155cf8ba317ee3f83758"))) {
            shareText(title, ctx, content, whiteList, blackList);
            // With one kept target, the reply is sent at once with null data. The listener
            // installed below may reply again if the chooser's broadcast arrives.
            if (singleTarget) {
                cb.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            }
            singleTarget = false;
            // Stored in the ShareReceiver singleton, replacing any earlier listener, so only the
            // latest share's callback receives chooser results.
            ShareReceiver.Holder.INSTANCE.setListener(new ShareReceiver.ShareListener() {
                @Override
                public void onShare(String app) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("1743081657840629458e80469d9b68d0"), app);
                    cb.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), map);
                }
            });
        } else if (method.equals(StringCipher.decrypt("e8a3692b414bc83a182509af4499a531"))) {
            String file = (String) params.get(StringCipher.decrypt("593cbb9c69cf7cd825f9b007634ca3be"));
            shareFile(ctx, title, file, whiteList, blackList);
            if (singleTarget) {
                cb.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            }
            singleTarget = false;
            ShareReceiver.Holder.INSTANCE.setListener(new ShareReceiver.ShareListener() {
                @Override
                public void onShare(String app) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("1743081657840629458e80469d9b68d0"), app);
                    cb.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), map);
                }
            });
        } else if (method.equals(StringCipher.decrypt("bdd564a87e4cb18acc49ce7d9cd9ed5a"))) {
            String imgPath = (String) params.get(StringCipher.decrypt("593cbb9c69cf7cd825f9b007634ca3be"));
            String subTitle = (String) params.get(StringCipher.decrypt("3fbeabf946c5186fde7fcfa1357fedce"));
            shareImage(ctx, title, content, subTitle, imgPath, whiteList, blackList);
            if (singleTarget) {
                cb.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            }
            singleTarget = false;

            ShareReceiver.Holder.INSTANCE.setListener(new ShareReceiver.ShareListener() {
                @Override
                public void onShare(String app) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("1743081657840629458e80469d9b68d0"), app);
                    cb.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), map);
                }
            });
        }
    }
}
