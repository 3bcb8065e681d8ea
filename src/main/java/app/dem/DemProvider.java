/*
 * Interface only: implementations decide what a tile with no data returns, and which DemDataset
 * they serve.
 */
package app.dem;

/**
 * Hands the renderer the raw data of one 1x1 degree tile, named by the integer longitude and
 * latitude of its south-west corner.
 */
public interface DemProvider {

    enum DemDataset {
        DEM1,
        DEM3
    }

    byte[] getDemPatch(int lon, int lat);

    byte[] getPeaksPatch(int lon, int lat);
}
