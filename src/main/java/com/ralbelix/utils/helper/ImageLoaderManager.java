/*
 * Downloads an image by URL on OkHttp's background threads, decodes the bytes into a Bitmap, then
 * posts it to the main looper to set on the given ImageView. A null or empty URL does nothing. A
 * failed request is only logged, and the view keeps its current image.
 */
package com.ralbelix.utils.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoaderManager {
    /**
     * One shared client lets every load reuse the same connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void loadImage(String url, final ImageView imageView) {
        if (url == null || url.isEmpty()) {
            return;
        }
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("ImageLoaderManager", "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // The body stream is read to the end before close, which then releases the
                // connection.
                response.close();
                // OkHttp calls onResponse off the main thread, and views may only be changed on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
