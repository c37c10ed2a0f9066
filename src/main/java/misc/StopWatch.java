package misc;

/**
 * Class to do simple stop watch functionality
 */
public class StopWatch {

    /**
     * _ms holds finished intervals. _start_time only matters while _started is set.
     */
    private long _start_time;
    private long _ms;
    private boolean _started;

    /**
     * Inits everything
     */
    public StopWatch() {
        // Starts stopped. get_ms() returns 0 until start() is called.
        this._start_time = System.currentTimeMillis();
        this._ms = 0L;
        _started = false;
    }

    /**
     * Constructor that can start the watch directly
     *
     * @param auto_start whether the watch runs from construction on
     */
    public StopWatch(final boolean auto_start) {
        // With auto_start true, time counts from construction without a start() call.
        this._start_time = System.currentTimeMillis();
        this._ms = 0L;
        _started = auto_start;
    }

    /**
     * Starts the stopwatch
     */
    public void start() {
        _start_time = System.currentTimeMillis();
        _started = true;
    }

    /**
     * Stops the stopwatch
     */
    public void stop() {
        // save time
        if (_started) {
            this._ms += System.currentTimeMillis() - _start_time;
        }

        // deactivate
        this._started = false;
    }

    /**
     * Resets watch, but without stopping it
     */
    public void reset() {
        // A running watch keeps running, but counts from this moment again.
        _ms = 0L;
        if (_started) {
            _start_time = System.currentTimeMillis();
        }
    }

    public long get_ms() {
        if (_started) {
            // A running watch adds the interval still in progress.
            return _ms + (System.currentTimeMillis() - _start_time);
        }

        return _ms;
    }

    /**
     * Returns the elapsed time, for example useful for printing
     *
     */
    @Override
    public String toString() {

        long ms = _ms;

        if (_started) {
            ms += System.currentTimeMillis() - _start_time;
        }

        // For example, 2345 ms gives secs 2 and rest 345, printed as "2s 345ms".
        final long secs = ms / 1000L;

        final long rest = ms - (secs * 1000L);

        return new String(new StringBuilder().append(secs).append("s ").append(rest).append("ms"));
    }
}
