/*
 * Posts a file's bytes to a URL with OkHttp and reports the outcome through an UploadCallback on
 * OkHttp's background thread. The client is created on the first upload and reused afterwards. The
 * callback is kept in one static field, so a second upload that starts before the first ends
 * replaces the callback both replies reach. A missing file returns without calling the callback.
 */
package com.mitarix.piuu.photo;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import strings.cipher.runtime.StringCipher;

public class Uploader {

    private static volatile OkHttpClient client;
    private static boolean initialized = false;
    private static UploadCallback callback;

    public static void initClient() {
        client = new OkHttpClient();
    }

    public static void upload(String url, final String path, final UploadCallback uploadCallback) {

        if (!initialized) {
            initClient();
        }
        initialized = true;
        callback = uploadCallback;

        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // The whole file becomes the request body, with a fixed media type.
        RequestBody fileBody = RequestBody.create(MediaType.parse(StringCipher.decode("50006739cd6dc3e315c6563174cbcb9d")), file);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(fileBody);
        Request req = builder.build();

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // 101 marks a transport failure or an unreadable reply. The result string is
                    // empty.
                    callback.onResult(path, "", 101);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is parsed as JSON. A code of 0 passes the returned string, and any
                    // other code passes an empty one. A body that is not JSON counts as code 101.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.optInt(StringCipher.decode("bf41b17a2d8318f99d062c377c12a938"));
                    if (code == 0) {
                        if (callback != null) {
                            callback.onResult(path, jsonObject.optString(StringCipher.decode("8d29ee42b2a5c773c98ca665b3d4a6f4")), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(path, "", code);
                        }
                    }
                } catch (Exception e) {
                    // onFailure is called directly, so the error reply runs on the same background
                    // thread.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    public interface UploadCallback {
        void onResult(String path, String result, int statusCode);
    }
}
