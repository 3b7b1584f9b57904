package com.melravio.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Part of the backend stand-in (see StubServer): what its data folder holds, read from disk on every call so
 * that a file added, changed or removed is served as it now is.
 *
 * <pre>
 * DATA/monuments.json                      {"monuments":[{id, code, name, description, city, country, live,
 *                                            bundle_id, app_link, image, created_at, tours:[tour ids]}]}
 * DATA/globaldb/captivatourdb_N.sqlite     the global catalogue database, version N (the highest is the latest)
 * DATA/monuments/CODE/...                  a monument's uploads: its database, siteInfo.json, map files,
 *                                            audio/*.mp3 and images/* (the files of its tours)
 * </pre>
 */
public final class Catalog {

    private static final Pattern GLOBAL_DB = Pattern.compile("captivatourdb_(\\d+)\\.sqlite");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Timestamps as the app's data classes carry them (text, UTC). */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneOffset.UTC);

    private final Path dataDir;

    public Catalog(Path dataDir) {
        this.dataDir = dataDir;
    }

    public Path dataDir() {
        return dataDir;
    }

    public Path monumentsRoot() {
        return dataDir.resolve("monuments");
    }

    // ---------------------------------------------------------------------------------------------- global db

    /** The highest N of the globaldb/captivatourdb_N.sqlite files held, or -1 when none is held. */
    public int latestGlobalDbVersion() throws IOException {
        int latest = -1;
        Path dir = dataDir.resolve("globaldb");
        if (!Files.isDirectory(dir)) {
            return latest;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path f : files) {
                Matcher m = GLOBAL_DB.matcher(f.getFileName().toString());
                if (m.matches() && Files.isRegularFile(f)) {
                    try {
                        latest = Math.max(latest, Integer.parseInt(m.group(1)));
                    } catch (NumberFormatException tooLong) {
                        // not a version this server can name
                    }
                }
            }
        }
        return latest;
    }

    /** The file of that global database version, or null when it is not held. */
    public Path globalDb(int version) {
        Path f = dataDir.resolve("globaldb").resolve("captivatourdb_" + version + ".sqlite");
        return Files.isRegularFile(f) ? f : null;
    }

    // ---------------------------------------------------------------------------------------------- monuments

    /** One entry of monuments.json. */
    public static final class Monument {
        public final int id;
        public final String code;
        public final String name;
        public final String description;
        public final String city;
        public final String country;
        public final boolean live;
        public final String bundleId;
        public final String appLink;
        /** Path of its picture below the monument's folder, or empty. */
        public final String image;
        public final String createdAt;
        public final List<Integer> tours;

        Monument(Map<?, ?> m) {
            Object idValue = m.get("id");
            if (!(idValue instanceof Number)) {
                throw new IllegalArgumentException("monuments.json: an entry without a numeric id");
            }
            id = ((Number) idValue).intValue();
            code = orEmpty(Json.text(m, "code"));
            if (!code.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("monuments.json: bad code for monument " + id);
            }
            name = orEmpty(Json.text(m, "name"));
            description = orEmpty(Json.text(m, "description"));
            city = orEmpty(Json.text(m, "city"));
            country = orEmpty(Json.text(m, "country"));
            live = !Boolean.FALSE.equals(m.get("live"));
            bundleId = orEmpty(Json.text(m, "bundle_id"));
            appLink = orEmpty(Json.text(m, "app_link"));
            image = orEmpty(Json.text(m, "image"));
            createdAt = orEmpty(Json.text(m, "created_at"));
            List<Integer> t = new ArrayList<>();
            Object tv = m.get("tours");
            if (tv instanceof List) {
                for (Object o : (List<?>) tv) {
                    if (o instanceof Number) {
                        t.add(((Number) o).intValue());
                    }
                }
            }
            tours = Collections.unmodifiableList(t);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The monuments listed in monuments.json, in file order. */
    public List<Monument> monuments() throws IOException {
        Path f = dataDir.resolve("monuments.json");
        if (!Files.isRegularFile(f)) {
            return Collections.emptyList();
        }
        Object root = Json.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        if (!(root instanceof Map) || !(((Map<?, ?>) root).get("monuments") instanceof List)) {
            throw new IllegalArgumentException("monuments.json: expected {\"monuments\": [...]}");
        }
        List<Monument> list = new ArrayList<>();
        for (Object o : (List<?>) ((Map<?, ?>) root).get("monuments")) {
            if (o instanceof Map) {
                list.add(new Monument((Map<?, ?>) o));
            }
        }
        return list;
    }

    public Monument monument(int id) throws IOException {
        for (Monument m : monuments()) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** The monument's upload folder, or null when the server holds none for it. */
    public Path monumentDir(Monument m) {
        Path dir = monumentsRoot().resolve(m.code);
        return Files.isDirectory(dir) ? dir : null;
    }

    /** Time of the newest file in the monument's folder (UTC text), or its created_at when none is held. */
    public String updatedAt(Monument m) throws IOException {
        Path dir = monumentDir(m);
        if (dir == null) {
            return m.createdAt;
        }
        long newest = 0;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(f)) {
                    newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
                }
            }
        }
        return newest == 0 ? m.createdAt : TIME.format(Instant.ofEpochMilli(newest));
    }

    // ---------------------------------------------------------------------------------------------- tour files

    /** One downloadable file of a tour, as the tour/get reply lists it (FileData). */
    public static final class TourFile {
        public final String filename;
        public final String type;
        public final Path path;
        public final long size;
        public final String md5;
        public final long modified;

        TourFile(String filename, String type, Path path) throws IOException {
            this.filename = filename;
            this.type = type;
            this.path = path;
            this.size = Files.size(path);
            this.md5 = md5(path);
            this.modified = Files.getLastModifiedTime(path).toMillis();
        }
    }

    /**
     * The files of a monument's tours: audio/*.mp3 (type "audio") then images/* (type "image"), each sorted by
     * name, with the size and MD5 computed from the files now held. Only files changed after sinceMillis are
     * listed (0 lists all).
     */
    public List<TourFile> tourFiles(Monument m, long sinceMillis) throws IOException {
        List<TourFile> files = new ArrayList<>();
        Path dir = monumentDir(m);
        if (dir == null) {
            return files;
        }
        addFiles(files, dir.resolve("audio"), "audio", true, sinceMillis);
        addFiles(files, dir.resolve("images"), "image", false, sinceMillis);
        return files;
    }

    private static void addFiles(List<TourFile> out, Path dir, String type, boolean mp3Only, long since)
            throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                if (!Files.isRegularFile(p) || name.startsWith(".")) {
                    continue;
                }
                if (mp3Only && !name.toLowerCase().endsWith(".mp3")) {
                    continue;
                }
                paths.add(p);
            }
        }
        Collections.sort(paths);
        for (Path p : paths) {
            if (since > 0 && Files.getLastModifiedTime(p).toMillis() <= since) {
                continue;
            }
            out.add(new TourFile(p.getFileName().toString(), type, p));
        }
    }

    // ---------------------------------------------------------------------------------------------- uploads

    /**
     * The held file that the decoded path segments below monuments/ name, or null when there is none or a
     * segment tries to leave the folder ("..", ".", empty, a separator).
     */
    public Path upload(List<String> segments) {
        if (segments.isEmpty()) {
            return null;
        }
        Path root = monumentsRoot().toAbsolutePath().normalize();
        Path f = root;
        for (String s : segments) {
            if (s.isEmpty() || s.equals(".") || s.equals("..") || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0
                    || s.indexOf('\0') >= 0) {
                return null;
            }
            f = f.resolve(s);
        }
        f = f.normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            return null;
        }
        return f;
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** MD5 of the file as 32 lower-case hex digits (as MyApp.getCheckSum computes it). */
    public static String md5(Path f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return hex(md.digest());
    }

    /** Bytes from a secure random source, as hex: session ids, tokens and link ids. */
    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Content type of a served file, by its extension. */
    public static String contentType(Path f) {
        String n = f.getFileName().toString().toLowerCase();
        if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (n.endsWith(".zip")) {
            return "application/zip";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".sqlite") || n.endsWith(".db")) {
            return "application/x-sqlite3";
        } else if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
