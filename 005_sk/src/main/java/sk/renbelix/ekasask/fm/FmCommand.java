package sk.renbelix.ekasask.fm;

import java.io.IOException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;

/**
 * Base for commands sent from the app; a subclass implements parseParams and doCommand, and run
 * turns the byte result into the reply. A zero byte means success and any other value is sent back
 * as an error code.
 */
public abstract class FmCommand implements Runnable {
    private static final Logger logger = LoggerManager.getLogger(FmCommand.class.getName());
    protected EKasa eKasa;
    protected String[] params;
    protected byte[] binary;
    protected AppCommunicationDriver driver;

	public FmCommand(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        this.eKasa = eKasa;
        this.params = params;
        this.binary = binary;
        this.driver = driver;
	}
    
    /**
     * Executes the command on the calling thread
     */
    public void process() {
        run();
    }

    /**
     * Runs the command and sends its result to the app, logging process, commit and response timings.
     * Uses 2 methods implemented at children command classes for parsing parameters and running them
     */
    @Override
    public void run() {
        // Timestamps start at -1, so when an IOException skips the later assignments the logged
        // durations come out wrong instead of failing.
        long t1 = -1, t2 = -1, t3 = -1, t4 = -1;
        try {
            PPEKK ppekk = eKasa.getPPEKK();
            FmFiscalMemory fm = eKasa.getFm();
            t1 = System.currentTimeMillis();
            byte error = doCommand(ppekk, fm);
            t2 = System.currentTimeMillis();
            // t3 is taken right after t2, so the logged Commit time is always about zero.
            t3 = System.currentTimeMillis();
            if (error == 0) {
                // Block-out commands get OK first and then read more data from the app; data-get
                // commands stream their chunks instead of OK.
                if (this instanceof BlockOutInterface) {
                    driver.sendOk();
                    BlockOutInterface blockOut = (BlockOutInterface) this;
                    driver.readBlockData(blockOut);
                } else if (this instanceof DataGetInterface){
                    DataGetInterface dataGet = (DataGetInterface) this;
                    // resetData must run before the first isAvailableData check, or a command left
                    // at its end state sends nothing.
                    dataGet.resetData();
                    boolean b = dataGet.isAvailableData();
                    while (b) {
                        byte[] data = dataGet.getNextData();
                        // Availability is checked again before sending, so the last chunk goes out
                        // with the final flag set.
                        b = dataGet.isAvailableData();
                        driver.sendData(data, !b);
                    }
                } else {
                    driver.sendOk();
                }
            } else {
                driver.sendError(error);
            }
        } catch (IOException e) {
            // An IOException here means the reply could not be delivered, so no error code can be
            // sent back.
            logger.fatal("", e);
        }
        t4 = System.currentTimeMillis();
        logger.debug("COMMAND [" + this.getClass().getName() + "] Process:" + (t2 - t1) + "ms Commit:" + (t3 - t2) + "ms Response:" + (t4 - t3) + "ms Total:" + (t4 - t1) + "ms");
    }

    /**
     * Main method for doing command itself
     * @param ppekk reference to ppekk object and driver
     * @param fm reference to fiscal memory manager
     * @return error returned to fiscal app
     */
    protected abstract byte doCommand(PPEKK ppekk, FmFiscalMemory fm);

    /**
     * Parses parameters sent from POS app
     * @return error returned to pos app
     */
	protected abstract byte parseParams();
}
