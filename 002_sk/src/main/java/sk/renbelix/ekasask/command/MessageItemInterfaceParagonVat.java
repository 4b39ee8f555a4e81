/*
 * Extends the paragon item contract with unit, long price, decimal quantity, name and VAT level
 * accessors.
 */
package sk.renbelix.ekasask.command;

import java.math.BigDecimal;

import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public interface MessageItemInterfaceParagonVat extends MessageItemInterfaceParagon {

    String getUnit();
    long getPrice();
    BigDecimal getQuantity();
    String getName();
    VAT_LEVEL getVat();

}
