/*
 * Pairs a Type with a transaction id string and a byte payload. The public constructor stores the
 * array as passed, without copying it. Equality requires the exact same class and compares all
 * three parts through Utility.equals.
 */
package sk.renbelix.ekasask.chdu;

import sk.renbelix.ekasask.utils.Utility;

public final class Transaction
{
  private String           transactionId;
  Type                     type;
  byte[]                   data = null;

  public enum   Type
  {
    SFS_REQUEST("request"),

    SFS_RESPONSE("response"),

    SFS_STATUS("status"),

    LPT("lpt");

    private String value;

    Type(final String type)
    {
      value = type;
    }

    private String getValue()
    {
      return value;
    }

    /**
     * Scans the constants in declaration order with a case-sensitive match, so "lpt" gives LPT,
     * while "LPT", an unknown string or null gives null.
     */
    public static Type fromValue(final String type)
    {
      for (final Type serviceType : Type.values())
      {
        if (serviceType.getValue().equals(type))
        {
          return serviceType;
        }
      }

      return null;
    }
  }

  private Transaction(final Type type, final String transactionId)
  {
    // Uses an empty array, so a transaction built this way has non-null data.
    this(type, transactionId, new byte[0]);

    return;
  }

  public Transaction(final Type type, final String transactionId, byte[] data)
  {
    this.type = type;
    this.transactionId = transactionId;
    this.data = data;
  }

  public final  Type getType()
  {
    return type;
  }

  private String getTransactionId()
  {
    return transactionId;
  }

  public final  byte[] getData()
  {
    return data;
  }

  @Override
  public final  boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }

    if (getClass() != obj.getClass())
    {
      return false;
    }

    final Transaction that = (Transaction) obj;
    if (!Utility.equals(this.data, that.data)
      || !Utility.equals(this.type, that.type)
      || !Utility.equals(this.transactionId, that.transactionId))
    {
      return false;
    }

    return true;
  }
}
