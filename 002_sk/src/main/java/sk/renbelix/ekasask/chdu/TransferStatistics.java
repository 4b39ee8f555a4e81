package sk.renbelix.ekasask.chdu;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts link traffic in AtomicLong fields, so single-counter updates from several threads do not
 * lose increments. Reading several counters, as toString() does, is not atomic as a whole, so the
 * values may come from different moments.
 */
public final class TransferStatistics
{
  public AtomicLong  rtt                   = new AtomicLong();
  public AtomicLong  crcErrors             = new AtomicLong();
  public AtomicLong  headerErrors          = new AtomicLong();
  public AtomicLong  packetReceived        = new AtomicLong();
  public AtomicLong  packetTransmitted     = new AtomicLong();

  public TransferStatistics()
  {
    rtt.set(0);
    crcErrors.set(0);
    headerErrors.set(0);
    packetReceived.set(0);
  }

  /**
   * Clears four counters; packetTransmitted keeps its value.
   */
  public final  void reset()
  {
    rtt.set(0);
    crcErrors.set(0);
    headerErrors.set(0);
    packetReceived.set(0);
  }

  public final  void incrementPacketReceived()
  {
    packetReceived.getAndIncrement();
  }

  /**
   * Adds to the same packetReceived counter as incrementPacketReceived(), so the two calls cannot
   * be told apart in the totals.
   */
  public final  void incrementPacketReceivedAgain()
  {
    packetReceived.getAndIncrement();
  }

  public final  void incrementHeaderErrors()
  {
    headerErrors.getAndIncrement();
  }

  public final  void incrementCrcErrors()
  {
    crcErrors.getAndIncrement();
  }

  /**
   * Overwrites rather than accumulates, so only the latest round-trip value is kept.
   */
  public final  void setRtt(final long rtt)
  {
    this.rtt.set(rtt);
  }

  public final  long getRtt()
  {
    return rtt.get();
  }

  public final  long getCrcErrors()
  {
    return crcErrors.get();
  }

  public final  long getHeaderErrors()
  {
    return headerErrors.get();
  }

  public final  long getPacketReceived()
  {
    return packetReceived.get();
  }

  public final  long getPacketTransmitted()
  {
    return packetTransmitted.get();
  }

  @Override
  public final  String toString()
  {
    // Produces a line such as {rtt=12; crcErrrors: 0; headerErrors: 1; packetReceivedCount: 40;
    // packetTransmittedCount: 40}.
    final StringBuilder sb = new StringBuilder();
    sb.append("{rtt=").append(rtt.get())
      .append("; crcErrrors: ").append(crcErrors.get())
      .append("; headerErrors: ").append(headerErrors.get())
      .append("; packetReceivedCount: ").append(packetReceived.get())
      .append("; packetTransmittedCount: ").append(packetTransmitted.get())
      .append("}");

    return sb.toString();
  }
}
