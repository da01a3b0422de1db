/*
 * Sends a ParcelableRequest over HttpURLConnection, on the caller's thread through syncSend or on
 * a shared cached pool through asyncSend, whose Future TaskFuture wraps. Both run send, which
 * repeats connect until an exchange yields a status or the retries are spent, then stores the
 * status and statistics and ends with the listener's onFinished. connect builds the URL or form
 * body from the params, applies the caller's headers, writes the body, reads headers and body,
 * stores cookies and reports the status and each body chunk to the listener as it goes.
 */
package anetwork.channel.http;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Param;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.statist.StatisticData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;

import org.apache.http.Header;

/**
 * The HTTP sender, over HttpURLConnection. A send that gets no answer after its retries ends
 * with status -10 (timeout) or -11 (no connection or another I/O failure).
 */
public class HttpNetworkDelegate extends RemoteNetwork.Stub {

    private static final String TAG = "ANet.HttpNetworkDelegate";

    private static final int ERROR_TIMEOUT = -10;
    private static final int ERROR_IO = -11;
    /** connect and read timeout, as the SPDY sender's 20 s */
    private static final int TIMEOUT_MS = 20000;
    private static final int BUFFER_SIZE = 2048;

    /**
     * One pool for all instances; a cached pool reuses an idle thread or starts a new one, so
     * async sends never wait behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public HttpNetworkDelegate(Context context) {
        // Prepares the cookie store that storeCookies in connect writes to, once per application.
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) {
        return send(request, null);
    }

    /**
     * Sends on a pool thread; the listener hears of it there.
     */
    @Override
    public ParcelableFuture asyncSend(final ParcelableRequest request, final ParcelableNetworkListener listener) {
        Future<NetworkResponse> future = executor.submit(new Callable<NetworkResponse>() {
            @Override
            public NetworkResponse call() {
                return send(request, listener);
            }
        });
        // The listener gets its events on the pool thread, before the future is done.
        return new TaskFuture(future);
    }

    /**
     * Tries once and then up to the request's retry times while no answer comes; an HTTP error
     * status is an answer. The listener's onFinished comes last, with the code and statistics.
     */
    private NetworkResponse send(ParcelableRequest request, ParcelableNetworkListener listener) {
        NetworkResponse response = new NetworkResponse();
        StatisticData stat = new StatisticData();
        long start = System.currentTimeMillis();
        int code;
        // Attempt 0 is the first try, so a retry time of 2 allows three tries. A returned status,
        // even 404 or 500, breaks at once.
        for (int attempt = 0;; attempt++) {
            try {
                code = connect(request, listener, response, stat, start);
                break;
            } catch (IOException e) {
                TBSdkLog.e(TAG, "[send] attempt " + attempt + " failed, url=" + request.getURL(), e);
                if (attempt >= request.getRetryTime()) {
                    // Only the last failure decides the code: a timeout on the last try gives -10
                    // whatever the earlier tries failed with.
                    code = e instanceof SocketTimeoutException ? ERROR_TIMEOUT : ERROR_IO;
                    break;
                }
            } catch (RemoteException e) {
                TBSdkLog.e(TAG, "[send] listener failed, url=" + request.getURL(), e);
                code = ERROR_IO;
                break;
            }
        }
        response.setStatusCode(code);
        stat.totalTime = System.currentTimeMillis() - start;
        response.setStatisticData(stat);
        if (listener != null) {
            try {
                // onFinished comes after the response is complete, also for error codes, so it is
                // the listener's last event.
                listener.onFinished(new DefaultFinishEvent(code, stat), request.getContext());
            } catch (RemoteException e) {
                TBSdkLog.e(TAG, "[send] onFinished failed", e);
            }
        }
        return response;
    }

