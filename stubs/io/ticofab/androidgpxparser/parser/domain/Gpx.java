// Part of the GPX parser replacement in stubs/: a GPX document, read by io.jenetics:jpx.
package io.ticofab.androidgpxparser.parser.domain;

import io.jenetics.jpx.GPX;

import java.util.ArrayList;
import java.util.List;

public class Gpx {
    private final List<Track> tracks = new ArrayList<>();

    public Gpx(GPX gpx) {
        gpx.getTracks().forEach(track -> tracks.add(new Track(track)));
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
