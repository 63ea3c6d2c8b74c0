// Part of the stand-in for the NAS surveillance server (see NasServer and README.md).
package stubs.nas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * What the stand-in NAS server keeps in its data folder: the paired cameras, the recordings, the
 * snapshots and the motion intervals, saved as state.json beside the files themselves.
 * <p>
 * Layout of the data folder: {@code shares/<share>/<camera folder>/<recording files>} (each folder
 * under shares/ is a recording share), {@code snapshots/<snapshot files>}, {@code state.json}.
 * A recording belongs to the camera whose folder holds its file.
 */
public class NasState {

    public static class Camera {
        public int id;
        public String name;
        public String sharePath;
        /** The camera's recording folder, relative to the data folder. */
        public String folder;
        public boolean enabled = true;
        /** MDParamSave source: 0 = motion detection by the camera, -1 = off. */
        public int mdSource = -1;
        public int mdMode;
        /** Every field the last Save sent (mobileCamCap, stream1, audioCodec, rotation settings, ...). */
        public Map<String, String> params = new LinkedHashMap<>();
    }

    public static class Recording {
        public int id;
        /** The file, relative to the data folder. */
        public String file;
        /** "live" (written from a live stream), "upload" (UploadEdge) or "file" (found in a share). */
        public String source;
        public long startTime;
        public long stopTime;
        public int width;
        public int height;
        public long frames;
        public boolean audio;
        public boolean locked;
        public boolean recording;
    }

    public static class Snapshot {
        public int id;
        public int camId;
        public String camName;
        /** The file, relative to the data folder. */
        public String file;
        public long createdTm;
        public int width;
        public int height;
        public boolean locked;
    }

    public static class Motion {
        public int camId;
        public long start;
        /** 0 while the motion goes on. */
        public long stop;
    }

    public String serial;
    public int nextId = 1;
    public Map<Integer, Camera> cameras = new LinkedHashMap<>();
    public List<Recording> recordings = new ArrayList<>();
    public List<Snapshot> snapshots = new ArrayList<>();
    public List<Motion> motions = new ArrayList<>();

    transient File dir;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Reads state.json from dir if there is one; makes the default share if dir has none. */
    static NasState load(File dir) throws IOException {
        File json = new File(dir, "state.json");
        NasState state = json.isFile()
                ? GSON.fromJson(Files.readString(json.toPath()), NasState.class) : new NasState();
        state.dir = dir;
        if (state.serial == null) {
            state.serial = String.format(Locale.US, "%012X", new SecureRandom().nextLong() & 0xFFFFFFFFFFFFL);
        }
        // Nothing records across a restart.
        state.recordings.forEach(r -> r.recording = false);
        state.motions.forEach(m -> m.stop = m.stop == 0 ? m.start : m.stop);
        new File(dir, "snapshots").mkdirs();
        if (state.shareNames().isEmpty()) {
            new File(dir, "shares/surveillance").mkdirs();
        }
        state.scan();
        state.save();
        return state;
    }

    void save() {
        try {
            Path tmp = dir.toPath().resolve("state.json.tmp");
            Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
            Files.move(tmp, dir.toPath().resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save state.json", e);
        }
    }

    int newId() {
        return nextId++;
    }

    List<String> shareNames() {
        String[] names = new File(dir, "shares").list((d, n) -> new File(d, n).isDirectory());
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(List.of(names));
        list.sort(null);
        return list;
    }

    /** The path the web API shows for a share: /<data folder name>/<share>. */
    String sharePath(String share) {
        return "/" + dir.getName() + "/" + share;
    }

    /** The share's name for a path that sharePath made, or null. */
    String shareOf(String sharePath) {
        return shareNames().stream().filter(n -> sharePath(n).equals(sharePath)).findFirst().orElse(null);
    }

    File file(String relative) {
        return new File(dir, relative);
    }

    String relative(File f) {
        return dir.toPath().relativize(f.toPath()).toString();
    }

    Camera cameraOf(Recording r) {
        String parent = new File(r.file).getParent();
        return cameras.values().stream().filter(c -> c.folder.equals(parent)).findFirst().orElse(null);
    }

    Camera cameraByName(String name) {
        return cameras.values().stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    Recording addRecording(File f, String source, long start, long stop, int width, int height, boolean audio) {
        Recording r = new Recording();
        r.id = newId();
        r.file = relative(f);
        r.source = source;
        r.startTime = start;
        r.stopTime = stop;
        r.width = width;
        r.height = height;
        r.audio = audio;
        recordings.add(r);
        return r;
    }

    /**
     * Brings the recording list in line with the share folders: files placed there become
     * recordings (stopping at the file's modification time and lasting, for an MP4, as long as its
     * movie header says, else since the file's creation), recordings whose file is gone are dropped.
     */
    void scan() throws IOException {
        boolean changed = recordings.removeIf(r -> !r.recording && !file(r.file).isFile());
        Set<String> known = new HashSet<>();
        recordings.forEach(r -> known.add(r.file));
        List<Path> found;
        try (Stream<Path> walk = Files.walk(dir.toPath().resolve("shares"))) {
            found = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path p : found) {
            if (known.contains(relative(p.toFile()))) {
                continue;
            }
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
            long stop = a.lastModifiedTime().toMillis() / 1000;
            long length = mp4Seconds(p);
            long start = length >= 0 ? stop - length : Math.min(a.creationTime().toMillis() / 1000, stop);
            addRecording(p.toFile(), "file", start, stop, 0, 0, false);
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    /** An MP4's length in seconds from its movie header (moov/mvhd: timescale, duration), or -1. */
    static long mp4Seconds(Path p) {
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r")) {
            long end = f.length();
            for (long pos = 0; pos + 8 <= end; ) {
                f.seek(pos);
                long size = f.readInt() & 0xffffffffL, header = 8;
                byte[] type = new byte[4];
                f.readFully(type);
                if (size == 1) {
                    size = f.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < header) {
                    return -1;
                }
                String name = new String(type, StandardCharsets.US_ASCII);
                if (name.equals("moov")) {
                    // the movie header is among the movie box's children
                    end = pos + size;
                    pos += header;
                } else if (name.equals("mvhd")) {
                    int version = f.readUnsignedByte();
                    f.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = f.readInt() & 0xffffffffL;
                    long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
                    return timescale == 0 ? -1 : duration / timescale;
                } else {
                    pos += size;
                }
            }
        } catch (IOException e) {
            // not an MP4 that can be read
        }
        return -1;
    }
}
