// Replacement for the GPX parser library (io.ticofab.androidgpxparser), which is not served:
// only the calls the app makes, handing the reading on to io.jenetics:jpx.
package io.ticofab.androidgpxparser.parser;

import io.jenetics.jpx.GPX;
import io.ticofab.androidgpxparser.parser.domain.Gpx;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        return new Gpx(GPX.Reader.of(GPX.Reader.Mode.LENIENT).read(in));
    }
}