    /**
     * One exchange: sends the request, fills the response and tells the listener of the status
     * and of each part of the body. Returns the HTTP status.
     */
    private int connect(ParcelableRequest request, ParcelableNetworkListener listener, NetworkResponse response,
            StatisticData stat, long start) throws IOException, RemoteException {
        String method = request.getMethod();
        String query = encodeParams(request.getParams(), request.getCharset());
        IBodyHandler bodyHandler = request.getBodyHandler();
        byte[] form = null;
        URL url = request.getURL();
        if (query != null && "POST".equalsIgnoreCase(method) && bodyHandler == null) {
            form = query.getBytes(request.getCharset());
        } else if (query != null) {
            url = new URL(url + (url.getQuery() == null ? "?" : "&") + query);
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(request.getFollowRedirects());
        conn.setRequestMethod(method);
        long contentLength = -1;
        boolean hasContentType = false;
        if (request.getHeaders() != null) {
            for (Header header : request.getHeaders()) {
                // Content-Length is kept out of the request headers and only sets fixed-length
                // streaming; a value that is not a number throws NumberFormatException, which the
                // catches in send do not take.
                if ("Content-Length".equalsIgnoreCase(header.getName())) {
                    contentLength = Long.parseLong(header.getValue().trim());
                } else {
                    hasContentType |= "Content-Type".equalsIgnoreCase(header.getName());
                    conn.addRequestProperty(header.getName(), header.getValue());
                }
            }
        }
        // The urlencoded type with the charset is added only when the caller set no Content-Type
        // of its own.
        if (form != null && !hasContentType) {
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + request.getCharset());
        }
        if (form != null || bodyHandler != null) {
            conn.setDoOutput(true);
            if (contentLength >= 0) {
                // The caller's length is what goes out, e.g. one part of a file.
                conn.setFixedLengthStreamingMode(contentLength);
            }
        }
        conn.connect();
        // connectionTime and later firstDataTime count from send's start, so on a retry they
        // include the failed attempts.
        stat.connectionTime = System.currentTimeMillis() - start;

        InputStream in = null;
        try {
            if (form != null) {
                OutputStream out = conn.getOutputStream();
                out.write(form);
                out.close();
            } else if (bodyHandler != null) {
                writeBody(conn.getOutputStream(), bodyHandler, contentLength);
            }

            int code = conn.getResponseCode();
            stat.firstDataTime = System.currentTimeMillis() - start;
            // Names are lowered before the cookie store and the listener see them, so storeCookies
            // finds set-cookie in any case the server used.
            Map<String, List<String>> headers = lowerCaseHeaders(conn.getHeaderFields());
            response.setConnHeadFields(headers);
            ConnectionHelper.storeCookies(request.getURL().toString(), headers);
            if (listener != null) {
                listener.onResponseCode(code, new ParcelableHeader(code, headers), request.getContext());
            }

            in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // For 400 and above the body comes from the error stream, since getInputStream throws
            // for those; a null error stream leaves the body empty.
            if (in != null) {
                // -1 when the server sent no length; every progress event carries this same total.
                int total = conn.getContentLength();
                byte[] buffer = new byte[BUFFER_SIZE];
                int index = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A copy, because the next read reuses buffer; index numbers the parts from 1.
                    byte[] part = Arrays.copyOf(buffer, n);
                    body.write(part);
                    if (listener != null) {
                        listener.onDataReceived(new DefaultProgressEvent(++index, n, total, part),
                                request.getContext());
                    }
                }
            }
            response.setBytedata(body.toByteArray());
            stat.totalSize = body.size();
            return code;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Copies the body as IBodyHandler asks; with a length given, no more than that is written.
     */
    private static void writeBody(OutputStream out, IBodyHandler bodyHandler, long contentLength) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long written = 0;
        // Each chunk is cut to what is left of contentLength: with 5000 and reads of 2048, the
        // writes are 2048, 2048 and 904.
        while (!bodyHandler.isCompleted()) {
            int n = bodyHandler.read(buffer);
            if (contentLength >= 0) {
                n = (int) Math.min(n, contentLength - written);
            }
            out.write(buffer, 0, n);
            written += n;
        }
        out.close();
    }

    /**
     * key=value pairs joined by '&', encoded in the charset; null without params.
     */
    public static String encodeParams(List<Param> params, String charset) throws IOException {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Param param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Key and value are each URL-encoded in the charset, so (a, "x y") and (b, null) give
            // a=x+y&b=.
            sb.append(URLEncoder.encode(param.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), charset));
        }
        return sb.toString();
    }

    /**
     * The response's header names in lower case, as the SPDY path gives them; the status line is
     * left out.
     */
    private static Map<String, List<String>> lowerCaseHeaders(Map<String, List<String>> fields) {
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            String name = entry.getKey().toLowerCase(Locale.US);
            // HttpURLConnection keys the status line under null, skipped above; names differing
            // only in case share one list, in field order.
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(name, values);
            }
            values.addAll(entry.getValue());
        }
        return headers;
    }

    /**
     * A ParcelableFuture over a send running on the pool.
     */
    private static class TaskFuture extends ParcelableFuture.Stub {

        private final Future<NetworkResponse> future;

        TaskFuture(Future<NetworkResponse> future) {
            this.future = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        /**
         * Null when the send was cancelled or is not done within timeoutMs.
         */
        @Override
        public NetworkResponse get(long timeoutMs) {
            try {
                // A timeout, an interrupt, a cancel or an exception thrown inside send all give
                // null, so null alone does not tell whether the send still runs.
                return future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                TBSdkLog.e(TAG, "[get] no response", e);
                return null;
            }
        }
    }

    /**
     * The persistent link needs SPDY; DegradableNetworkDegate sends it through ANetworkDelegate.
     */
    @Override
    public void initPersistentRequest(ParcelableRequest request) {
        throw new UnsupportedOperationException("The persistent link needs the SPDY sender.");
    }

    @Override
    public void registerPersistentLinkListener(ParcelableMsgListener listener, String serviceId) {
        throw new UnsupportedOperationException("The persistent link needs the SPDY sender.");
    }

    @Override
    public void unRegisterPersistentLinkListener(ParcelableMsgListener listener) {
        throw new UnsupportedOperationException("The persistent link needs the SPDY sender.");
    }
}
