/*
 * Gives the app an HTTPS client for one backend. The constructor accepts either of two approved
 * origins, keeps the legacy origin as the identity origin, and sends every request to the customer
 * origin. get and post go through call, which checks the path, attaches the bearer token when one
 * is set, caps body sizes, parses JSON and raises Failure for non-2xx replies. media and
 * subscriptionQr fetch binary bodies with their own size caps. All of them disable redirects and
 * read through read, which enforces a byte limit. NotSent separates connection errors raised
 * before a body is written from failures after it.
 */
package com.valbelix.inventoryworkspace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Accepts only the approved origins; identity stays on the legacy host while requests travel to the customer host. */
public final class Api {
    private static final String LEGACY_ORIGIN = "https://legacy-worker.example";
    private static final String CUSTOMER_ORIGIN = "https://api.service.example";
    public final String origin;
    private final String transport;
    public final String token;

    public Api(String backend, String token) {
        // An empty result means no backend was given. An unapproved value has already thrown
        // IllegalArgumentException inside identityOrigin.
        origin = identityOrigin(backend);
        if (origin.isEmpty()) throw new IllegalArgumentException("Backend is not configured.");
        // The identity origin passed here is the approved legacy origin, so transport always
        // becomes the customer origin.
        transport = transportOrigin(origin);
        // A null token becomes an empty string, which call treats as no Authorization header.
        this.token = token == null ? "" : token;
    }

    /**
     * Normalizes through Rules.endpoint, then maps both approved origins to the legacy origin. For
     * example, the customer origin yields the legacy origin. An empty normalized value passes
     * through as empty, and anything else throws.
     */
    public static String identityOrigin(String value){
        String normalized=Rules.endpoint(value);
        if(normalized.isEmpty()) return normalized;
        boolean approved=LEGACY_ORIGIN.equals(normalized)||CUSTOMER_ORIGIN.equals(normalized);
        if(!approved) throw new IllegalArgumentException(
                "This STROL service origin is not approved. Saved work remains retained.");
        return LEGACY_ORIGIN;
    }
    /**
     * Any approved input yields the customer origin. An empty input stays empty because
     * identityOrigin returned empty.
     */
    public static String transportOrigin(String value){
        String identity=identityOrigin(value);
        return !identity.isEmpty()?CUSTOMER_ORIGIN:identity;
    }

    public JSONObject get(String path) throws Exception { return call("GET", path, null); }
    public JSONObject post(String path, JSONObject body) throws Exception { return call("POST", path, body); }
    /** Reads one photo by id, limited to 256 KiB. */
    public byte[] media(String id) throws Exception {
        // The id is URL-encoded so that it stays a single query value.
        HttpsURLConnection c = (HttpsURLConnection) new URL(transport + "/v1/media?id=" +
                URLEncoder.encode(id, "UTF-8")).openConnection();
        // With redirects off, a 3xx reply is not followed to another host and fails the 200 check
        // below.
        c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new Failure(code, "media_unavailable", "Photo download unavailable (" + code + ").");
            // The limit of 262144 bytes equals 256 KiB. A larger body throws IOException from
            // read.
            return read(c.getInputStream(), 262144);
        } finally { c.disconnect(); }
    }
    public byte[] subscriptionQr() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(transport + "/v1/subscription/qr").openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Cache-Control", "no-store");
        try {
            if (c.getResponseCode() != 200) throw new IOException(
                    "Receiving QR is not available. Do not send payment until the server quote and QR are available.");
            String type=c.getContentType();
            // The type is rejected when it is null or when it starts with neither image/png nor
            // image/jpeg. A prefix match still allows parameters such as a charset suffix.
            if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("image/png")&&!type.toLowerCase(Locale.ROOT).startsWith("image/jpeg"))
                throw new IOException("Receiving QR image type is invalid.");
            // The QR image is capped at 1048576 bytes, which is 1 MiB.
            return read(c.getInputStream(), 1048576);
        } finally { c.disconnect(); }
    }

    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        // Only paths under /v1/ are allowed. CR and LF are refused so the path cannot break the
        // request line.
        if (!path.startsWith("/v1/") || path.contains("\r") || path.contains("\n")) throw new IllegalArgumentException("Invalid API path");
        HttpsURLConnection c = (HttpsURLConnection) new URL(transport + path).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Cache-Control", "no-store");
        // The header is omitted only for an empty token.
        if(!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The 600000-byte check runs before the output stream is opened, so an oversized
                // body sends nothing.
                if (bytes.length > 600000) throw new IOException("Request is too large.");
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering or chunking.
                c.setDoOutput(true); c.setFixedLengthStreamingMode(bytes.length);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream output;
                // Only unknown-host, connect and no-route errors while opening the body stream
                // become NotSent. Other IOExceptions propagate unchanged, and a GET's connection
                // errors surface from getResponseCode unwrapped.
                try { output = c.getOutputStream(); }
                catch (UnknownHostException | ConnectException | NoRouteToHostException unreachable) {
                    throw new NotSent(unreachable);
                }
                try (OutputStream out = output) { out.write(bytes); }
            }
            int code = c.getResponseCode();
            // Success bodies come from the input stream and error bodies from the error stream.
            // Both are capped at 6 MiB.
            byte[] bytes = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream(), 6 * 1024 * 1024);
            JSONObject result;
            // A parse failure becomes Failure invalid_response carrying the HTTP status, even when
            // the status was 2xx.
            try { result = Json.obj(new String(bytes, StandardCharsets.UTF_8)); }
            catch (Exception malformed) { throw new Failure(code, "invalid_response",
                    "The service returned an unreadable response. Pending work is retained."); }
            // The error code falls back to http_<status>. For example, a 404 body without an error
            // field gives http_404.
            if (code < 200 || code >= 300)
                throw new Failure(code, result.optString("error", "http_" + code),
                        result.optString("message", "Service request failed (" + code + ")."), result);
            return result;
        } finally { c.disconnect(); }
    }

    /** Failure raised when the connection could not be opened, before request bytes were sent. */
    public static final class NotSent extends IOException {
        /**
         * Keeps the cause's message and the cause itself.
         */
        NotSent(IOException cause) { super(cause.getMessage(), cause); }
    }

    /**
     * Carries the HTTP status, a short error code and the response body. The three-argument
     * constructor supplies an empty JSONObject.
     */
    public static final class Failure extends IOException {
        public final int http;
        public final String code;
        public final JSONObject body;
        Failure(int http, String code, String message) { this(http, code, message, new JSONObject()); }
        Failure(int http, String code, String message, JSONObject body) {
            super(message);
            this.http = http;
            this.code = code;
            this.body = Json.copy(body);
        }
    }

    /**
     * A null stream yields an empty array, and the stream is always closed. Exactly limit bytes
     * are accepted. For example, with limit 262144, thirty-two full 8192-byte reads reach 262144
     * and pass, but one more byte throws.
     */
    public static byte[] read(InputStream input, int limit) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int n; (n = in.read(buffer)) != -1;) {
                total += n;
                if (total > limit) throw new IOException("Response exceeds the supported size.");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
