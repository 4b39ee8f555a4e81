package root.class_;

import root.break_.CodeException1;

/**
 * Driver methods that declare CodeException1 report device failures through it; reset, available and close
 * declare no checked exception.
 */
public interface PhysicalDriver
{
    void open() throws CodeException1;
    void connect() throws CodeException1;
    void send( byte[] commandBytes ) throws CodeException1;
    byte[] receive() throws CodeException1;
    void reset();
    int available();
    void close();
}
