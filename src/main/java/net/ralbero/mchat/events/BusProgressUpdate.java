package net.ralbero.mchat.events;

/**
 * Event carrying the progress of a transfer.
 */
public class BusProgressUpdate {

    private long current;
    private long total;
    private float percent;

    public BusProgressUpdate(long current, long total) {
        this.current = current;
        this.total = total;

        // Percent of the transfer done, e.g. 50 of 200 gives 25.0; a total of zero gives infinity
        // or NaN.
        this.percent = (float) (100 * current) / total;
    }

}
