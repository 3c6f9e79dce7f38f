/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.stream;

/** How a stream is served: one plain HTTP file, or a DASH or HLS manifest of segments. */
public enum DeliveryMethod {
    PROGRESSIVE_HTTP, DASH, HLS
}
