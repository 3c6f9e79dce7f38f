/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.exceptions;

/** The service wants an "I'm not a robot" check (HTTP 429) before answering the given URL. */
public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String message, String url) {
        super(message + ": " + url);
    }
}
