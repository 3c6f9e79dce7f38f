/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.stream;

/** Which audio track of a video a stream carries. */
public enum AudioTrackType {
    ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY
}
