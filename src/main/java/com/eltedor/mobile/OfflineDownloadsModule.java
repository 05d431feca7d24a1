/*
 * Exposes to React Native a background download that writes into an "offline-videos" folder under
 * app-private storage and resumes a partial file with a Range request when one already exists.
 * Downloads run on the module's one worker thread, so calls queue and run one after another. The
 * request carries the cookie passed from JS or, failing that, the one in the WebView cookie store.
 * Only responses with a 2xx status and a video or stream content type are written to disk.
 * Progress goes out as device events keyed by the caller's id, and the promise resolves with the
 * final path and byte count.
 */
package com.eltedor.mobile;

import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OfflineDownloadsModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * A single thread serves all downloads, so a second downloadFile call waits until the first
     * finishes and two writers never share a file at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public OfflineDownloadsModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "OfflineDownloads";
    }

    @ReactMethod
    public void downloadFile(String url, String fileName, String cookie, String id, Promise promise) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                File directory = new File(reactContext.getFilesDir(), "offline-videos");
                if (!directory.exists() && !directory.mkdirs()) {
                    promise.reject("DIR_ERROR", "No se pudo crear la carpeta offline.");
                    return;
                }

                String safeName = safeFileName(fileName);
                // A name that normalizes to nothing, such as null or "***", falls back to a random
                // UUID, so such downloads never resume an earlier file.
                if (safeName.isEmpty()) safeName = UUID.randomUUID().toString();
                File file = new File(directory, safeName);
                // The length of the existing file is the resume point: a 5,000,000-byte leftover
                // asks for "bytes=5000000-", while a missing or empty file sends no Range header.
                long resumeOffset = file.exists() ? file.length() : 0;

                connection = (HttpURLConnection) new URL(url).openConnection();
                if (resumeOffset > 0) connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(120000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "ElteDorReactNative/0.1");

                // Cookie del WebView de Android, usada como respaldo si JS no envía una
                String androidCookie = CookieManager.getInstance().getCookie("https://api.streaming.example");

                // Forzamos la inyección de la cookie si existe
                String finalCookie = (cookie != null && cookie.length() > 0) ? cookie : androidCookie;

                // Only whether each cookie source is present gets logged, not the cookie text.
                Log.d("DonghuaDownload", "Cookie enviada desde JS: " + (cookie != null && cookie.length() > 0));
                Log.d("DonghuaDownload", "Cookie de Android webkit: " + (androidCookie != null && androidCookie.length() > 0));

                if (finalCookie != null && finalCookie.length() > 0) {
                    connection.setRequestProperty("Cookie", finalCookie);

                    // Agregamos la X-VIP-Session extrayéndola manualmente si está dentro de la cookie
                    if (finalCookie.contains("eltedor_session=")) {
                        // For "a=1; eltedor_session=xyz" the second piece trims to
                        // "eltedor_session=xyz" and "xyz" is sent as X-VIP-Session; only the first
                        // matching pair is used.
                        for (String c : finalCookie.split(";")) {
                            String trimmed = c.trim();
                            if (trimmed.startsWith("eltedor_session=")) {
                                String token = trimmed.replace("eltedor_session=", "").trim();
                                connection.setRequestProperty("X-VIP-Session", token);
                                Log.d("DonghuaDownload", "X-VIP-Session inyectado correctamente.");
                                break;
                            }
                        }
                    }
                }

                Log.d("DonghuaDownload", "Iniciando peticion a: " + url);
                // The request is sent here, with redirects followed; the connect and read timeouts
                // apply here and while reading the body.
                int status = connection.getResponseCode();
                Log.d("DonghuaDownload", "Estado HTTP: " + status);

                // A status outside 200–299 rejects before the file is opened, so any existing
                // partial file is left as it was.
                if (status < 200 || status >= 300) {
                    Log.e("DonghuaDownload", "Error HTTP: " + status);
                    promise.reject("HTTP_ERROR", "La descarga falló con estado " + status + ".");
                    return;
                }

                String contentType = connection.getContentType();
                Log.d("DonghuaDownload", "Content-Type recibido: " + contentType);

                // A missing Content-Type also rejects, because isVideoResponse returns false for
                // null.
                if (!isVideoResponse(contentType)) {
                    promise.reject("CONTENT_ERROR", "El servidor no retornó un archivo de video descargable.");
                    return;
                }

                // Appends only on 206 Partial Content; a 200 means the whole body is coming, so
                // the file is truncated and rewritten from byte zero and the count restarts at
                // zero.
                boolean append = status == HttpURLConnection.HTTP_PARTIAL;
                long totalBytes = append ? resumeOffset : 0;
                byte[] buffer = new byte[131072];
                long contentLength = connection.getContentLengthLong();
                // Example: 5,000,000 bytes on disk plus a 206 with Content-Length 3,000,000 gives
                // 8,000,000; an unknown length leaves -1, which emitProgress reports as percent
                // -1.
                long expectedTotal = contentLength > 0 ? (append ? resumeOffset + contentLength : contentLength) : -1;
                long lastProgressAt = 0;

                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file, append)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        totalBytes += read;
                        long now = System.currentTimeMillis();
                        // Limits events to one per 350 ms so the JS bridge is not flooded; the
                        // first chunk always emits because lastProgressAt starts at 0.
                        if (now - lastProgressAt > 350) {
                            emitProgress(id, totalBytes, expectedTotal);
                            lastProgressAt = now;
                        }
                    }
                }

                // One more event after the stream closes, so JS sees the final count even when the
                // loop's last emission was throttled.
                emitProgress(id, totalBytes, expectedTotal);
                WritableMap result = Arguments.createMap();
                result.putString("path", file.getAbsolutePath());
                // On resume this is the whole file size, not just this response's body; it is
                // stored as a double because WritableMap has no long setter.
                result.putDouble("bytes", totalBytes);
                promise.resolve(result);
            } catch (Exception error) {
                Log.e("DonghuaDownload", "Excepcion en la descarga: " + error.getMessage(), error);
                // Timeouts, I/O errors and malformed URLs land here; bytes already written stay on
                // disk, and a later call resumes from that length.
                promise.reject("DOWNLOAD_ERROR", error);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @ReactMethod
    public void deleteFile(String path, Promise promise) {
        try {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                promise.resolve(false);
                return;
            }
            promise.resolve(true);
        } catch (Exception error) {
            promise.reject("DELETE_ERROR", error);
        }
    }

    /**
     * Example: 4,000,000 of 8,000,000 bytes gives percent 50.0, and Math.min holds it at 100 if
     * more bytes arrive than the header promised; an unknown total sends totalBytes 0 and percent
     * -1.
     */
    private void emitProgress(String id, long bytes, long expectedTotal) {
        WritableMap data = Arguments.createMap();
        data.putString("id", id);
        data.putDouble("bytes", bytes);
        data.putDouble("totalBytes", expectedTotal > 0 ? expectedTotal : 0);
        data.putDouble("percent", expectedTotal > 0 ? Math.min(100, bytes * 100.0 / expectedTotal) : -1);
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("DonghuaDownloadProgress", data);
    }

    /**
     * Case-insensitive, so "Video/MP4" passes through startsWith, while the other three types
     * match anywhere in the header, so trailing parameters do not matter.
     */
    private boolean isVideoResponse(String contentType) {
        if (contentType == null) return false;
        String normalized = contentType.toLowerCase(Locale.ROOT);
        return (
            normalized.startsWith("video/") ||
            normalized.contains("application/octet-stream") ||
            normalized.contains("application/vnd.apple.mpegurl") ||
            normalized.contains("application/x-mpegurl")
        );
    }

    /**
     * Each run of characters outside a-z, 0-9, dot, underscore and hyphen becomes one hyphen, then
     * edge hyphens are stripped: "My Video (1).mp4" becomes "my-video-1-.mp4".
     */
    private String safeFileName(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return normalized
            .replaceAll("[^a-z0-9._-]+", "-")
            .replaceAll("^-+|-+$", "");
    }
}
