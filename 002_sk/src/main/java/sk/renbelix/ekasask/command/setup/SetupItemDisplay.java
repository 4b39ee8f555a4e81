/*
 * Setup item that wraps a Display object and forwards every display property to it, so this item
 * and getDisplay see one shared state. Its key depends on which display is meant, and its string
 * internal value is the display's connection string. One factory builds an empty item for a
 * display number; the other builds one and then copies settings from an existing Display.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.DISPLAY_CONNECTION_TYPE;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.printer.Display;

public class SetupItemDisplay implements SetupItemInterface {
    public static String DB_NAME = "Display";
    private String name;
    private Display display;

    /**
     * Each item gets its own new Display, so two items share no display state unless a caller
     * passes around the object returned by getDisplay.
     */
    private SetupItemDisplay(String name) {
        this.display = new Display();
        this.name = name;
    }

    @Override
    public String getDbName() {
        return name;
    }

    /**
     * The stored string value is the display's connection string, a property separate from
     * getConnectionSetting.
     */
    @Override
    public String getInternalValue() {
        return display.getConnectionString();
    }

    @Override
    public void setInternalValue(String value) {
        display.setConnectionString(value);
    }

    public DISPLAY_CONNECTION_TYPE getConnectionType() {
        return display.getConnectionType();
    }

    public void setConnectionType(DISPLAY_CONNECTION_TYPE connectionType) {
        display.setConnectionType(connectionType);
    }

    public String getConnectionSetting() {
        return display.getConnectionSetting();
    }

    public void setConnectionSetting(String connectionSetting) {
        display.setConnectionSetting(connectionSetting);
    }

    public DISPLAY_TYPE getDisplayType() {
        return display.getDisplayType();
    }

    public void setDisplayType(DISPLAY_TYPE displayType) {
        display.setDisplayType(displayType);
    }

    public byte[] getInitSequence() {
        return display.getInitSequence();
    }

    public void setInitSequence(byte[] initSequence) {
        display.setInitSequence(initSequence);
    }

    public int getInitSequenceResponseTimeout() {
        return display.getInitSequenceResponseTimeout();
    }

    public void setInitSequenceResponseTimeout(int initSequenceResponseTimeout) {
        display.setInitSequenceResponseTimeout(initSequenceResponseTimeout);
    }

    public int getInitSequenceResponseByteCount() {
        return display.getInitSequenceResponseByteCount();
    }

    public void setInitSequenceResponseByteCount(int initSequenceResponseByteCount) {
        display.setInitSequenceResponseByteCount(initSequenceResponseByteCount);
    }

    /**
     * Returns the live wrapped object, so changes made through it affect this item.
     */
    public Display getDisplay() {
        return display;
    }

    @Override
    public final boolean isProtected() {
        return false;
    }

    public static SetupItemDisplay getInstance(DISPLAY_NUMBER displayNumber) throws EKasaException {
        SetupItemDisplay setupItemDisplay = null;
        String name = null;

        // INTERNAL maps to the key Display1 and EXTERNAL to Display2; any other constant throws a
        // bad setup parameter error, and a null number throws NullPointerException from the
        // switch.
        switch (displayNumber) {
            case INTERNAL:
                name = SetupItemDisplay.DB_NAME + '1';
                break;
            case EXTERNAL:
                name = SetupItemDisplay.DB_NAME + '2';
                break;
            default:
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER);
        }

        setupItemDisplay = new SetupItemDisplay(name);

        return setupItemDisplay;
    }

    public static SetupItemDisplay getInstance(DISPLAY_NUMBER displayNumber, Display display) throws EKasaException {
        SetupItemDisplay setupItemDisplay = null;

        // The display number is validated first; a null display then fails with
        // NullPointerException on the next line.
        setupItemDisplay = SetupItemDisplay.getInstance(displayNumber);
        // Six properties are copied; the connection string used by getInternalValue is not among
        // them, so it must be set separately through setInternalValue.
        setupItemDisplay.setConnectionSetting(display.getConnectionSetting());
        setupItemDisplay.setConnectionType(display.getConnectionType());
        setupItemDisplay.setDisplayType(display.getDisplayType());
        setupItemDisplay.setInitSequence(display.getInitSequence());
        setupItemDisplay.setInitSequenceResponseByteCount(display.getInitSequenceResponseByteCount());
        setupItemDisplay.setInitSequenceResponseTimeout(display.getInitSequenceResponseTimeout());

        return setupItemDisplay;
    }

}
