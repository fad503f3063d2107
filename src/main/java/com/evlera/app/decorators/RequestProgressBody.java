/*
 * Wraps an OkHttp request body so uploads report progress: writeTo gives the real body a buffered
 * sink whose inner ForwardingSink counts each chunk before handing it on to the real sink, then
 * calls the listener with the running total and the wrapped body's length.
 */
package com.evlera.app.decorators;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Request body that tells its listener how much of the wrapped body is written
 */
public class RequestProgressBody extends RequestBody {
    private final RequestBody body;
    private final Listener listener;

    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    public RequestProgressBody(RequestBody body, Listener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            // The counter lives in this per-call sink, so each writeTo starts again from zero.
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                listener.onRequestProgress(bytesWritten, contentLength());
            }
        });

        body.writeTo(progressSink);
        // Flushing pushes the last buffered bytes through the counting sink, so the listener sees
        // the final total.
        progressSink.flush();
    }
}
