/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor;

/** The services StreamInfo.getInfo can read; YouTube is the only one here. */
public enum ServiceList {
    YouTube
}
