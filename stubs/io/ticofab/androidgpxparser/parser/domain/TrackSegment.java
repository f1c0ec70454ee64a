// Part of the GPX parser replacement in stubs/: a segment of a track.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> points = new ArrayList<>();

    TrackSegment(io.jenetics.jpx.TrackSegment segment) {
        segment.getPoints().forEach(point -> points.add(new TrackPoint(point)));
    }

    public List<TrackPoint> getTrackPoints() {
        return points;
    }
}
