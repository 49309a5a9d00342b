// Stand-in for the institution's lecture-capture server, for tests and local runs (not app code).
package lecturecap.stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

/**
 * The part of S3 an upload with temporary keys uses: PUT object (plain or aws-chunked body),
 * multipart upload (initiate, parts, list parts, complete, abort). Requests must
 * carry an access key and session token that api/UploadRecordings/credentials issued, for a key
 * under the prefix it named; signatures are not checked. Bytes are stored under target/stub/s3/.
 */
final class S3 {
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An issued temporary key: {secret, session token, prefix, expiry ms}. */
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    private final Map<String, Path> objects;
    private final Path root;

    S3(Path root, Map<String, Path> objects) throws IOException {
        this.root = root;
        this.objects = objects;
        if (Files.exists(root)) try (var walk = Files.walk(root)) { // objects of an earlier run mean nothing now
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(root);
    }

    /** Returns {accessKey, secretKey, sessionToken} valid for keys under prefix. */
    String[] issue(String prefix, long seconds) {
        String access = "ASIA" + random(12).toUpperCase().replaceAll("[^A-Z2-7]", "X");
        String[] k = {random(30), random(96), prefix, String.valueOf(StubServer.now() + seconds * 1000)};
        keys.put(access, k);
        return new String[] {access, k[0], k[1]};
    }

    /** The stored object, or null. */
    Path object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    void handle(HttpExchange ex, String host) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), bucket, key;
            if (host.startsWith("s3.") || host.startsWith("s3-")) { // path style
                String[] p = path.substring(1).split("/", 2);
                bucket = p[0];
                key = p.length > 1 ? p[1] : "";
            } else { // virtual-host style
                bucket = host.substring(0, host.indexOf(".s3"));
                key = path.substring(1);
            }
            if (!bucket.equals(StubServer.BUCKET)) throw new S3Error(404, "NoSuchBucket", "no bucket " + bucket);
            if (key.isEmpty()) throw new S3Error(400, "InvalidRequest", "an object key is needed");
            authorize(ex, key);
            Map<String, String> q = StubServer.query(ex);
            String m = ex.getRequestMethod(), upload = q.get("uploadId");
            // Only PUT object, the multipart calls and abort are routed, so a GET, HEAD or DELETE
            // of an object without uploadId gets 405 MethodNotAllowed here, whereas S3 itself
            // returns, describes or deletes the object.
            if (m.equals("PUT") && upload != null) putPart(ex, bucket, key, upload, q.get("partNumber"));
            else if (m.equals("PUT")) {
                byte[] data = payload(ex);
                timesOut(key);
                Path f = store(bucket, key, data);
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                objects.put(bucket + "/" + key, f);
                StubServer.reply(ex, 200, null, (byte[]) null);
            } else if (m.equals("POST") && q.containsKey("uploads")) {
                String id = random(24).replaceAll("[^A-Za-z0-9]", "0");
                Files.createDirectories(root.resolve(".multipart").resolve(id));
                Files.writeString(root.resolve(".multipart").resolve(id).resolve("target"), bucket + "/" + key);
                xml(ex, 200, "<InitiateMultipartUploadResult xmlns=\"" + NS + "\"><Bucket>" + bucket + "</Bucket><Key>"
                        + Api.escape(key) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
            } else if (m.equals("POST") && upload != null) complete(ex, bucket, key, upload);
            else if (m.equals("GET") && upload != null) listParts(ex, bucket, key, upload);
            else if (m.equals("DELETE") && upload != null) {
                Path d = parts(bucket, key, upload);
                try (var l = Files.list(d)) { l.forEach(p -> p.toFile().delete()); }
                Files.delete(d);
                StubServer.reply(ex, 204, null, (byte[]) null);
            } else throw new S3Error(405, "MethodNotAllowed", m + " is not supported here");
        } catch (S3Error e) {
            xml(ex, e.code, "<Error><Code>" + e.s3Code + "</Code><Message>" + Api.escape(e.getMessage())
                    + "</Message><RequestId>" + random(12) + "</RequestId></Error>");
        }
    }

    private static final class S3Error extends StubServer.HttpError {
        final String s3Code;

        S3Error(int code, String s3Code, String message) { super(code, message); this.s3Code = s3Code; }
    }

    /** A test's knob: while root/.timeout holds part of a key, the next PUT (object or part) of such a key times out once, as on a stalled link. */
    private synchronized void timesOut(String key) throws IOException {
        Path f = root.resolve(".timeout");
        if (!Files.exists(f) || !key.contains(Files.readString(f).trim())) return;
        Files.delete(f);
        throw new S3Error(400, "RequestTimeout", "Your socket connection to the server was not read from or written to within the timeout period.");
    }

    /** Access key from a SigV4 ("Credential=AKID/...") or SigV2 ("AWS AKID:sig") Authorization header. */
    private void authorize(HttpExchange ex, String key) {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Matcher m = Pattern.compile("Credential=([^/,\\s]+)|^AWS ([^:\\s]+):").matcher(auth);
        String[] k = m.find() ? keys.get(m.group(1) != null ? m.group(1) : m.group(2)) : null;
        if (k == null) throw new S3Error(403, "InvalidAccessKeyId", "unknown access key");
        if (!k[1].equals(ex.getRequestHeaders().getFirst("x-amz-security-token")))
            throw new S3Error(403, "InvalidToken", "the session token does not match the access key");
        if (StubServer.now() > Long.parseLong(k[3])) throw new S3Error(400, "ExpiredToken", "the token has expired");
        if (!key.startsWith(k[2])) throw new S3Error(403, "AccessDenied", "the key may only write under " + k[2]);
    }

    /** The body; an aws-chunked one ("hex;chunk-signature=...\r\n<bytes>\r\n" ... "0;...") is decoded. */
    private static byte[] payload(HttpExchange ex) throws IOException {
        byte[] raw = StubServer.body(ex);
        String sha = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
        String enc = String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding"));
        byte[] data = raw;
        if (sha.startsWith("STREAMING-") || enc.contains("aws-chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int i = 0;
            while (true) {
                int eol = indexOf(raw, i);
                if (eol < 0) throw new S3Error(400, "IncompleteBody", "bad aws-chunked body");
                String head = new String(raw, i, eol - i, StandardCharsets.US_ASCII);
                int size = Integer.parseInt(head.split(";")[0].trim(), 16);
                if (size == 0) break;
                if (eol + 2 + size > raw.length) throw new S3Error(400, "IncompleteBody", "short aws-chunked body");
                out.write(raw, eol + 2, size);
                i = eol + 2 + size + 2;
            }
            data = out.toByteArray();
            String decoded = ex.getRequestHeaders().getFirst("x-amz-decoded-content-length");
            if (decoded != null && Long.parseLong(decoded) != data.length)
                throw new S3Error(400, "IncompleteBody", "decoded length differs from x-amz-decoded-content-length");
        }
        String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest(data))))
            throw new S3Error(400, "BadDigest", "Content-MD5 does not match the body");
        return data;
    }

    private static int indexOf(byte[] b, int from) {
        for (int k = from; k + 1 < b.length; k++) if (b[k] == '\r' && b[k + 1] == '\n') return k;
        return -1;
    }

    private Path store(String bucket, String key, byte[] data) throws IOException {
        // A key whose dot segments normalize to a path outside the bucket folder gets 400
        // InvalidArgument here, while S3 stores such a key literally.
        Path f = root.resolve(bucket).resolve(key).normalize();
        if (!f.startsWith(root.resolve(bucket))) throw new S3Error(400, "InvalidArgument", "bad key");
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        return f;
    }

    private Path parts(String bucket, String key, String upload) throws IOException {
        Path d = root.resolve(".multipart").resolve(upload.replaceAll("[^A-Za-z0-9]", "_"));
        if (!Files.isDirectory(d) || !Files.readString(d.resolve("target")).equals(bucket + "/" + key))
            throw new S3Error(404, "NoSuchUpload", "no upload " + upload + " for this key");
        return d;
    }

    private void putPart(HttpExchange ex, String bucket, String key, String upload, String number) throws IOException {
        Path d = parts(bucket, key, upload);
        int n;
        try { n = Integer.parseInt(String.valueOf(number)); } catch (NumberFormatException e) { n = 0; }
        if (n < 1 || n > 10000) throw new S3Error(400, "InvalidArgument", "partNumber must be 1..10000");
        byte[] data = payload(ex);
        timesOut(key);
        Files.write(d.resolve(String.valueOf(n)), data);
        Files.writeString(root.resolve(".parts"), key + " " + n + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); // every part kept, for tests
        ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        StubServer.reply(ex, 200, null, (byte[]) null);
    }

    /**
     * Every part is listed in one page, and the max-parts and part-number-marker query parameters
     * are ignored, whereas S3 returns at most 1000 parts per page by default and sets IsTruncated
     * when more remain.
     */
    private void listParts(HttpExchange ex, String bucket, String key, String upload) throws IOException {
        StringBuilder b = new StringBuilder("<ListPartsResult xmlns=\"" + NS + "\"><Bucket>" + bucket + "</Bucket><Key>" + Api.escape(key)
                + "</Key><UploadId>" + upload + "</UploadId><PartNumberMarker>0</PartNumberMarker><MaxParts>10000</MaxParts><IsTruncated>false</IsTruncated>");
        int last = 0;
        for (Map.Entry<Integer, Path> e : partFiles(parts(bucket, key, upload)).entrySet()) {
            byte[] data = Files.readAllBytes(e.getValue());
            b.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>")
                    .append(Instant.ofEpochMilli(e.getValue().toFile().lastModified())).append("</LastModified><ETag>&quot;")
                    .append(md5(data)).append("&quot;</ETag><Size>").append(data.length).append("</Size></Part>");
            last = e.getKey();
        }
        xml(ex, 200, b.append("<NextPartNumberMarker>").append(last).append("</NextPartNumberMarker></ListPartsResult>").toString());
    }

    private void complete(HttpExchange ex, String bucket, String key, String upload) throws IOException {
        Path d = parts(bucket, key, upload);
        Map<Integer, Path> have = partFiles(d);
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<Part>(.*?)</Part>", Pattern.DOTALL).matcher(body);
        ByteArrayOutputStream all = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
        List<Integer> used = new ArrayList<>();
        while (m.find()) {
            Matcher num = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(m.group(1));
            Matcher tag = Pattern.compile("<ETag>\\s*(?:&quot;|\")?([0-9a-fA-F]+)(?:&quot;|\")?\\s*</ETag>").matcher(m.group(1));
            if (!num.find() || !tag.find()) throw new S3Error(400, "MalformedXML", "a Part needs PartNumber and ETag");
            int n = Integer.parseInt(num.group(1));
            if (!have.containsKey(n)) throw new S3Error(400, "InvalidPart", "part " + n + " was not uploaded");
            if (!used.isEmpty() && n <= used.get(used.size() - 1)) throw new S3Error(400, "InvalidPartOrder", "parts must ascend");
            // S3 rejects a completion in which any part but the last is smaller than 5 MiB
            // (EntityTooSmall), but this stub joins parts of any size.
            byte[] data = Files.readAllBytes(have.get(n));
            if (!md5(data).equalsIgnoreCase(tag.group(1))) throw new S3Error(400, "InvalidPart", "ETag of part " + n + " differs");
            all.write(data);
            md5s.write(digest(data));
            used.add(n);
        }
        if (used.isEmpty()) throw new S3Error(400, "MalformedXML", "no parts listed");
        Path f = store(bucket, key, all.toByteArray());
        objects.put(bucket + "/" + key, f);
        try (var l = Files.list(d)) { l.forEach(p -> p.toFile().delete()); }
        Files.delete(d);
        String etag = md5(md5s.toByteArray()) + "-" + used.size();
        xml(ex, 200, "<CompleteMultipartUploadResult xmlns=\"" + NS + "\"><Location>https://" + bucket + ".s3.amazonaws.com/"
                + Api.escape(key) + "</Location><Bucket>" + bucket + "</Bucket><Key>" + Api.escape(key) + "</Key><ETag>&quot;"
                + etag + "&quot;</ETag></CompleteMultipartUploadResult>");
    }

    private static Map<Integer, Path> partFiles(Path d) throws IOException {
        Map<Integer, Path> m = new TreeMap<>();
        try (var l = Files.list(d)) { l.filter(p -> p.getFileName().toString().matches("\\d+")).forEach(p -> m.put(Integer.parseInt(p.getFileName().toString()), p)); }
        return m;
    }

    private static void xml(HttpExchange ex, int code, String body) {
        StubServer.reply(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private static byte[] digest(byte[] data) {
        try { return MessageDigest.getInstance("MD5").digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static String md5(byte[] data) { return HexFormat.of().formatHex(digest(data)); }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
