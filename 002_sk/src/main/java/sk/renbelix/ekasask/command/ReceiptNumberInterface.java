/*
 * Declares read and write accessors for a receipt's number and creation date.
 */
package sk.renbelix.ekasask.command;

import java.util.Date;

public interface ReceiptNumberInterface
{
    long getReceiptNumber();

    void setReceiptNumber(long receiptNumber);

    Date getCreateDate();

    void setCreateDate(Date createDate);
}
