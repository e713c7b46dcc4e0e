/*
 * Streams a content Uri as an OkHttp request body and reports the running byte count after each
 * chunk. The constructor reads the length once from an asset file descriptor, and contentLength
 * returns it so the listener can compute a fraction. writeTo reopens the Uri on each call and
 * counts from zero.
 */
package com.belrelin.caiwang.activity.editor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    // 定义 ProgressListener 接口，用于监听上传进度
    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }

    private static final int SEGMENT_SIZE = 2048; // 每次读取的字节数

    private final Context context;
    private final Uri uri;
    private final String mediaType;
    private final long contentLength;
    private final ProgressListener listener;

    /**
     * Keeps the application context so the body does not hold on to the caller's activity. Throws
     * IOException if the Uri cannot be opened for reading.
     */
    public ProgressRequestBody(Context context, Uri uri, String mediaType, ProgressListener listener) throws IOException {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.mediaType = mediaType;
        this.listener = listener;

        // 获取文件内容的字节数
        try (AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            this.contentLength = afd.getLength();
        }
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long uploaded = 0;

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            Source source = Okio.source(inputStream);
            long read;

            // Each read moves at most 2048 bytes into the sink's buffer and flushes them before
            // the callback, so the count covers bytes already passed on. For example, full reads
            // of a 5000-byte file report 2048, 4096, then 5000.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                uploaded += read;
                sink.flush();

                // 回调上传进度
                listener.onProgress(uploaded, contentLength);
            }
        }
    }
}
