/*
 * Holds one location sample as final fields: timestamp, coordinates, and an optional provider,
 * accuracy, altitude, bearing and speed, where null means the value is absent. It converts to and
 * from android.location.Location. It also writes a binary record through DataOutputStream, which
 * the stream constructor reads back in the same field order. equals and hashCode cover every
 * field, but compareTo orders by time only, so two points at the same time compare as 0 yet may be
 * unequal.
 */
package app.track;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import geo.GeoPoint;

public class TrackPoint implements Comparable<TrackPoint> {
    private final String provider;
    private final long timeMillis;
    private final double latitude;
    private final double longitude;
    private final Float accuracy;
    private final Double altitude;
    private final Float bearing;
    private final Float speed;

    /**
     * The record is a long time and two doubles, then for each optional field a presence boolean
     * followed by the value only when true. The order must match writeTo exactly, and a truncated
     * stream throws EOFException.
     */
    TrackPoint(DataInputStream input) throws IOException {
        timeMillis = input.readLong();
        latitude = input.readDouble();
        longitude = input.readDouble();
        provider = (input.readBoolean()) ? input.readUTF() : null;
        accuracy = (input.readBoolean()) ? input.readFloat() : null;
        altitude = (input.readBoolean()) ? input.readDouble() : null;
        bearing = (input.readBoolean()) ? input.readFloat() : null;
        speed = (input.readBoolean()) ? input.readFloat() : null;
    }

    /**
     * 1609.344 is meters per international mile, so 2 miles become 3218.688 m.
     */
    public static double totalDistanceMeters(List<TrackPoint> points) {
        return totalDistanceMiles(points) * 1609.344;
    }

    /**
     * Sums the distances between consecutive points in list order. An empty or single-point list
     * gives 0.
     */
    public static double totalDistanceMiles(List<TrackPoint> points) {
        double distance = 0.0d;
        TrackPoint trackPointA = null;
        TrackPoint trackPointB = null;
        for (TrackPoint currentTrackPoint : points) {
            trackPointA = trackPointB;
            trackPointB = currentTrackPoint;
            if (trackPointA != null) {
                distance += GeoPoint.distanceMiles(new GeoPoint(trackPointA.getLatitude(), trackPointA.getLongitude()), new GeoPoint(trackPointB.getLatitude(), trackPointB.getLongitude()));
            }
        }
        return distance;
    }

    Float getAccuracy() {
        return accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    Float getBearing() {
        return bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    String getProvider() {
        return provider;
    }

    Float getSpeed() {
        return speed;
    }

    public long getTime() {
        return timeMillis;
    }

    /**
     * readUTF in the stream constructor expects this modified-UTF encoding. writeUTF throws
     * UTFDataFormatException for a provider longer than 65535 encoded bytes.
     */
    public void writeTo(DataOutputStream output) throws IOException {
        output.writeLong(timeMillis);
        output.writeDouble(latitude);
        output.writeDouble(longitude);
        if (provider != null) {
            output.writeBoolean(true);
            output.writeUTF(provider);
        } else {
            output.writeBoolean(false);
        }
        if (accuracy != null) {
            output.writeBoolean(true);
            output.writeFloat(accuracy);
        } else {
            output.writeBoolean(false);
        }
        if (altitude != null) {
            output.writeBoolean(true);
            output.writeDouble(altitude);
        } else {
            output.writeBoolean(false);
        }
        if (bearing != null) {
            output.writeBoolean(true);
            output.writeFloat(bearing);
        } else {
            output.writeBoolean(false);
        }
        if (speed != null) {
            output.writeBoolean(true);
            output.writeFloat(speed);
        } else {
            output.writeBoolean(false);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // TrackPoint.
        if (TrackPoint.class != obj.getClass()) return false;
        final TrackPoint other = (TrackPoint) obj;
        if (accuracy == null) {
            if (other.accuracy != null) return false;
        } else if (!accuracy.equals(other.accuracy)) return false;
        if (altitude == null) {
            if (other.altitude != null) return false;
        } else if (!altitude.equals(other.altitude)) return false;
        if (bearing == null) {
            if (other.bearing != null) return false;
        } else if (!bearing.equals(other.bearing)) return false;
        // Comparing bit patterns makes NaN equal to NaN and tells 0.0 from -0.0, which matches the
        // hashCode below.
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude)) return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude)) return false;
        if (provider == null) {
            if (other.provider != null) return false;
        } else if (!provider.equals(other.provider)) return false;
        if (speed == null) {
            if (other.speed != null) return false;
        } else if (!speed.equals(other.speed)) return false;
        return timeMillis == other.timeMillis;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, so equal points always hash
        // alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accuracy == null) ? 0 : accuracy.hashCode());
        result = prime * result + ((altitude == null) ? 0 : altitude.hashCode());
        result = prime * result + ((bearing == null) ? 0 : bearing.hashCode());
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        result = prime * result + ((speed == null) ? 0 : speed.hashCode());
        result = prime * result + (int) (timeMillis ^ (timeMillis >>> 32));
        return result;
    }

    @Override
    public int compareTo(TrackPoint another) {
        // Only the timestamp counts, so sorting places points at the same time in any relative
        // order.
        return Long.compare(timeMillis, another.timeMillis);
    }

    public Location toLocation() {
        // Optional values that are null are left unset on the new Location.
        Location newLocation = new Location(provider);
        newLocation.setTime(timeMillis);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        if (accuracy != null) {
            newLocation.setAccuracy(accuracy);
        }
        if (altitude != null) {
            newLocation.setAltitude(altitude);
        }
        if (bearing != null) {
            newLocation.setBearing(bearing);
        }
        if (speed != null) {
            newLocation.setSpeed(speed);
        }
        return newLocation;
    }

    /**
     * The has* checks turn missing values into null, so converting back with toLocation keeps the
     * same fields present.
     */
    public TrackPoint(Location location) {
        timeMillis = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        provider = location.getProvider();
        accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        altitude = location.hasAltitude() ? location.getAltitude() : null;
        bearing = location.hasBearing() ? location.getBearing() : null;
        speed = location.hasSpeed() ? location.getSpeed() : null;
    }
}
