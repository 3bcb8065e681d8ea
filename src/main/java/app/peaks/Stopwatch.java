/*
 * Keeps no state; construction reads System.nanoTime and discards both that reading and the name.
 */
package app.peaks;

public class Stopwatch {

    public Stopwatch(String name) {
        System.nanoTime();
    }
}
