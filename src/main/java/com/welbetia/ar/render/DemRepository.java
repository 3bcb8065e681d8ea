/*
 * Reads per-coordinate zip archives from offline storage and returns the raw bytes of one named
 * entry. Both getters find the archive with OfflineStorage.findFile, using the GeoCoordinate
 * string of lon and lat. They walk the entries in order and return the first one whose name
 * matches. Elevation data uses the entry picked by the configured dataset; peak data uses the
 * "peak" entry.
 */
package com.welbetia.ar.render;

import com.welbetia.ar.control.WelbeTia;

import app.model.geo.GeoCoordinate;
import app.peaks.OfflineStorage;
import app.dem.DemProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

public class DemRepository implements DemProvider {

    /**
     * Fixed at construction; it decides which entry name getDemPatch looks for in each archive.
     */
    public final DemDataset resolution;
    public static final byte[] emptyFile = "".getBytes();

    public DemRepository(DemDataset resolution) {
        this.resolution = resolution;
    }

    /**
     * Returns the bytes of the first entry whose name equals "dem1" or "dem3", chosen by
     * resolution. Returns null when no entry matches or any exception is thrown.
     */
    public byte[] getDemPatch(int lon, int lat) {
        // The dataset is compared with equals, so the entry name follows the value passed to the
        // constructor.
        String resolutionId = resolution.equals(DemDataset.DEM1) ? "dem1" : resolution.equals(DemDataset.DEM3) ? "dem3" : "";
        File myfile = OfflineStorage.findFile(WelbeTia.appContext, new GeoCoordinate(lon, lat).toString());
        try {
            InputStream is = new FileInputStream(myfile);
            ZipArchiveInputStream zip = new ZipArchiveInputStream(is);
            ZipArchiveEntry zipEntry = zip.getNextZipEntry();
            while (zipEntry != null) {
                if (zipEntry.getName().equals(resolutionId)) {
                    // The entry size is narrowed to int to size the buffer, which is read in full.
                    byte data[] = new byte[(int)zipEntry.getSize()];
                    // readFully fills the whole buffer or throws if the entry ends early; here
                    // that lands in the catch below and yields null.
                    IOUtils.readFully(zip, data);
                    is.close();
                    return data;
                } else {
                    zipEntry = zip.getNextZipEntry();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the entries run out without a match, or after a caught exception.
        return null;
    }

    /**
     * Looks up the "peak" entry the same way as getDemPatch, but returns emptyFile instead of null
     * when nothing matches or reading fails.
     */
    public byte[] getPeaksPatch(int lon, int lat) {
        File myfile = OfflineStorage.findFile(WelbeTia.appContext, new GeoCoordinate(lon, lat).toString());
        try {
            InputStream is = new FileInputStream(myfile);
            ZipArchiveInputStream zip = new ZipArchiveInputStream(is);
            ZipArchiveEntry zipEntry = zip.getNextZipEntry();

            while (zipEntry != null) {
                if (zipEntry.getName().equals("peak")) {
                    byte data[] = new byte[(int) zipEntry.getSize()];
                    IOUtils.readFully(zip, data);
                    is.close();
                    return data;
                } else {
                    zipEntry = zip.getNextZipEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return emptyFile;
    }
}
