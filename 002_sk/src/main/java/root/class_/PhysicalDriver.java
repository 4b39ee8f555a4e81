package root.class_;

import root.break_.do_;

/**
 * Driver methods that declare do_ report device failures through it; reset, available and close
 * declare no checked exception.
 */
public interface PhysicalDriver
{
    void open() throws do_;
    void connect() throws do_;
    void send( byte[] commandBytes ) throws do_;
    byte[] receive() throws do_;
    void reset();
    int available();
    void close();
}
