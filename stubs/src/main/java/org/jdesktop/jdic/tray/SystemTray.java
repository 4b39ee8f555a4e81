/*
 * STAND-IN for org.jdesktop.jdic.tray.SystemTray of the JDIC library (served by no Maven
 * repository, and it needed a native tray library). Only the members the client
 * (sk.renbelix.ekasask.client.application.TrayIconJDIC) calls. It puts the icons into
 * java.awt.SystemTray when the desktop has one; without one the icons are only kept.
 */
package org.jdesktop.jdic.tray;

import java.util.ArrayList;
import java.util.List;

public class SystemTray {

	private static final SystemTray DEFAULT = new SystemTray();

	private final List<TrayIcon> icons = new ArrayList<TrayIcon>();

	private SystemTray() {
	}

	public static SystemTray getDefaultSystemTray() {
		return DEFAULT;
	}

	public synchronized void addTrayIcon(TrayIcon trayIcon) {
		if (trayIcon == null || icons.contains(trayIcon)) {
			return;
		}
		icons.add(trayIcon);
		try {
			if (java.awt.SystemTray.isSupported()) {
				java.awt.SystemTray.getSystemTray().add(trayIcon.toAwt());
			}
		} catch (Exception e) {
			// no desktop tray: the icon stays only in the list
		}
	}

	public synchronized void removeTrayIcon(TrayIcon trayIcon) {
		if (trayIcon == null || !icons.remove(trayIcon)) {
			return;
		}
		if (trayIcon.awtIcon != null) {
			try {
				java.awt.SystemTray.getSystemTray().remove(trayIcon.awtIcon);
			} catch (Exception e) {
				// tray gone
			}
		}
	}
}
