// Part of the GPX parser replacement in stubs/: a point of a track segment, in degrees and metres.
package io.ticofab.androidgpxparser.parser.domain;

import io.jenetics.jpx.Length;
import io.jenetics.jpx.WayPoint;

public class TrackPoint {
    private final WayPoint point;

    TrackPoint(WayPoint point) {
        this.point = point;
    }

    public Double getLatitude() {
        return point.getLatitude().doubleValue();
    }

    public Double getLongitude() {
        return point.getLongitude().doubleValue();
    }

    /** The elevation in metres, or null when the point has none. */
    public Double getElevation() {
        return point.getElevation().map(Length::doubleValue).orElse(null);
    }
}
