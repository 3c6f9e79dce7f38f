/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.exceptions;

/** The video is there but needs a signed-in adult account. */
public class AgeRestrictedContentException extends ContentNotAvailableException {
    public AgeRestrictedContentException(String message) {
        super(message);
    }
}
