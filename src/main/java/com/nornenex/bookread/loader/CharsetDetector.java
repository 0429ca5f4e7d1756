/*
 * Guesses a file's text encoding with the jchardet nsDetector, which detectWith feeds the file to
 * in 1 KB chunks. A file made only of ASCII bytes gives "ASCII"; otherwise the charset reported to
 * the observer wins, then the detector's first probable charset, and null when it offers none. The
 * String overloads wrap the path in a File, and the lang overloads pass a language hint to the
 * detector.
 */
package com.nornenex.bookread.loader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class CharsetDetector {

	/**
	 * Written by the observer and reset at the start of each detection, so one instance must not
	 * run two detections at once.
	 */
	private boolean done = false;
	private String charset = null;

	public String detectCharset(File file) throws FileNotFoundException, IOException {
        nsDetector det = new nsDetector();
        return detectWith (file, det);
    }

    public String detectCharset(File file, int lang) throws FileNotFoundException, IOException {
        nsDetector det = new nsDetector(lang);
        return detectWith (file, det);
    }

    public String detectCharset(String file) throws FileNotFoundException, IOException {
        File f = new File(file);
        return detectCharset(f);
    }

    public String detectCharset(String file, int lang) throws FileNotFoundException, IOException {
        File f = new File(file);
        return detectCharset(f, lang);
    }

    private String detectWith (File file, nsDetector det) throws FileNotFoundException, IOException {
        final CharsetDetector self = this;
        this.done = false;
        this.charset = null;
        // Set an observer...
        // The Notify() will be called when a matching charset is found.
        det.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
            	self.done = true;
            	self.charset = charset;
            }
        });

        BufferedInputStream imp = new BufferedInputStream(
                new FileInputStream(file));

        byte[] buf = new byte[1024];
        boolean isAscii = true;
        // This local shadows the field: it only records DoIt's return value, and once that is true
        // no more chunks are fed, while the field records that the observer fired.
        boolean done = false;
        int len;
        while ((len = imp.read(buf, 0, buf.length)) != -1) {

            // Check if the stream is only ascii.
            if (isAscii)
                isAscii = det.isAscii(buf, len);

            // DoIt if non-ascii and not done yet.
            if (!isAscii && !done)
                done = det.DoIt(buf, len, false);
        }
        det.DataEnd();

        // An empty file never enters the loop, so isAscii stays true and the result is "ASCII".
        if (isAscii) {
            charset = "ASCII";
            this.done = true;
        }

        imp.close();
        if (!this.done) {
            String prob[] = det.getProbableCharsets();
            if (prob.length <= 0)
                // None of the provided charsets is suitable.
                return null;

            // Take the first suggestion.
            charset = prob[0];
        }
        return charset;
    }

}
