// Stand-in for the institution's lecture-capture server, for tests and local runs (not app code).
package lecturecap.stub;

import static lecturecap.stub.Json.obj;
import static lecturecap.stub.StubServer.SERVICE_URL;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import lecturecap.stub.StubServer.HttpError;

/** The lecture-capture service: code resolver, REST API and media, on the data of stubs/server/data. */
final class Api {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern TIME = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?Z?");

    static final class User { String id, name, email, token; boolean instructor; }

    static final class Course {
        String guid, id, title, type;
        boolean recordable;
        List<Object> instructors, students;
        List<Recording> recordings = new ArrayList<>();
        long modified;
    }

    static final class Recording {
        String guid, title, kind, state, type, instructor, owner;
        Course course;
        long created, modified;
        int duration; // seconds
        List<Map<String, Object>> chapters, captions; // {time, title} and {time, duration, text}; times in ms
        Path media; // the uploaded video; otherwise media are generated
    }

    static final class Viewing { String id, user, recording; long last, playSeconds, pauseSeconds; List<String> chapters = new ArrayList<>(); boolean ended; }

    static final class Pending { String guid, user, course, title, startTime, state = "Created"; long durationMs; }

    private final Map<String, User> users = new LinkedHashMap<>(), codes = new LinkedHashMap<>(), tokens = new HashMap<>();
    private final Map<String, Course> courses = new LinkedHashMap<>();
    private final Map<String, Recording> recordings = new LinkedHashMap<>();
    /** By id; each in the camelCase form of api/recording/{id}/bookmarks, plus its "recordingId". */
    private final Map<String, Map<String, Object>> bookmarks = new LinkedHashMap<>();
    private final Map<String, Viewing> viewings = new LinkedHashMap<>();
    private final Map<String, Integer> downloads = new HashMap<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final Map<String, Object> mobileConfig, advancedSettings, advancedSettingsByUser;
    private final String protocolVersion;
    private final List<String> outbox;
    private final Map<String, String> devices;
    private final Path outboxFile, devicesFile, protocolFile, playbacksFile;
    private final S3 s3;
    private final Media media;
    private int nextViewing = 1001;

    @SuppressWarnings("unchecked")
    Api(Path data, Path work, S3 s3, List<String> outbox, Map<String, String> devices) throws IOException {
        this.s3 = s3;
        this.outbox = outbox;
        this.devices = devices;
        outboxFile = work.resolve("outbox.txt");
        devicesFile = work.resolve("devices.txt");
        playbacksFile = work.resolve("playbacks.txt");
        media = new Media(work.resolve("media"));
        Files.write(outboxFile, new byte[0]);
        Files.write(devicesFile, new byte[0]);
        protocolFile = work.resolve("protocol-version.txt");
        Files.deleteIfExists(protocolFile);
        Files.write(playbacksFile, new byte[0]);
        Map<String, Object> d = (Map<String, Object>) Json.parse(Files.readString(data.resolve("lecturecap.json")));
        for (Map<String, Object> m : list(d, "users")) {
            User u = new User();
            u.id = str(m, "id"); u.name = str(m, "name"); u.email = str(m, "email");
            u.instructor = Boolean.TRUE.equals(m.get("instructor"));
            u.token = sha256("lecturecap-stub|" + u.id).substring(0, 32); // stable, so a restart keeps logins
            users.put(u.id, u);
            tokens.put(u.token, u);
        }
        for (Map<String, Object> m : list(d, "codes")) codes.put(str(m, "code").toUpperCase(Locale.ROOT), users.get(str(m, "user")));
        for (Map<String, Object> m : list(d, "courses")) {
            Course c = new Course();
            c.guid = str(m, "guid"); c.id = str(m, "id"); c.title = str(m, "title"); c.type = str(m, "type");
            c.recordable = Boolean.TRUE.equals(m.get("recordable"));
            c.instructors = (List<Object>) m.get("instructors");
            c.students = (List<Object>) m.get("students");
            courses.put(c.guid, c);
            for (Map<String, Object> rm : list(m, "recordings")) {
                Recording r = new Recording();
                r.guid = str(rm, "guid"); r.title = str(rm, "title"); r.kind = str(rm, "kind");
                r.state = rm.containsKey("state") ? str(rm, "state") : "Stopped";
                r.type = "webcast".equals(r.kind) ? "Webcast" : "Class";
                r.instructor = users.get(String.valueOf(c.instructors.get(0))).name;
                r.modified = r.created = parseTime(str(rm, "created")); // data are as old as their dates
                r.duration = (int) num(rm, "duration", 0);
                r.chapters = list(rm, "chapters");
                r.captions = list(rm, "captions");
                add(c, r);
            }
        }
        for (Map<String, Object> b : list(d, "bookmarks")) bookmarks.put(str(b, "bookmarkId"), b);
        Map<String, Object> settings = (Map<String, Object>) Json.parse(Files.readString(data.resolve("settings.json")));
        mobileConfig = (Map<String, Object>) settings.get("mobileConfig");
        advancedSettings = (Map<String, Object>) settings.get("advancedSettings");
        advancedSettingsByUser = (Map<String, Object>) settings.getOrDefault("advancedSettingsByUser", Map.of());
        protocolVersion = String.valueOf(settings.get("protocolVersion"));
    }

