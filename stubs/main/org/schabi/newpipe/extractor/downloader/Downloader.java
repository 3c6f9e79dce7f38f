/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** The app's HTTP client, given to NewPipe.init: runs one {@link Request} and returns its {@link Response}. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
