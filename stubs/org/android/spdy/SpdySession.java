/*
 * Stand-in for the native SPDY library's org.android.spdy.SpdySession: a session to one host, its
 * streams and pings. On this machine each stream is carried as one HTTP/1.1 exchange on a connection
 * of its own (httpcore), and the callbacks come as the SPDY library gives them, on the stand-in's
 * threads. The session is connected when its first exchange is answered; when that exchange fails
 * the session fails with one of the codes below and its streams end without stream callbacks.
 * A SPDY-SSL session (one made with an SslCertcb) is not encrypted here: it asks getPublicKey before
 * its first exchange (none: the session fails), sends the key's seqnum in the request header
 * "x-ssl-seqnum", and hands a certificate chain that a server sends in the response header
 * "x-ssl-cert" (Base64) with its "x-ssl-seqnum" to putCertificate (not usable: the session fails).
 */
package org.android.spdy;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class SpdySession {
    /** the server cannot be reached */
    private static final int ERROR_CONNECT = -2002;
    /** the first exchange timed out */
    private static final int ERROR_TIMEOUT = -2003;
    /** the server dropped the first exchange (or a ping) */
    private static final int ERROR_IO = -2004;
    /** the server's answer to the first exchange is not HTTP */
    private static final int ERROR_PROTOCOL = -2001;
    /** the certificate that the server sent is not usable */
    private static final int ERROR_CERT = -2030;
    /** SPDY-SSL: no public key */
    private static final int ERROR_NO_KEY = -2035;

    private static final String SEQNUM_HEADER = "x-ssl-seqnum";
    private static final String CERT_HEADER = "x-ssl-cert";
    private static final int TIMEOUT = 15000;

    private static final int NEW = 0, CONNECTING = 1, CONNECTED = 2, FAILED = 3;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "spdy-stream");
            t.setDaemon(true);
            return t;
        }
    });

    private final String host;
    private final int port;
    private final SessionCb sessionCb;
    private final SslCertcb sslCertcb;
    private int state = NEW;
    private long nextStreamId = 1;
    private SslPublickey key;

    /**
     * @param sslCertcb null for a plain SPDY session
     */
    public SpdySession(String host, int port, SessionCb sessionCb, SslCertcb sslCertcb) {
        this.host = host;
        this.port = port;
        this.sessionCb = sessionCb;
        this.sslCertcb = sslCertcb;
    }

    /**
     * Opens a stream for the request; its callbacks go to cb.
     *
     * @param body null for none
     * @return the stream id
     */
    public synchronized long submitRequest(final String method, final URL url, final Map<String, String> headers,
            final byte[] body, final Spdycb cb) {
        final long streamId = nextStreamId;
        nextStreamId += 2;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                runStream(streamId, method, url, headers, body, cb);
            }
        });
        return streamId;
    }

    /**
     * Pings the server; its answer comes as spdyPingRecvCallback, a failed ping fails the session.
     */
    public void submitPing(final long uniqueId) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    socket = open();
                    DefaultBHttpClientConnection conn = bind(socket);
                    send(conn, "OPTIONS", "*", null, null);
                    conn.receiveResponseHeader();
                    sessionCb.spdyPingRecvCallback(SpdySession.this, uniqueId, null);
                } catch (Exception e) {
                    fail(ERROR_IO);
                } finally {
                    close(socket);
                }
            }
        });
    }

    private void runStream(long streamId, String method, URL url, Map<String, String> headers, byte[] body,
            Spdycb cb) {
        boolean first;
        synchronized (this) {
            while (state == CONNECTING) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (state == FAILED) {
                return;
            }
            first = state == NEW;
            if (first) {
                state = CONNECTING;
            }
        }
        long start = System.currentTimeMillis();
        boolean answered = false;
        SuperviseData data = new SuperviseData();
        Socket socket = null;
        try {
            if (first && sslCertcb != null) {
                key = sslCertcb.getPublicKey(this);
                if (key == null) {
                    fail(ERROR_NO_KEY);
                    return;
                }
            }
            socket = open();
            DefaultBHttpClientConnection conn = bind(socket);
            send(conn, method, url.getFile().length() == 0 ? "/" : url.getFile(), headers, body);
            cb.spdyDataSendCallback(this, true, streamId, body == null ? 0 : body.length, null);

            HttpResponse response = conn.receiveResponseHeader();
            Header cert = response.getFirstHeader(CERT_HEADER);
            if (cert != null && sslCertcb != null) {
                Header seqnum = response.getFirstHeader(SEQNUM_HEADER);
                if (sslCertcb.putCertificate(this, Base64.getDecoder().decode(cert.getValue()),
                        seqnum == null ? 0 : Integer.parseInt(seqnum.getValue())) < 0) {
                    fail(ERROR_CERT);
                    return;
                }
            }
            answered = true;
            if (first) {
                connected(System.currentTimeMillis() - start);
            }
            int code = response.getStatusLine().getStatusCode();
            Map<String, List<String>> fields = new HashMap<String, List<String>>();
            fields.put(":status", new ArrayList<String>(Arrays.asList(String.valueOf(code))));
            for (Header h : response.getAllHeaders()) {
                String name = h.getName().toLowerCase();
                if (!fields.containsKey(name)) {
                    fields.put(name, new ArrayList<String>());
                }
                fields.get(name).add(h.getValue());
            }
            cb.spdyOnStreamResponse(this, streamId, fields, null);

            boolean ended = false;
            if (!"HEAD".equalsIgnoreCase(method) && code != 204 && code != 304) {
                socket.setSoTimeout(0);
                conn.receiveResponseEntity(response);
                long length = response.getEntity().getContentLength();
                InputStream in = response.getEntity().getContent();
                byte[] buf = new byte[8192];
                int n;
                while (!ended && (n = in.read(buf)) != -1) {
                    data.recvBodySize += n;
                    ended = length >= 0 && data.recvBodySize >= length;
                    deliver(cb, streamId, Arrays.copyOf(buf, n), ended);
                }
            }
            if (!ended) {
                deliver(cb, streamId, new byte[0], true);
            }
            cb.spdyStreamCloseCallback(this, streamId, SpdyStatusCode.SPDY_OK, null, data);
        } catch (Exception e) {
            if (first && !answered) {
                fail(errorCode(e));
            } else {
                cb.spdyStreamCloseCallback(this, streamId, SpdyStatusCode.SPDY_STREAM_ERROR, null, data);
            }
        } finally {
            close(socket);
        }
    }

    private void deliver(Spdycb cb, long streamId, byte[] chunk, boolean isEnd) {
        cb.spdyDataChunkRecvCB(this, isEnd, streamId, chunk, chunk.length, null);
        cb.spdyDataRecvCallback(this, isEnd, streamId, chunk.length, null);
    }

    private void connected(long connectTime) {
        synchronized (this) {
            state = CONNECTED;
            notifyAll();
        }
        if (sslCertcb != null) {
            SslPermData perm = new SslPermData();
            perm.handshakeTime = connectTime;
            sslCertcb.getPerformance(this, perm);
        }
        SuperviseConnectInfo info = new SuperviseConnectInfo();
        info.connectTime = (int) connectTime;
        sessionCb.spdySessionConnectCB(this, info);
    }

    private void fail(int error) {
        synchronized (this) {
            if (state == FAILED) {
                return;
            }
            state = FAILED;
            notifyAll();
        }
        sessionCb.spdySessionFailedError(this, error, null);
    }

    private static int errorCode(Exception e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return ERROR_CONNECT;
        } else if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        } else if (e instanceof HttpException) {
            return ERROR_PROTOCOL;
        }
        return ERROR_IO;
    }

    private Socket open() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        return socket;
    }

    private static DefaultBHttpClientConnection bind(Socket socket) throws IOException {
        DefaultBHttpClientConnection conn = new DefaultBHttpClientConnection(8192);
        conn.bind(socket);
        return conn;
    }

    private void send(DefaultBHttpClientConnection conn, String method, String target, Map<String, String> headers,
            byte[] body) throws IOException, HttpException {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, target);
        request.setHeader("Host", host + ":" + port);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                request.setHeader(e.getKey(), e.getValue());
            }
        }
        request.setHeader("Connection", "close");
        if (key != null) {
            request.setHeader(SEQNUM_HEADER, String.valueOf(key.seqnum));
        }
        if (body != null) {
            request.setEntity(new ByteArrayEntity(body));
            request.setHeader("Content-Length", String.valueOf(body.length));
        }
        conn.sendRequestHeader(request);
        if (body != null) {
            conn.sendRequestEntity(request);
        }
        conn.flush();
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
