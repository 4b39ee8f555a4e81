package sk.renbelix.ekasask.client.application;

/**
 * Popup menu of the tray icon, AWT (TrayPopupMenuAWT) or JDIC (TrayPopupMenuJDIC) variant.
 */
public interface TrayPopupMenuInterface {
}
