/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor;

/** Container and codec of a stream: M4A is AAC in MPEG-4, the WEBMA ones are WebM audio. */
public enum MediaFormat {
    M4A, WEBMA, WEBMA_OPUS, OPUS, MP3
}
