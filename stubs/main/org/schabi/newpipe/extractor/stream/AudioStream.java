/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * One audio-only stream of a video. content is the stream's URL when isUrl is true, otherwise a
 * manifest; averageBitrate is in kbit/s; audioTrackType is null when the service marks none.
 */
public final class AudioStream {
    private final String content;
    private final boolean isUrl;
    private final MediaFormat format;
    private final int averageBitrate;
    private final AudioTrackType audioTrackType;
    private final DeliveryMethod deliveryMethod;

    public AudioStream(String content, boolean isUrl, MediaFormat format, int averageBitrate,
            AudioTrackType audioTrackType, DeliveryMethod deliveryMethod) {
        this.content = content;
        this.isUrl = isUrl;
        this.format = format;
        this.averageBitrate = averageBitrate;
        this.audioTrackType = audioTrackType;
        this.deliveryMethod = deliveryMethod;
    }

    public String getContent() { return content; }

    public boolean isUrl() { return isUrl; }

    public MediaFormat getFormat() { return format; }

    public int getAverageBitrate() { return averageBitrate; }

    public AudioTrackType getAudioTrackType() { return audioTrackType; }

    public DeliveryMethod getDeliveryMethod() { return deliveryMethod; }
}
