/*
 * Obtains an image through another activity, optionally crops it to a target size, and passes the
 * resulting file path to an Uploader.UploadCallback. init must run first, because it sets the
 * activity, the save folder and the FileProvider authority that the later steps use. launchPicker
 * stores the callback and size, then starts an activity whose result arrives in onActivityResult.
 * That result is handed to startCrop, which either replies at once or starts a crop activity with
 * request code 3. The crop output is scaled, saved as a new JPEG under saveDir and reported, with
 * currentFile and currentUri carrying state between these calls.
 */
package com.mitarix.piuu.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import strings.cipher.runtime.StringCipher;

public class ImagePicker {

    private Activity activity;
    /**
     * Target size in pixels. launchPicker overwrites both with the requested size times density,
     * and 0 in either one turns cropping off (see hasTargetSize).
     */
    public static int maxWidth = 110;
    public static int maxHeight = 110;
    public static int aspectX = 1;
    public static int aspectY = 1;
    /**
     * Set by init to a folder under the app's external files directory; startCrop and
     * saveBitmapToFile write their files beneath it.
     */
    public static String saveDir = "";
    /**
     * FileProvider authority derived by init from the package name, used to build content URIs on
     * Android N and later.
     */
    public static String authority = "";
    /**
     * Output target given to the crop activity in startCrop and read back in onActivityResult case
     * 3.
     */
    private Uri currentUri;
    /**
     * The image being processed: the output path chosen in launchPicker, or the picked file's path
     * set in onActivityResult case 1.
     */
    private File currentFile;
    /**
     * When true, neither startCrop's no-crop branch nor the crop result passes a path to the
     * callback.
     */
    private static boolean keepOriginal = true;
    private Uploader.UploadCallback callback;
    private static ImagePicker instance;

    /**
     * launchPicker multiplies the requested size by this value, and onActivityResult divides it
     * back out before scaling.
     */
    private static int density = 1;


    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ImagePicker getInstance() {
        if (instance == null)
        {
            instance = new ImagePicker();
        }
        return instance;
    }

