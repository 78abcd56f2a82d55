package com.ixvetro.crypto;

/** Class to produce entropy by starting a spinner
 * that simply increments a counter indefinitely and then
 * starting a thread for some period of time and reading
 * the counter value returned.
 * There is no guarantee on this value as the behavior of the
 * system when there are multiple threads is not specified
 * or guaranteed.
 */

public class SpinnerEntropySource extends EntropySource implements Runnable {

    private int       sleepTime;

    private int       count;

    private volatile boolean stop;

    private static final int DEFAULT_SLEEP_TIME = 100;

    /** Constructor. Sets up a spinner that spins for 100 milliseconds
     *
     */

    public SpinnerEntropySource() {
        this(DEFAULT_SLEEP_TIME);
    }

    /** Constructor. Sets up a spinner.
     *
     * @param sleep The amount of time, in milli-seconds that this spinner will
     * spin for.
     * @see com.ixvetro.crypto.SpinnerEntropySource#setSleepTime(int)
     */

    public SpinnerEntropySource(int sleep) {
        setSleepTime(sleep);
    }

    /** Set the length of time the spinner will run,
     * in milli-seconds.
     * @param st The time, in milliseconds, to run the spinner.
     * @exception IllegalArgumentException if <tt>st</tt> is less than 1.
     */
    synchronized public  void    setSleepTime(int st) {
        // Zero or negative times are rejected so each spin lasts at least one millisecond.
        if (st < 1) {
            throw new IllegalArgumentException("sleepTime=" + st);
        }
        sleepTime = st;
    }

    /** Get the current sleep time.
     */
    public int getSleepTime() {
        return sleepTime;
    }

    /** Produce a byte from the spinner.
     *
     * This value returned by this method is the current count modulo
     * 256.
     */
    synchronized public byte     generateByte() {
        // Takes the low eight bits of the count; as an int remainder it may be negative before the
        // cast, which leaves the same low byte.
        return (byte) (getCount() % 256);
    }

    /** Start the spinner, read the value of the counter,
     * and tell it to stop counting.  This method ensures
     * serial access to the counter.
     * @return the internal counter value. */
    synchronized private int getCount() {
        // A new spinner thread per byte; the method is synchronized so only one spin uses count
        // and stop at a time.
        Thread t = new Thread(this);
        stop  = false;
        count = 0;
        t.start();
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ie) {}
        stop = true;
        // Keeps joining through interrupts so count is read only after the spinner has finished.
        while (true) {
            try {
                t.join();
                break;
            }   catch (InterruptedException ie) {}
        }
        return count;
    }

    /** Run method for the spinner thread. Increments counter
     * until <tt>stop</tt> becomes <tt>true</tt>.
     *
     */
    public void run() {
        // The loop ends only once getCount sets stop after sleeping.
        while (stop == false) {
            count++;
            Thread.yield();
        }
    }

    public   void    clear() {}

    public   String     toString() {
        return ("{ sleepTime = " + sleepTime + " }");
    }

}
