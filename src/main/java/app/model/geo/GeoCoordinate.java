/*
 * Holds whole-degree coordinates and formats them as tile names: N or S with two latitude digits,
 * then E or W with three longitude digits, negatives mirrored, so longitude -5 and latitude -7
 * read S07W005.
 */
package app.model.geo;

import android.annotation.SuppressLint;

/**
 * 位置座標を表すデータ構造
 */
public class GeoCoordinate {
    public int longitude;
    public int latitude;

    public GeoCoordinate(int longitude, int latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        String northSouth = this.latitude >= 0 ? "N" + String.format("%02d", this.latitude) : "S" + String.format("%02d", -1 * this.latitude);
        String eastWest = this.longitude >= 0 ? "E" + String.format("%03d", this.longitude) : "W" + String.format("%03d", -1 * this.longitude);
        return northSouth + eastWest;
    }
}
