// Stand-in for the institution's lecture-capture server, for tests and local runs (not app code).
package lecturecap.stub;

import com.sun.net.httpserver.HttpExchange;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.Random;
import java.util.regex.*;
import javax.imageio.ImageIO;
import lecturecap.stub.StubServer.HttpError;

/**
 * Media of a recording, made on first use into target/stub/media/<guid>/: a small MP4-boxed video,
 * a silent MP3, PNG key frames and chapter slides, and a live HLS playlist of MPEG-TS null packets.
 * Served with Content-Length and byte ranges; query strings (ProgressiveDownload=true) are ignored.
 */
final class Media {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final Path dir;

    Media(Path dir) { this.dir = dir; }

    Path file(String guid, String name) throws IOException {
        Path p = dir.resolve(guid).resolve(name);
        Files.createDirectories(p.getParent());
        return p;
    }

    void serve(HttpExchange ex, String guid, String name, int chapters, Path uploaded, boolean live) throws IOException {
        String m = ex.getRequestMethod();
        if (!m.equals("GET") && !m.equals("HEAD")) throw new HttpError(405, "media are read-only");
        if (name.equals("live.m3u8")) {
            long seq = StubServer.now() / 10_000;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (long k = seq; k < seq + 3; k++) b.append("#EXTINF:10.0,\nlive").append(k).append(".ts\n");
            if (!live) b.append("#EXT-X-ENDLIST\n");
            StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", b.toString());
            return;
        }
        Matcher ch = Pattern.compile("chapters/(\\d+)(_thumb)?\\.png").matcher(name);
        int n = ch.matches() ? Integer.parseInt(ch.group(1)) : 0;
        boolean small = name.equals("keyframe.png") || ch.matches() && ch.group(2) != null;
        if (name.equals("video.mp4")) send(ex, uploaded != null ? uploaded : make(guid, name, () -> mp4(guid)), "video/mp4");
        else if (name.equals("audio.mp3")) send(ex, make(guid, name, Media::mp3), "audio/mpeg");
        else if (name.matches("live\\d+\\.ts")) send(ex, make(guid, "live.ts", Media::ts), "video/mp2t");
        else if (name.matches("keyframe(_large)?\\.png") || n >= 1 && n <= chapters)
            send(ex, make(guid, name, () -> png(guid, n, small ? 160 : n > 0 ? 640 : 480, small ? 90 : n > 0 ? 360 : 270)), "image/png");
        else throw new HttpError(404, "no media " + name + " for recording " + guid);
    }

    private interface Content { byte[] make() throws IOException; }

    private synchronized Path make(String guid, String name, Content content) throws IOException {
        Path p = file(guid, name);
        if (!Files.exists(p)) Files.write(p, content.make());
        return p;
    }

    /** The file, or the single byte range asked for, always with Content-Length. */
    private static void send(HttpExchange ex, Path p, String type) throws IOException {
        long size = Files.size(p), from = 0, to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, size - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                StubServer.reply(ex, 416, null, (byte[]) null);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long len = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, len);
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            f.seek(from);
            byte[] buf = new byte[64 * 1024];
            for (long left = len; left > 0; ) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the player or downloader stopped reading
        }
    }

    /** An ISO-BMFF file: an ftyp box, then an mdat box of bytes that depend on the recording. */
    private static byte[] mp4(String guid) {
        byte[] b = new byte[192 * 1024];
        new Random(guid.hashCode()).nextBytes(b);
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, b, 0, 24);
        int mdat = b.length - 24;
        byte[] head = {(byte) (mdat >>> 24), (byte) (mdat >>> 16), (byte) (mdat >>> 8), (byte) mdat, 'm', 'd', 'a', 't'};
        System.arraycopy(head, 0, b, 24, 8);
        return b;
    }

    /** About eight seconds of empty MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
    private static byte[] mp3() {
        byte[] b = new byte[300 * 417];
        for (int k = 0; k < b.length; k += 417) {
            b[k] = (byte) 0xFF; b[k + 1] = (byte) 0xFB; b[k + 2] = (byte) 0x90; b[k + 3] = (byte) 0x64;
        }
        return b;
    }

    /** MPEG-TS null packets (PID 0x1FFF). */
    private static byte[] ts() {
        byte[] b = new byte[500 * 188];
        java.util.Arrays.fill(b, (byte) 0xFF);
        for (int k = 0; k < b.length; k += 188) {
            b[k] = 0x47; b[k + 1] = 0x1F; b[k + 2] = (byte) 0xFF; b[k + 3] = 0x10;
        }
        return b;
    }

    /** A PNG in the recording's colour; chapter n shows n bars, like lines on a slide. */
    private static byte[] png(String guid, int n, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (guid.hashCode() & 0xFFFF) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue, 0.2f, 0.95f));
        if (n == 0) g.fillOval(w / 3, h / 4, w / 3, h / 2);
        for (int k = 0; k < n; k++) g.fillRect(w / 10, h / 8 + k * h / (n + 2), w * 4 / 5, Math.max(2, h / (3 * (n + 2))));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
