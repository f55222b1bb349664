// Stand-in for the storage library's OpenInputStreamDetector: it watches nothing and hands the stream on as it is.
package org.jfrog.storage.detector.openinputstream;

import java.io.InputStream;

public class OpenInputStreamDetector {

    public InputStream wrap(InputStream in) {
        return in;
    }
}
