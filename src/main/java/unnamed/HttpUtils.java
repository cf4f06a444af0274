/*
 * Posts a JSON string gzip-compressed over OkHttp and returns the reply body as text. Request and
 * reply text are each written to a dump file through Logger. HTTP 4xx and 5xx replies and I/O
 * failures both surface as ServerApi.ConnectionException carrying the localized unreachable-server
 * message, and a gzip-encoded reply is decompressed before readStream collects it.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpUtils {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static String postJson(String url, String json) throws Exception {
        try {
            Logger.writeLogToFile(json, "stream_sent_dump.txt");

            byte[] compressDataUnpacked;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new GZIPOutputStream(byteStream));
            bufferedOutputStream.write(json.getBytes("UTF8"));
            // Closing the buffered stream also closes the GZIP stream, which writes the gzip
            // trailer; toByteArray must come after this or the payload would be cut short.
            bufferedOutputStream.close();
            compressDataUnpacked = byteStream.toByteArray();
            byteStream.close();

            RequestBody rBody = RequestBody.create(JSON_MEDIA_TYPE, compressDataUnpacked);
            Request.Builder requestBuilder =
                    new Request.Builder().url(url);
            // Setting Accept-Encoding by hand means OkHttp does not decompress the reply itself,
            // which is why the body is unwrapped below when Content-Encoding says gzip.
            requestBuilder.addHeader("Accept-Encoding", "gzip");
            Request rq = requestBuilder
                    .method("POST", rBody)
                    .build();

            // Connection setup and the whole call are each limited to 60 s and reads to 300 s; a
            // timeout surfaces as an IOException and so becomes a ConnectionException below.
            OkHttpClient.Builder configBuilder = new OkHttpClient.Builder()
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS);
            configBuilder.callTimeout(60000L, TimeUnit.MILLISECONDS);
            OkHttpClient config = configBuilder
                    .readTimeout(300000L, TimeUnit.MILLISECONDS)
                    .build();

            Response response = config.newCall(rq).execute();
            // The finally block closes the response on every path, including the error-code throw.
            try {

            int responseCode = response.code();

            // Client and server error codes are reported as an unreachable server.
            if (responseCode >= 400 && responseCode <= 599) {
                // The server's reason phrase is appended on its own line in parentheses, e.g. the
                // base message followed by "(Not Found)" for a 404.
                String message = AppContext.getApplication().getString(R.string.server_unreachable) + " \n(" + response.message() + ")";
                throw new ServerApi.ConnectionException(message);
            }

            InputStream zipped = response.body().byteStream();
            String responseEncoding = response.header("Content-Encoding");
            // A missing or different Content-Encoding leaves the stream unwrapped.
            if (!TextUtils.isEmpty(responseEncoding) && responseEncoding.equalsIgnoreCase("gzip")) {
                zipped = new GZIPInputStream(zipped);
            }
            StringBuilder stringBuilder = readStream(zipped);
            String result = stringBuilder.toString();
            Logger.writeLogToFile(result, "stream_received_dump.txt");

            return result;
            } finally {
                response.close();
            }

        } catch (IOException e) {
            // Only IOExceptions are wrapped here; other exceptions propagate unchanged.
            throw new ServerApi.ConnectionException(AppContext.getApplication().getString(R.string.server_unreachable), e);
        }
    }

    /**
     * Joins all lines with their line breaks removed, so a body "a\nb" becomes "ab"; bytes are
     * decoded with the platform default charset, and closing the stream is left to the caller.
     */
    public static StringBuilder readStream(InputStream is) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String channelData;
        while ((channelData = bufferedReader.readLine()) != null) {
            stringBuilder.append(channelData);
        }
        return stringBuilder;
    }
}
