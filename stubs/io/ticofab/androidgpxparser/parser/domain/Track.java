// Part of the GPX parser replacement in stubs/: a track of a GPX document.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Track {
    private final List<TrackSegment> segments = new ArrayList<>();

    Track(io.jenetics.jpx.Track track) {
        track.getSegments().forEach(segment -> segments.add(new TrackSegment(segment)));
    }

    public List<TrackSegment> getTrackSegments() {
        return segments;
    }
}
