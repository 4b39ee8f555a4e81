/*
 * Supplies the TransactionDatabase configuration or fails with EKasaException.
 */
package root.const_;

import sk.renbelix.ekasask.EKasaException;

public interface SignerProvider {
    TransactionDatabase getConfig() throws EKasaException;
}
