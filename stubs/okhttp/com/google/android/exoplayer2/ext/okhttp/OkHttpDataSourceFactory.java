package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for ExoPlayer's OkHttp extension (exoplayer-ext-okhttp), which Maven Central does not
 * serve. Only what PlayActivity / LiveActivity use: new OkHttpDataSourceFactory(client, userAgent)
 * as a DataSource.Factory whose DataSource GETs the DataSpec's URI through that client (so its
 * interceptors apply), with User-Agent and a Range header for position/length. Non-2xx answers
 * throw InvalidResponseCodeException, I/O failures HttpDataSourceException.
 */
public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final OkHttpClient client;
    private final String userAgent;

    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private final class OkHttpDataSource extends BaseDataSource {
        private DataSpec dataSpec;
        private Response response;
        private InputStream in;
        private long bytesToRead;
        private long bytesRead;

        OkHttpDataSource() { super(true); }

        @Override
        public long open(DataSpec spec) throws IOException {
            dataSpec = spec;
            bytesRead = 0;
            transferInitializing(spec);
            Request.Builder b = new Request.Builder().url(spec.uri.toString());
            if (userAgent != null) b.header("User-Agent", userAgent);
            for (java.util.Map.Entry<String, String> h : spec.httpRequestHeaders.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
            if (spec.position != 0 || spec.length != C.LENGTH_UNSET) {
                String end = spec.length != C.LENGTH_UNSET ? String.valueOf(spec.position + spec.length - 1) : "";
                b.header("Range", "bytes=" + spec.position + "-" + end);
            }
            try {
                response = client.newCall(b.build()).execute();
                in = response.body().byteStream();
            } catch (IOException e) {
                throw new HttpDataSource.HttpDataSourceException(
                        "Unable to connect", e, spec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
            }
            int code = response.code();
            if (!response.isSuccessful()) {
                byte[] body = response.body().bytes();
                String msg = response.message();
                java.util.Map<String, java.util.List<String>> headers = response.headers().toMultimap();
                closeResponse();
                throw new HttpDataSource.InvalidResponseCodeException(code, msg, headers, spec, body);
            }
            // 服务器忽略 Range 返回 200 时，自己跳过 position 之前的字节
            long skip = (code == 200 && spec.position != 0) ? spec.position : 0;
            long len = response.body().contentLength();
            if (spec.length != C.LENGTH_UNSET) bytesToRead = spec.length;
            else bytesToRead = len != -1 ? len - skip : C.LENGTH_UNSET;
            try {
                while (skip > 0) {
                    long n = in.skip(skip);
                    if (n <= 0) throw new java.io.EOFException();
                    skip -= n;
                }
            } catch (IOException e) {
                closeResponse();
                throw new HttpDataSource.HttpDataSourceException(e, spec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
            }
            transferStarted(spec);
            return bytesToRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (bytesToRead != C.LENGTH_UNSET) {
                long left = bytesToRead - bytesRead;
                if (left == 0) return C.RESULT_END_OF_INPUT;
                length = (int) Math.min(length, left);
            }
            int n;
            try {
                n = in.read(buffer, offset, length);
            } catch (IOException e) {
                throw new HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_READ);
            }
            if (n == -1) return C.RESULT_END_OF_INPUT;
            bytesRead += n;
            bytesTransferred(n);
            return n;
        }

        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public void close() {
            if (response != null) {
                closeResponse();
                transferEnded();
            }
        }

        private void closeResponse() {
            response.close();
            response = null;
            in = null;
        }
    }
}
