/*
 * Immutable geographic position that can be cloned, serialized and printed.
 */
package app.capture;

import java.io.Serializable;

public class Location2 implements Cloneable, Serializable {

    public final float altitude;
    public final float longitude;
    public final float latitude;

    public Location2(float altitude, float longitude, float latitude) {
        this.altitude = altitude;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Float[] toArray() {
        // Order is altitude, latitude, longitude; the constructor takes longitude before latitude.
        return new Float[]{this.altitude, this.latitude, this.longitude};
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Location{" +
                "altitude=" + altitude +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }
}