    synchronized Map<String, String> codes() {
        Map<String, String> m = new LinkedHashMap<>();
        codes.forEach((code, u) -> m.put(code, u.name));
        return m;
    }

    private void add(Course c, Recording r) {
        r.course = c;
        c.recordings.add(r);
        recordings.put(r.guid, r);
    }

    // ---- SOAP code resolver ----

    void resolve(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) throw new HttpError(405, "POST a SOAP envelope");
        String env = new String(StubServer.body(ex), StandardCharsets.UTF_8); // as its header and prolog declare
        Matcher m = Pattern.compile("<(?:\\w+:)?code>(.*?)</(?:\\w+:)?code>", Pattern.DOTALL).matcher(env);
        String xml;
        int status = 200;
        if (!env.contains("ResolveByCode") || !m.find()) {
            status = 500;
            xml = "<s:Fault><faultcode>s:Client</faultcode><faultstring>expected ResolveByCode with a code</faultstring></s:Fault>";
        } else {
            User u;
            synchronized (this) { u = codes.get(unescape(m.group(1)).trim().toUpperCase(Locale.ROOT)); }
            if (u != null) ex.getResponseHeaders().add("Set-Cookie", "LCRoute=app1; path=/; HttpOnly");
            xml = "<ResolveByCodeResponse xmlns=\"http://tempuri.org/\"><ResolveByCodeResult>"
                    + "<ServiceURL>" + (u == null ? "" : escape(SERVICE_URL + "?x=" + u.token)) + "</ServiceURL>"
                    + "<UserID>" + (u == null ? "" : escape(u.id)) + "</UserID></ResolveByCodeResult></ResolveByCodeResponse>";
        }
        StubServer.reply(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + xml + "</s:Body></s:Envelope>");
    }

    // ---- REST ----

    @SuppressWarnings("unchecked")
    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = StubServer.query(ex);
        Map<String, Object> body = null;
        if ("POST".equals(method)) {
            try {
                body = (Map<String, Object>) Json.parse(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new HttpError(400, "the body must be a JSON object: " + e.getMessage());
            }
        }
        Object result;
        synchronized (this) { result = route(method, seg, q, body, user(ex)); }
        StubServer.reply(ex, 200, "application/json; charset=utf-8", result == null ? null : Json.write(result));
    }

    /** The token the resolver handed out (after "?x=" in ServiceURL) comes back as, or in, the Cookie header. */
    private User user(HttpExchange ex) {
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : cookie.split(";")) {
                User u = tokens.get(part.trim().substring(part.trim().indexOf('=') + 1));
                if (u != null) return u;
            }
        throw new HttpError(401, "not signed in: no valid token in the Cookie header");
    }

    private String[] args;
    private boolean pathMatched;

    /** Matches "METHOD a/b/*": fixed segments ignore case, '*' segments are captured into args. */
    private boolean is(String method, String[] seg, String pattern) {
        String[] p = pattern.split(" "), ps = p[1].split("/");
        if (ps.length != seg.length) return false;
        List<String> a = new ArrayList<>();
        for (int k = 0; k < ps.length; k++) {
            if (ps[k].equals("*")) a.add(seg[k]);
            else if (!ps[k].equalsIgnoreCase(seg[k])) return false;
        }
        pathMatched = true;
        args = a.toArray(new String[0]);
        return p[0].equals(method);
    }

    private Object route(String m, String[] s, Map<String, String> q, Map<String, Object> b, User u) {
        pathMatched = false;
        if (is(m, s, "GET api/user/details")) return userDetails(u, q);
        if (is(m, s, "GET api/recording/statistics")) return statistics(u, q);
        if (is(m, s, "GET api/courses/*/recordings")) return courseRecordings(u, args[0], q);
        if (is(m, s, "POST api/recording/playback")) return newPlayback(u, b);
        if (is(m, s, "POST api/recording/playback/*/events")) return playbackEvents(u, args[0], b);
        if (is(m, s, "POST api/recording/create")) return createRecording(u, b);
        if (is(m, s, "POST api/recording/state")) return recordingState(u, b);
        if (is(m, s, "GET api/recording/mobile/*/downloadRecordings")) { downloads.merge(visible(u, args[0]).guid, 1, Integer::sum); return null; }
        if (is(m, s, "GET api/recording/*/chapters")) { Recording r = visible(u, args[0]); return obj("RecordingRootUrl", root(r), "Chapters", chapters(r)); }
        if (is(m, s, "GET api/recording/*/bookmarks")) return bookmarkList(u, visible(u, args[0]), false);
        if (is(m, s, "POST api/recording/*/editbookmarks")) return editBookmarks(u, visible(u, args[0]), b);
        if (is(m, s, "GET api/recording/*/cc")) return captions(visible(u, args[0]));
        if (is(m, s, "GET api/webcast/*/state")) return webcastState(u, args[0]);
        if (is(m, s, "POST api/mobile/search")) return search(u, b);
        if (is(m, s, "POST api/sendemail")) return sendEmail(u, b);
        if (is(m, s, "GET api/mobile/config")) return mobileConfig(u);
        if (is(m, s, "GET api/university/advancedsettings")) return advancedSettings(u);
        if (is(m, s, "POST api/registerdevice")) return registerDevice(u, b);
        if (is(m, s, "POST api/UploadRecordings/credentials")) return uploadCredentials(u, b);
        if (is(m, s, "POST api/UploadRecordings/uploaded")) return uploaded(u, b);
        throw pathMatched ? new HttpError(405, m + " is not allowed here") : new HttpError(404, "no such API: " + String.join("/", s));
    }

    // ---- courses and recordings ----

    private static boolean instructs(User u, Course c) { return c.instructors.contains(u.id); }

    private List<Course> courses(User u) {
        List<Course> l = new ArrayList<>();
        for (Course c : courses.values()) if (instructs(u, c) || c.students.contains(u.id)) l.add(c);
        return l;
    }

    private Recording visible(User u, String guid) {
        Recording r = recordings.get(guid);
        if (r == null || !courses(u).contains(r.course)) throw new HttpError(404, "no recording " + guid + " for this user");
        return r;
    }

    private boolean viewed(User u, Recording r) {
        for (Viewing v : viewings.values()) if (v.user.equals(u.id) && v.recording.equals(r.guid)) return true;
        return false;
    }

    private boolean isNew(User u, Recording r) { return !"Webcast".equals(r.type) && !viewed(u, r); }

    /** changedSince gives only courses and recordings changed after it (the whole course header, changed recordings). */
    private Object userDetails(User u, Map<String, String> q) {
        Long since = q.containsKey("changedSince") ? parseTime(q.get("changedSince")) : null;
        Map<String, Object> out = obj("ProtocolVersion", protocolVersion(), "CurrentTime", ISO.format(Instant.now()));
        if (!flag(q, "includeCourses", true)) return out;
        List<Object> list = new ArrayList<>();
        for (Course c : courses(u)) {
            List<Object> recs = new ArrayList<>();
            for (Recording r : c.recordings) if (since == null || r.modified > since) recs.add(recording(u, r, q));
            long lastUpdated = c.recordings.stream().mapToLong(r -> r.created).max().orElse(c.modified);
            if (since != null && c.modified <= since && recs.isEmpty()) continue;
            Map<String, Object> co = obj("CourseId", c.id, "CourseGuid", c.guid, "CourseTitle", c.title, "CourseDeleted", false,
                    "HasNewRecordings", c.recordings.stream().anyMatch(r -> isNew(u, r)), "IsRecordable", c.recordable,
                    "IsInstructor", instructs(u, c), "LastUpdated", ISO.format(Instant.ofEpochMilli(lastUpdated)), "CourseType", c.type);
            if (flag(q, "includeRecordings", true)) co.put("Recordings", recs);
            list.add(co);
        }
        out.put("Courses", list);
        return out;
    }

    /** The settings' value, unless a test has put another into target/stub/protocol-version.txt (as if the server were upgraded). */
    private String protocolVersion() {
        try {
            return Files.exists(protocolFile) ? Files.readString(protocolFile).trim() : protocolVersion;
        } catch (IOException e) {
            throw new HttpError(500, "cannot read " + protocolFile + ": " + e);
        }
    }

    private Object courseRecordings(User u, String courseGuid, Map<String, String> q) {
        Course c = courses.get(courseGuid);
        if (c == null || !courses(u).contains(c)) throw new HttpError(404, "no course " + courseGuid + " for this user");
        String only = q.getOrDefault("recordingGuid", "");
        Long since = q.containsKey("changedSince") ? parseTime(q.get("changedSince")) : null;
        List<Object> list = new ArrayList<>();
        for (Recording r : c.recordings)
            if ((only.isEmpty() || only.equals("null") || only.equals(r.guid)) && (since == null || r.modified > since)) list.add(recording(u, r, q));
        return list;
    }

    /** One recording, keys in the order the app's readers need (root and locations before Chapters). */
    private Map<String, Object> recording(User u, Recording r, Map<String, String> q) {
        String root = root(r);
        Map<String, Object> m = obj("RecordingGuid", r.guid, "RecordingTitle", r.title, "RecordingDeleted", false,
                "Duration", r.duration, "InstructorName", r.instructor, "DateCreated", ISO.format(Instant.ofEpochMilli(r.created)),
                "RecordingRootURL", root,
                "KeyFrameURL", root + ("small".equalsIgnoreCase(q.getOrDefault("imageSize", "small")) ? "keyframe.png" : "keyframe_large.png"));
        if (!r.kind.equals("slides") && !r.kind.equals("processing")) m.put("VideoLocation", root + (r.kind.equals("webcast") ? "live.m3u8" : "video.mp4"));
        if (r.kind.equals("slides") || r.kind.equals("video")) m.put("AudioLocation", root + "audio.mp3");
        m.put("RecordingType", r.type);
        m.put("NewRecording", isNew(u, r));
        if (flag(q, "includeBookmarks", false)) m.put("Bookmarks", bookmarkList(u, r, true));
        if (flag(q, "includeChapters", false)) m.put("Chapters", chapters(r));
        return m;
    }

    private static String root(Recording r) { return SERVICE_URL + "media/" + r.guid + "/"; }

    /** The address a person opens: the video, or the audio of a slides recording. */
    private static String link(Recording r) { return root(r) + (r.kind.equals("slides") ? "audio.mp3" : r.kind.equals("webcast") ? "live.m3u8" : "video.mp4"); }

    private static List<Object> chapters(Recording r) {
        List<Object> l = new ArrayList<>();
        for (int k = 0; k < r.chapters.size(); k++)
            l.add(obj("Description", r.chapters.get(k).get("title"), "TimeStamp", r.chapters.get(k).get("time"),
                    "ThumbnailURL", "chapters/" + (k + 1) + "_thumb.png", "ImageURL", "chapters/" + (k + 1) + ".png"));
        return l;
    }

    private static List<Object> captions(Recording r) {
        List<Object> l = new ArrayList<>();
        for (int k = 0; k < r.captions.size(); k++) {
            Map<String, Object> c = r.captions.get(k);
            l.add(obj("Inx", String.valueOf(k + 1), "Time", c.get("time"), "Duration", c.get("duration"), "Text", c.get("text")));
        }
        return l;
    }

    private Object webcastState(User u, String guid) {
        Recording r = recordings.get(guid);
        if (r == null || !courses(u).contains(r.course)) return obj("state", "NotFound");
        return obj("state", "webcast".equals(r.kind) ? r.state : "Stopped");
    }

    // ---- bookmarks ----

    private static boolean canSee(User u, Map<String, Object> b) { return u.id.equals(b.get("creatorId")) || "Public".equals(b.get("authType")); }

    /** camelCase for api/recording/{id}/bookmarks, PascalCase inside api/user/details. */
    private List<Object> bookmarkList(User u, Recording r, boolean pascal) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> b : bookmarks.values()) {
            if (!r.guid.equals(b.get("recordingId")) || !canSee(u, b)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : List.of("bookmarkId", "creatorId", "editType", "bookmarkType", "authType", "text", "time", "timelineId", "timelineOffset", "extendedParam"))
                m.put(pascal ? Character.toUpperCase(k.charAt(0)) + k.substring(1) : k, k.equals("editType") ? "Add" : b.getOrDefault(k, k.startsWith("time") ? 0 : ""));
            l.add(m);
        }
        return l;
    }

    /** Applies each edit in order; the answers match the sent list by position. */
    private Object editBookmarks(User u, Recording r, Map<String, Object> body) {
        List<Object> out = new ArrayList<>();
        boolean instructor = instructs(u, r.course);
        for (Map<String, Object> e : list(body, "bookmarks")) {
            String id = opt(e, "bookmarkId", ""), error = null, edit = opt(e, "editType", ""), auth = opt(e, "authType", "Private");
            Map<String, Object> b = bookmarks.get(id);
            boolean mine = b != null && r.guid.equals(b.get("recordingId")) && u.id.equals(b.get("creatorId"));
            if (edit.equals("Delete")) {
                if (b == null || !r.guid.equals(b.get("recordingId"))) error = "no such bookmark";
                else if (!mine && !(instructor && "Public".equals(b.get("authType")))) error = "not allowed to delete this bookmark";
                else bookmarks.remove(id);
            } else if (!edit.equals("Add")) error = "unknown editType";
            else if (b != null && !mine) error = "not allowed to edit this bookmark";
            else if (auth.equals("Public") && !instructor) error = "only instructors add public bookmarks";
            else { // a new one (the app sends the null GUID), or an edit of the caller's own
                if (b == null) bookmarks.put(id = UUID.randomUUID().toString(), b = obj("bookmarkId", id, "recordingId", r.guid, "creatorId", u.id));
                b.put("bookmarkType", opt(e, "bookmarkType", "Comment"));
                b.put("authType", auth.equals("Public") ? "Public" : "Private");
                b.put("text", opt(e, "text", ""));
                b.put("time", num(e, "time", -1));
                b.put("timelineId", num(e, "timelineId", 0));
                b.put("timelineOffset", num(e, "timelineOffset", 0));
                b.put("extendedParam", instructor ? "UserRole=Instructor" : "");
            }
            out.add(obj("bookmarkId", id, "error", error == null ? 0 : 1, "errorDesc", error == null ? "" : error));
        }
        return out;
    }

    // ---- playback logs and statistics ----

    private Object newPlayback(User u, Map<String, Object> b) {
        Viewing v = new Viewing();
        v.recording = visible(u, req(b, "recordingId")).guid;
        v.id = String.valueOf(nextViewing++);
        v.user = u.id;
        v.last = StubServer.now();
        viewings.put(v.id, v);
        return obj("playbackId", v.id);
    }

    private Object playbackEvents(User u, String id, Map<String, Object> b) {
        Viewing v = viewings.get(id);
        if (v == null || !v.user.equals(u.id)) throw new HttpError(404, "no playback " + id);
        for (Map<String, Object> e : list(b, "events")) {
            String type = opt(e, "eventType", ""), value = opt(e, "eventValue", "0");
            try {
                if (type.equals("TotalPlayTime")) v.playSeconds = Math.max(v.playSeconds, Long.parseLong(value));
                else if (type.equals("TotalPauseTime")) v.pauseSeconds = Math.max(v.pauseSeconds, Long.parseLong(value));
                else if (type.equals("Chapter")) v.chapters.add(value.replaceAll(":.*", ""));
                else if (type.equals("ViewingEnded")) v.ended = true;
            } catch (NumberFormatException x) {
                throw new HttpError(400, "bad eventValue " + value + " for " + type);
            }
        }
        v.last = StubServer.now();
        try { // what a test can read: one line per report, "playbackId user recording playSeconds pauseSeconds ended"
            Files.writeString(playbacksFile, v.id + " " + v.user + " " + v.recording + " " + v.playSeconds + " " + v.pauseSeconds + " " + v.ended + "\n", StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new HttpError(500, "cannot write " + playbacksFile + ": " + e);
        }
        return null;
    }

    /** Viewed: the caller's playbacks, latest first. New: not yet viewed, newest first. Popular: by playbacks and downloads of all users. */
    private Object statistics(User u, Map<String, String> q) {
        int max = (int) num(new HashMap<String, Object>(q), "maximumRows", 20);
        if (max <= 0) max = 20;
        List<Recording> all = new ArrayList<>(), viewed = new ArrayList<>(), fresh = new ArrayList<>(), popular = new ArrayList<>();
        for (Course c : courses(u)) for (Recording r : c.recordings) if (!"Webcast".equals(r.type)) all.add(r);
        Map<String, Integer> count = new HashMap<>(downloads);
        List<Viewing> mine = new ArrayList<>();
        for (Viewing v : viewings.values()) {
            count.merge(v.recording, 1, Integer::sum);
            if (v.user.equals(u.id)) mine.add(v);
        }
        mine.sort(Comparator.comparingLong((Viewing v) -> v.last).reversed());
        for (Viewing v : mine) if (all.contains(recordings.get(v.recording)) && !viewed.contains(recordings.get(v.recording))) viewed.add(recordings.get(v.recording));
        all.sort(Comparator.comparingLong((Recording r) -> r.created).reversed());
        for (Recording r : all) {
            if (!viewed.contains(r)) fresh.add(r);
            if (count.getOrDefault(r.guid, 0) > 0) popular.add(r);
        }
        popular.sort(Comparator.comparingInt((Recording r) -> count.get(r.guid)).reversed()); // stable: newest first on ties
        return obj("ViewedRecordings", pairs(viewed, max), "NewRecordings", pairs(fresh, max), "PopularRecordings", pairs(popular, max));
    }

    private static List<Object> pairs(List<Recording> l, int max) {
        List<Object> out = new ArrayList<>();
        for (Recording r : l.subList(0, Math.min(max, l.size()))) out.add(obj("RecordingGuid", r.guid, "CourseGuid", r.course.guid));
        return out;
    }

    // ---- search, mail, settings, devices ----

    /** The phrase, ignoring case, in titles, chapter titles, captions and visible bookmarks of the given (else all) courses. */
    private Object search(User u, Map<String, Object> b) {
        long t0 = StubServer.now();
        String phrase = req(b, "searchPhrase").trim().toLowerCase(Locale.ROOT);
        if (phrase.isEmpty()) throw new HttpError(400, "empty searchPhrase");
        List<?> ids = b.get("courseIds") instanceof List ? (List<?>) b.get("courseIds") : List.of();
        List<Object> results = new ArrayList<>();
        for (Course c : courses(u)) {
            if (!ids.isEmpty() && !ids.contains(c.guid)) continue;
            for (Recording r : c.recordings) {
                if ("Webcast".equals(r.type)) continue;
                hit(results, r, "Title", r.title, 0, phrase);
                for (Map<String, Object> ch : r.chapters) hit(results, r, "Chapter", ch.get("title"), ch.get("time"), phrase);
                for (Map<String, Object> cc : r.captions) hit(results, r, "ClosedCaption", cc.get("text"), cc.get("time"), phrase);
                for (Map<String, Object> bm : bookmarks.values())
                    if (r.guid.equals(bm.get("recordingId")) && canSee(u, bm)) hit(results, r, "BOOKMARKS", bm.get("text"), bm.get("timelineOffset"), phrase);
            }
        }
        return obj("searchDuration", StubServer.now() - t0, "results", results);
    }

    private static void hit(List<Object> results, Recording r, String source, Object text, Object time, String phrase) {
        if (text != null && text.toString().toLowerCase(Locale.ROOT).contains(phrase))
            results.add(obj("recordingId", r.guid, "courseId", r.course.guid, "resultSource", source, "resultText", text, "recordingTime", time));
    }

    private Object sendEmail(User u, Map<String, Object> b) {
        Recording r = visible(u, req(b, "recordingId"));
        String to = req(b, "toEmail").trim(), from = opt(b, "fromEmail", u.email);
        if (!to.contains("@")) throw new HttpError(400, "toEmail is not an address: " + to);
        long time = num(b, "playbackTime", 0);
        String mail = "Date: " + ISO.format(Instant.now()) + "\nFrom: " + from + " (" + u.name + ")\nTo: " + to + "\n"
                + (Boolean.TRUE.equals(b.get("sendMeCopy")) ? "Cc: " + from + "\n" : "")
                + "Subject: " + opt(b, "subject", "") + "\nX-Recording: " + r.guid + " (" + r.title + ", " + r.course.id + ")\n"
                + "X-Playback: " + opt(b, "playbackId", "-") + " at " + time + " ms\n\n"
                + opt(b, "body", "").replace("%SessionLink%", link(r) + "?start=" + time / 1000) + "\n";
        outbox.add(mail);
        try {
            Files.writeString(outboxFile, mail + "\n========================================\n\n", StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new HttpError(500, "cannot write the outbox: " + e);
        }
        return null;
    }

    private Object mobileConfig(User u) {
        Map<String, Object> m = strings(mobileConfig);
        m.put("UserFriendlyName", u.name);
        m.put("IsInstructor", u.instructor);
        return m;
    }

    /** Settings values as JSON strings (the app reads them with nextString, and null would throw). */
    /** The institution's settings, with those it set for this user in their place. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> advancedSettings(User u) {
        Map<String, Object> m = new LinkedHashMap<>(advancedSettings);
        m.putAll((Map<String, Object>) advancedSettingsByUser.getOrDefault(u.id, Map.of()));
        return strings(m);
    }

    private static Map<String, Object> strings(Map<String, Object> in) {
        Map<String, Object> m = new LinkedHashMap<>();
        in.forEach((k, v) -> m.put(k, v == null ? "" : v instanceof Double ? Json.write(v) : String.valueOf(v)));
        return m;
    }

    private Object registerDevice(User u, Map<String, Object> b) {
        if (!(b.get("isLogin") instanceof Boolean)) throw new HttpError(400, "isLogin (boolean) is required");
        String token = opt(b, "token", "");
        if ((Boolean) b.get("isLogin")) {
            if (token.isEmpty()) throw new HttpError(400, "token is required to register a device");
            devices.put(token, u.id);
        } else if (!token.isEmpty()) devices.remove(token, u.id);
        else devices.values().removeIf(u.id::equals);
        StringBuilder b2 = new StringBuilder();
        devices.forEach((t, user) -> b2.append(t).append(' ').append(user).append('\n'));
        try {
            Files.writeString(devicesFile, b2);
        } catch (IOException e) {
            throw new HttpError(500, "cannot write " + devicesFile + ": " + e);
        }
        return null;
    }

    // ---- recording upload ----

    private Object createRecording(User u, Map<String, Object> b) {
        String guid = req(b, "recordingId"), courseGuid = req(b, "courseId");
        Course c = courses.get(courseGuid);
        if (c == null || !courses(u).contains(c)) throw new HttpError(404, "no course " + courseGuid + " for this user");
        if (!c.recordable) throw new HttpError(403, "course " + c.id + " does not take recordings");
        Pending p = pending.get(guid);
        if (recordings.containsKey(guid) || (p != null && !(p.user.equals(u.id) && p.course.equals(courseGuid))))
            throw new HttpError(409, "recording " + guid + " exists");
        if (p == null) p = new Pending(); // the same create again (a resumed upload) is accepted
        p.guid = guid; p.user = u.id; p.course = courseGuid;
        p.title = opt(b, "title", "Untitled recording");
        p.durationMs = num(b, "duration", 0);
        p.startTime = opt(b, "startTime", "");
        pending.put(guid, p);
        return obj("recordingId", guid, "state", p.state);
    }

    private Pending pendingOf(User u, String guid) {
        Pending p = pending.get(guid);
        if (p == null || !p.user.equals(u.id)) throw new HttpError(404, "no recording " + guid + " being uploaded by this user");
        return p;
    }

    private Object uploadCredentials(User u, Map<String, Object> b) {
        Pending p = pendingOf(u, req(b, "recordingId"));
        long seconds = Math.max(900, Math.min(129600, num(b, "expirationTimeout", 3600)));
        String prefix = "recordings/" + p.course + "/" + p.guid + "/";
        String[] key = s3.issue(prefix, seconds);
        return obj("accessToken", obj("accessKey", key[0], "secretKey", key[1], "sessionToken", key[2],
                        "expiration", ISO.format(Instant.now().plusSeconds(seconds))),
                "blobStorageIdentifier", obj("containerName", StubServer.BUCKET, "blobName", prefix, "regionName", StubServer.REGION));
    }

    private Object recordingState(User u, Map<String, Object> b) {
        String guid = req(b, "recordingId"), state = req(b, "state");
        Recording r = recordings.get(guid);
        if (r == null || !u.id.equals(r.owner)) pendingOf(u, guid).state = state; // else: already processed
        return null;
    }

    /** The bundle is in the bucket: its video (Class/Projector/Instructional.*) becomes a new recording of the course. */
    @SuppressWarnings("unchecked")
    private Object uploaded(User u, Map<String, Object> b) {
        String guid = req(b, "recordingId");
        Recording done = recordings.get(guid);
        if (done != null && u.id.equals(done.owner)) return null; // told twice
        Pending p = pendingOf(u, guid);
        Map<String, Object> a = b.get("archive") instanceof Map ? (Map<String, Object>) b.get("archive") : null;
        Path object = s3.object(req(a, "containerName"), req(a, "blobName"));
        if (object == null) throw new HttpError(409, "nothing uploaded at " + a.get("containerName") + "/" + a.get("blobName"));
        Recording r = new Recording();
        r.guid = guid; r.title = p.title; r.kind = "upload"; r.state = "Stopped"; r.instructor = u.name; r.owner = u.id;
        r.type = instructs(u, courses.get(p.course)) ? "Class" : "Student";
        r.chapters = r.captions = List.of();
        r.modified = StubServer.now();
        r.created = p.startTime.isEmpty() || !TIME.matcher(p.startTime).matches() ? r.modified : parseTime(p.startTime);
        r.duration = (int) (p.durationMs / 1000);
        boolean found = false;
        try {
            r.media = media.file(guid, "video.mp4");
            try (ZipInputStream z = new ZipInputStream(Files.newInputStream(object))) {
                for (ZipEntry e; !found && (e = z.getNextEntry()) != null; )
                    if (found = e.getName().matches("(?i)(.*/)?Projector/Instructional(\\.\\w+)?")) Files.copy(z, r.media, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                found = false; // not a recording bundle: its bytes are the media
            }
            if (!found) Files.copy(object, r.media, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new HttpError(500, "cannot process the upload: " + e);
        }
        pending.remove(guid);
        add(courses.get(p.course), r);
        courses.get(p.course).modified = r.modified;
        return null;
    }

    // ---- media (the app sends no cookie for these) ----

    void media(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/", 4); // "", media, guid, file
        Recording r;
        synchronized (this) { r = p.length == 4 ? recordings.get(p[2]) : null; }
        if (r == null) throw new HttpError(404, "no media " + ex.getRequestURI().getPath());
        media.serve(ex, r.guid, p[3], r.chapters.size(), r.media, "webcast".equals(r.kind) && !"Stopped".equals(r.state));
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return new ArrayList<>();
        if (!(v instanceof List) || !((List<Object>) v).stream().allMatch(o -> o instanceof Map)) throw new HttpError(400, k + " must be an array of objects");
        return (List<Map<String, Object>>) v;
    }

    private static String str(Map<String, Object> m, String k) {
        if (m.get(k) == null) throw new IllegalArgumentException("data: missing " + k + " in " + m);
        return String.valueOf(m.get(k));
    }

    private static String req(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v == null || v instanceof Map || v instanceof List) throw new HttpError(400, k + " is required");
        return String.valueOf(v);
    }

    private static String opt(Map<String, Object> m, String k, String dflt) {
        return m.get(k) == null ? dflt : String.valueOf(m.get(k));
    }

    private static long num(Map<String, Object> m, String k, long dflt) {
        Object v = m.get(k);
        try {
            return v == null ? dflt : v instanceof Number ? ((Number) v).longValue() : (long) Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new HttpError(400, k + " must be a number");
        }
    }

    private static boolean flag(Map<String, String> q, String k, boolean dflt) {
        return q.containsKey(k) ? Boolean.parseBoolean(q.get(k)) : dflt;
    }

    /**
     * "yyyy-MM-ddTHH:mm:ss[.f][Z]", read as UTC. The app echoes CurrentTime back through
     * SimpleDateFormat "S", so up to three fraction digits count milliseconds (".5" = 5 ms);
     * longer fractions are decimal.
     */
    static long parseTime(String s) {
        Matcher m = TIME.matcher(s.trim());
        if (!m.matches()) throw new HttpError(400, "bad time " + s);
        long t = LocalDateTime.parse(m.group(1)).toInstant(ZoneOffset.UTC).toEpochMilli();
        String f = m.group(2);
        return f == null ? t : t + Long.parseLong(f.length() <= 3 ? f : f.substring(0, 3));
    }

    private static String sha256(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