    // 启动裁剪界面
    public void startCrop(Uri sourceUri) {
        // Any exception here is swallowed, so a failure leaves the caller with no callback at all.
        try {
            // With no target size (either max dimension 0), nothing is cropped. The file is only
            // size-checked and maybe recompressed, and without keepOriginal its path is replied.
            if (!hasTargetSize()) {
                //指定大小的情况下不需要做压缩处理
                long fileSize = getFileSize(currentFile);
                //判断如果上传文件大于5M，则客户端忽略
                if (fileSize > 1024 * 1024 * 5) {
                    showToast(activity, StringCipher.decode("1e828b799e48f3cbd7c6e54f82e384354769f098cf138f45e710d2f20153b418"));
                    return;
                }
                if (!keepOriginal) {
                    String filePath = currentFile.getPath();
                    //如果文件大于1M,进行压缩
                    if (fileSize > 1024 * 1024) {
                        // Quality shrinks in proportion to how far the file is over 1 MB: a 2 MB
                        // file gives ratio 0.5 and quality 50, and a 4 MB file gives 25.
                        float ratio = (float) (1024 * 1024) / fileSize;
                        int quality = (int) (ratio * 100);
                        Bitmap bitmap = BitmapFactory.decodeFile(currentFile.getPath());
                        // On one device model the bitmap is rotated 90 degrees before it is saved.
                        // The recompressed copy gets a new name in saveDir.
                        filePath = saveBitmapToFile(bitmap, quality, Build.MODEL.equals(StringCipher.decode("9a97d2d65df756abb15f9947855c7843"))?90:0);
                    }
                    if (callback != null) {
                        // The same path goes in both string arguments, with status 0.
                        callback.onResult(filePath, filePath, 0);
                    }
                }
                return;
            }

            // When the caller passes no URI, one is built for currentFile: a FileProvider content
            // URI on N and later, or a file URI before that.
            if (sourceUri == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sourceUri = FileProvider.getUriForFile(activity, authority, currentFile);
                } else {
                    sourceUri = Uri.fromFile(currentFile);
                }
            }
            if (sourceUri == null) {
                return;
            }

            // The extras below pass the source, the aspect ratio (aspectX, aspectY) and the output
            // size (maxWidth, maxHeight) to the crop activity.
            Intent intent = new Intent(StringCipher.decode("8080a9873095eee51df797e57fff5bc68e9dce767b8cebf1e1d1759194c1677d"));

            intent.setDataAndType(sourceUri, StringCipher.decode("d8eaf1cbdffa571a72e299d51eaac322"));
            // On N and later the receiving activity gets URI grants so it can read the content URI
            // and write its output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(StringCipher.decode("98b6831b82a355c5472e764042559aa0"), false);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.putExtra(StringCipher.decode("20d06a89f8fb11a04f3e11c3e6ad4fd0"), StringCipher.decode("6c1bdbea17ce4f990303d6a2b232af51"));

            // For a 1:1 ratio, a manufacturer string containing either of two values gets
            // 9998:9999 instead. Every other case passes aspectX and aspectY unchanged.
            if (aspectX == 1 && aspectY == 1) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.contains(StringCipher.decode("c86998ee4e5e16e17f3cea5e4677c3f0")) || manufacturer.contains(StringCipher.decode("09ff35d5decdf2bb91f8a4039ffbf4f4"))) {
                    intent.putExtra(StringCipher.decode("bdea168a049ba8d733947052cdefa17b"), 9998);
                    intent.putExtra(StringCipher.decode("75f37efd53d83a5417dfba2786e73209"), 9999);
                } else {
                    intent.putExtra(StringCipher.decode("bdea168a049ba8d733947052cdefa17b"), aspectX);
                    intent.putExtra(StringCipher.decode("75f37efd53d83a5417dfba2786e73209"), aspectY);
                }
            } else {
                intent.putExtra(StringCipher.decode("bdea168a049ba8d733947052cdefa17b"), aspectX);
                intent.putExtra(StringCipher.decode("75f37efd53d83a5417dfba2786e73209"), aspectY);
            }
            intent.putExtra(StringCipher.decode("a04e0a14675c473b7c0aa5aed5b1e5cc"), maxWidth);
            intent.putExtra(StringCipher.decode("9916073dec871bc982c6985acaf025a2"), maxHeight);
            intent.putExtra(StringCipher.decode("8704651fe6899171f271ddb97bc68d01"), false);
            intent.putExtra(StringCipher.decode("e999f17bc9630f9dc7a333eb227d2209"), true);
            intent.putExtra(StringCipher.decode("860d1c3a74e5a251f895d81239466587"), true);

            // One timestamped name serves as both a subfolder under saveDir and the file name
            // inside it, so the output path is saveDir/name/name.
            String sourceName = generateFileName();
            String sourceDir = saveDir + File.separator + sourceName;
            File sourceFile = new File(sourceDir, sourceName);
            // Failure to create the folder or file is ignored here.
            try {
                File file = new File(sourceDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (sourceFile.exists()) {
                    sourceFile.delete();
                }
                sourceFile.createNewFile();
            } catch (IOException e) {
            }

            // On R and later the output URI comes from inserting a MediaStore image row built from
            // the folder path, the name and a third value. Earlier versions use a file URI for
            // sourceFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ContentValues values = new ContentValues();
                values.put(StringCipher.decode("aed90157ca789482fdb2a67fcb7c7725"), sourceDir);
                values.put(StringCipher.decode("5384e38bfd7d736fc07c2576f7853d14"), sourceName);
                values.put(StringCipher.decode("56da210a0e67b9ce2aba1e8e80344cc8"), StringCipher.decode("c8608352de4c03fad15f0294e56c8095"));
                currentUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                currentUri = Uri.fromFile(sourceFile);
            }
            intent.putExtra(StringCipher.decode("81a8df33d16f09970be948b06c2f0c6d"), currentUri);
            intent.putExtra(StringCipher.decode("5316de58772647a9782e6a9008292ca0"), Bitmap.CompressFormat.JPEG.toString());
            // Request code 3 sends the crop result to onActivityResult case 3.
            activity.startActivityForResult(intent, 3);
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns the count from available(), or 0 when the file is missing or any read fails. A
     * failed read therefore looks like an empty file and passes startCrop's 5 MB check.
     */
    public static long getFileSize(File file) {
        long size = 0;
        try {
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                size = fis.available();
                fis.close();
            }
        } catch (Exception ignored) {
        }
        return size;
    }

    /**
     * Reads the first column of the first row for the URI, returns null when there are no rows,
     * and closes the cursor before returning.
     */
    public static String queryPathFromUri(Context context, Uri fileUri) {
        String path = null;
        String[] projection = new String[]{StringCipher.decode("aed90157ca789482fdb2a67fcb7c7725")};
        Cursor cursor = context.getContentResolver().query(fileUri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
            path = cursor.getString(columnIndex);
        }
        cursor.close();
        return path;
    }

    /**
     * Returns an empty string, rather than throwing, when the query, column lookup or read fails.
     * onActivityResult tests for that empty string.
     */
    public static String queryPathFromContentUri(Uri uri, Context context){
        String ret = "";
        String[] projection = new String[]{StringCipher.decode("aed90157ca789482fdb2a67fcb7c7725")};
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            try {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex(projection[0]));
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Removes the image in three steps, with all failures ignored: the MediaStore row matching
     * filePath, then a media scan of the path, then the file itself.
     */
    private void deleteImageFile(String filePath) {
        try {
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = activity.getContentResolver();
            //按照指定的图片路径查找条件
            String where = StringCipher.decode("9a2452bf399b07d1b5c5ba24866ba91d") + filePath + "'";
            contentResolver.delete(imageUri, where, null);

            //通知相册更新
            scanMediaFile(activity, filePath);

            File file = new File(filePath);//根据图片的路径，得到这个图片，然后进行删除
            file.delete();
        } catch (Exception e) {
        }
    }


    // 生成一个唯一的时间戳

    private static String generateFileName() {
        // The name is the current time formatted with a fixed pattern, followed by a fixed suffix.
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat(StringCipher.decode("ccce929727be32c292316f6e518b8a9b"));

        Date date = new Date(currentTime);
        return dateFormat.format(date) + StringCipher.decode("182d7e755c44e87b9dbf5980a9e6a9d3");
    }

    /**
     * From KitKat on, the single file is scanned and a broadcast carrying the scanned URI is sent
     * when the scan completes. Older versions send a broadcast for the file's parent folder
     * instead.
     */
    public static void scanMediaFile(Context context, String imageCompressPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection
                    .scanFile(context, new String[]{imageCompressPath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Intent mediaScanIntent = new Intent(StringCipher.decode("2e80b670524fef1d57b1989df5397eb36b545761afc5b2d4dc841596b6bdc100cc01f101009107743c183ef118f9d757"));
                            mediaScanIntent.setData(uri);
                            context.sendBroadcast(mediaScanIntent);
                        }
                    });
        } else {
            String relationDir = new File(imageCompressPath).getParent();
            File file = new File(relationDir);
            Intent intent = new Intent(StringCipher.decode("2e80b670524fef1d57b1989df5397eb31e9a8cace18ab6a7f8a240bf5ea7ecac26322e8df41638dd56279af32e2b5b69"), Uri.fromFile(file.getAbsoluteFile()));
            context.sendBroadcast(intent);
        }
    }


    /**
     * Must run before launchPicker or startCrop. Creates the save folder when it is missing.
     */
    public void init(Activity activity) {
        this.activity = activity;
        saveDir = activity.getExternalFilesDir(null) + File.separator + StringCipher.decode("25224a656027cea7e5d78ed4091d87f0");
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        authority = activity.getPackageName() + StringCipher.decode("fd5c32982333f1eb067d251cf2f9ee9a");
    }

    /**
     * @param keepOriginal 是否只要原图
     */
    public void launchPicker(int request, int width, int height, int densityX, boolean keepOriginal, Uploader.UploadCallback callback) {
        this.callback = callback;
        // Passing 0 for width or height makes startCrop skip cropping and reply with the file as
        // it is.
        maxWidth = width * density;
        maxHeight = height * density;
        ImagePicker.keepOriginal = keepOriginal;

        // Request 1 starts an activity with code 2, whose output goes to a new file in saveDir
        // that currentFile remembers. Request 2 starts one on the MediaStore images collection
        // with code 1. Any other value starts nothing.
        if (request == 1) {
            String fileName = generateFileName();
            fileName = saveDir + File.separator + fileName;
            File file = new File(fileName);
            currentFile = file;
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(activity, authority, file);
            } else {
                fileUri = Uri.fromFile(file);
            }

            Intent intent = new Intent();
            intent.setAction(StringCipher.decode("a82892614d7b8bce05ca4bb568bb8b95f943c48ab7612d0137acd8445f9e184121b7eb9f015d58b26aa0da1e7e12e65d"));
            intent.putExtra(StringCipher.decode("81a8df33d16f09970be948b06c2f0c6d"), fileUri);

            activity.startActivityForResult(intent, 2);

        } else if (request == 2) {
            Intent intent = new Intent(StringCipher.decode("2e80b670524fef1d57b1989df5397eb381d912be0798d159ae899117a906ce17"), null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, StringCipher.decode("d8eaf1cbdffa571a72e299d51eaac322"));

            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Toast needs a Looper on the thread that shows it, so the toast is posted to the main thread.
     */
    private void showToast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean hasTargetSize() {
        return maxWidth != 0 && maxHeight != 0;
    }

    /**
     * Decodes the file and returns the path of a scaled JPEG copy, or null when the file can't be
     * decoded.
     */
    public static String loadScaledBitmap(String fullPath, float targetWidth, float targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(fullPath, options);
        return bitmap != null ? scaleAndSave(bitmap, targetWidth, targetHeight) : null;
    }

    private static String scaleAndSave(Bitmap src, float targetWidth, float targetHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        float widthScale, heightScale;

        // When width is at least height, the width scale uses targetHeight and the height scale
        // uses targetWidth. With equal targets such as 110x110, the order does not matter: a
        // 220x110 source gives scales 0.5 and 1.0, which yields 110x110.
        if ((srcWidth / (float) srcHeight) >= 1.0f) {
            widthScale = targetHeight / srcWidth;
            heightScale = targetWidth / srcHeight;
        } else {
            widthScale = targetWidth / srcWidth;
            heightScale = targetHeight / srcHeight;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(widthScale, heightScale);

        // 创建一个缩放后的Bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
        // 自动保存处理后的结果，并返回保存路径
        return saveBitmapToFile(scaledBitmap, 100, 0);
    }

    /**
     * Halves both sides once when either side is 4096 or more, so 5000x3000 becomes 2500x1500 and
     * 10000 wide becomes 5000. Null or smaller bitmaps come back unchanged.
     */
    private static Bitmap downscaleIfLarge(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getWidth() < 4096 && bitmap.getHeight() < 4096) {
                return bitmap;
            } else {
                Matrix matrix = new Matrix();
                float scale = 0.5f;
                matrix.postScale(scale, scale);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } else {
            return bitmap;
        }
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Rotates first when asked, then downscales, then writes a JPEG under a new timestamped name
     * in saveDir. Write errors are ignored, so the path is returned whether or not the write
     * succeeded.
     */
    private static String saveBitmapToFile(Bitmap bitmap, int quality, int rotateDegree) {
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Bitmap finalBitmap = downscaleIfLarge(rotateDegree != 0 ? rotateBitmap(bitmap, rotateDegree) : bitmap);

        String name = generateFileName();

        File targetFile = new File(dir, name);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(targetFile);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return targetFile.getPath();
    }

    /**
     * Code 1 is the gallery result, 2 the camera, 3 the crop.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context context = activity;

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri sourceUri = data.getData();
                    if (sourceUri == null) {
                        return;
                    }

                    String sourcePath;
                    // After KitKat the URI string is checked, and earlier the URI path. If it
                    // contains a fixed marker, the real path is looked up through the resolver.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        sourcePath = sourceUri.toString();

                    } else {
                        sourcePath = sourceUri.getPath();
                    }
                    if (sourcePath.contains(StringCipher.decode("f891d4d6c3b138141b9b9e8e46f5007d"))) {
                        sourcePath = queryPathFromContentUri(sourceUri, context);
                    }
                    if (!sourcePath.equals("")) {
                        currentFile = new File(sourcePath);
                    } else {
                        showToast(context, StringCipher.decode("9faee6cd6593d39ab42a5cd5ce4ab3a3f07477a35f5f0a620ed50376258772e636cabcd1cfd7e0a4970768b8c612092d"));
                    }

                    // Before R the picked URI itself is cropped. From R on, startCrop builds a URI
                    // from currentFile, so an empty path stops here instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        currentFile = new File(sourcePath);
                        startCrop(sourceUri);
                    } else {
                        if (sourcePath.equals("")) {
                            return;
                        }
                        startCrop(null);
                    }
                    return;

                case 2:
                    // currentFile already holds the output path chosen in launchPicker.
                    startCrop(null);
                    return;

                case 3:
                    if (data == null) {
                        return;
                    }
                    if (currentUri != null) {
                        String tempSourcePath;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // On R and later currentUri is a MediaStore row, so its file path must
                            // be queried; earlier it is a file URI whose path is the file itself.
                            tempSourcePath = queryPathFromUri(context, currentUri);
                        } else {
                            tempSourcePath = currentUri.getPath();
                        }

                        File sourceFile = new File(tempSourcePath);
                        // Dividing by density gives back the size originally passed to
                        // launchPicker.
                        String croppedFullPath = loadScaledBitmap(tempSourcePath, maxWidth / density, maxHeight / density);

                        // 删除原文件并刷新媒体库
                        deleteImageFile(tempSourcePath);
                        // With keepOriginal set, the scaled copy stays in saveDir but is not
                        // reported.
                        if (keepOriginal) {
                            return;
                        }

                        if (callback != null) {
                            callback.onResult(croppedFullPath, croppedFullPath, 0);
                            return;
                        }
                    }
            }
        }
    }
}
