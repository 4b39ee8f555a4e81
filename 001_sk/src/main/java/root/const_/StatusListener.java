package root.const_;

import sk.renbelix.ekasask.EKasaException;

/**
 * Listener pre spracovanie výsledkov k asynchrónnym požiadavkám
 */
public interface StatusListener {
    /**
     *
     * @param receiptData - dáta o stave transakcie
     * @throws EKasaException - ak dojde k chybe pri spracovani
     */
    void onStatus(ReceiptData receiptData) throws EKasaException;
}
