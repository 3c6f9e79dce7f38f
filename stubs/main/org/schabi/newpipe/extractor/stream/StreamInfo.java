/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * A video's details and audio streams. getInfo takes the 11-character video id from a
 * watch?v=, youtu.be/, shorts/ or embed/ URL and GETs {@code <base>/info?id=<id>} through the
 * Downloader given to NewPipe.init, where base is the system property "newpipe.base"
 * (default {@link #BASE}). A 200 answer is JSON:
 * <pre>
 * {"id": "dQw4w9WgXcQ", "title": "Artist - Song", "uploader": "Artist" (optional),
 *  "duration": 215 (seconds),
 *  "thumbnails": [{"url": "https://…", "width": 1280, "height": 720}] (sizes optional),
 *  "audio": [{"url": "https://…", "isUrl": true (optional; false when url is a manifest),
 *             "format": "M4A" | "WEBMA" | "WEBMA_OPUS" | "OPUS" | "MP3", "bitrate": 128 (kbit/s),
 *             "trackType": "ORIGINAL" | "DUBBED" | "DESCRIPTIVE" | "SECONDARY" (optional),
 *             "delivery": "PROGRESSIVE_HTTP" | "DASH" | "HLS"}]}
 * </pre>
 * Failures: 429 gives ReCaptchaException; a JSON body with "ageRestricted": true (at any status,
 * e.g. a 403) gives AgeRestrictedContentException; otherwise 403 or 404 gives
 * ContentNotAvailableException, any other non-200 an IOException, and an unreadable 200 a
 * ParsingException, as does a URL without a video id.
 */
public final class StreamInfo {
    public static final String BASE = "https://www.youtube.com/youtubei/v1/player";

    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([\\w-]{11})(?![\\w-])");

    private final String id;
    private final String name;
    private final String uploaderName;
    private final long duration;
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo(JSONObject o) throws JSONException {
        id = o.getString("id");
        name = o.getString("title");
        uploaderName = o.optString("uploader", null);
        duration = o.optLong("duration");
        JSONArray t = o.optJSONArray("thumbnails");
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject p = t.getJSONObject(i);
            thumbnails.add(new Image(p.getString("url"), p.optInt("width", -1), p.optInt("height", -1)));
        }
        JSONArray a = o.optJSONArray("audio");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            audioStreams.add(new AudioStream(
                    s.getString("url"),
                    s.optBoolean("isUrl", true),
                    MediaFormat.valueOf(s.getString("format")),
                    s.optInt("bitrate"),
                    s.has("trackType") ? AudioTrackType.valueOf(s.getString("trackType")) : null,
                    DeliveryMethod.valueOf(s.getString("delivery"))));
        }
    }

    /** Fetches and reads the details of the video url points to; the service is always YouTube. */
    public static StreamInfo getInfo(ServiceList service, String url) throws IOException, ExtractionException {
        Matcher m = VIDEO_ID.matcher(url);
        if (!m.find()) throw new ParsingException("No video id in " + url);
        String info = System.getProperty("newpipe.base", BASE) + "/info?id=" + m.group(1);
        Response r = NewPipe.getDownloader().execute(new Request("GET", info, Collections.emptyMap(), null));
        int code = r.responseCode();
        if (code == 429) throw new ReCaptchaException("Too many requests", info);
        JSONObject o;
        try {
            o = new JSONObject(r.responseBody() == null ? "" : r.responseBody());
        } catch (JSONException e) {
            if (code == 200) throw new ParsingException("Unreadable answer from " + info, e);
            o = new JSONObject();
        }
        if (o.optBoolean("ageRestricted")) throw new AgeRestrictedContentException("Age-restricted: " + url);
        if (code == 403 || code == 404) throw new ContentNotAvailableException("HTTP " + code + ": " + url);
        if (code != 200) throw new IOException("HTTP " + code + " from " + info);
        try {
            return new StreamInfo(o);
        } catch (JSONException | IllegalArgumentException e) {
            throw new ParsingException("Unreadable answer from " + info, e);
        }
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    /** Length in seconds. */
    public long getDuration() { return duration; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
