/*
 * Wraps a response body so downloads report progress: source() lazily builds one buffered source
 * over a ForwardingSource that counts bytes as each read passes through, then calls the listener
 * with the running total, the body's length and whether the end was reached.
 */
package com.evlera.app.decorators;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Response body that tells its listener how much of the response's body is read
 */
public class ResponseProgressBody extends ResponseBody {
    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    public ResponseProgressBody(Response response, ProgressListener listener) {
        this.body = response.body();
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Caching the source keeps one counter across repeated source() calls, so the total is not
        // reset.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long bytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A read of -1 marks end of stream: nothing is added to the total, and done is
                    // passed as true.
                    bytesRead += (read != -1) ? read : 0;
                    listener.update(bytesRead, body.contentLength(), read == -1);
                    return read;
                }
            });
        }

        return source;
    }
}
