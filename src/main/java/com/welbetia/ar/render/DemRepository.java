package com.welbetia.ar.render;

import com.welbetia.ar.control.WelbeTia;

import app.model.geo.GeoCoordinate;
import app.peaks.OfflineStorage;
import app.peaks.dem.DemProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import k.a.a.a.a.b.b;

public class DemRepository implements DemProvider {

    public final DemDataset resolution;
    public static final byte[] emptyFile = "".getBytes();

    public DemRepository(DemDataset resolution) {
        this.resolution = resolution;
    }

    /**
     * Returns the bytes of the first entry whose a_4 equals "dem1" or "dem3", chosen by
     * resolution. Returns null when no entry matches or any exception is thrown.
     */
    public byte[] getDemPatch(int lon, int lat) {
        String resolutionId = resolution.equals(DemDataset.DEM1) ? "dem1" : resolution.equals(DemDataset.DEM3) ? "dem3" : "";
        File myfile = OfflineStorage.findFile(WelbeTia.appContext, new GeoCoordinate(lat, lon).toString());
        try {
            InputStream is = new FileInputStream(myfile);
            b zip = new b(is);
            k.a.a.a.a.b.a zipEntry = zip.m();
            while (zipEntry != null) {
                if (zipEntry.a_4.equals(resolutionId)) {
                    // The entry length b is narrowed to int to size the buffer, and a single read
                    // call fills it.
                    byte data[] = new byte[(int)zipEntry.b];
                    zip.read(data, 0, data.length);
                    is.close();
                    return data;
                } else {
                    zipEntry = zip.m();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same scan as getDemPatch, but it looks for the "peak" entry. A miss or an IOException
     * returns the shared emptyFile array rather than null.
     */
    public byte[] getPeaksPatch(int lon, int lat) {
        File myfile = OfflineStorage.findFile(WelbeTia.appContext, new GeoCoordinate(lat, lon).toString());
        try {
            InputStream is = new FileInputStream(myfile);
            b zip = new b(is);
            k.a.a.a.a.b.a zipEntry = zip.m();

            while (zipEntry != null) {
                if (zipEntry.a_4.equals("peak")) {
                    byte data[] = new byte[(int) zipEntry.b];
                    zip.read(data, 0, data.length);
                    is.close();
                    return data;
                } else {
                    zipEntry = zip.m();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return emptyFile;
    }
}
