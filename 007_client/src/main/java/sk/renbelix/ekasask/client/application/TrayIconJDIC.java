/*
 * Implements the tray icon with the JDIC tray library. Unlike the AWT variant, the images and icon
 * are created in register rather than in a constructor, so other calls that touch the icon need
 * register to have run first. The icon starts with no image until setConnectionState sets the
 * connected or disconnected one. setProxy does nothing in this variant.
 */
package sk.renbelix.ekasask.client.application;

import java.net.URL;

import javax.swing.ImageIcon;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class TrayIconJDIC extends AbstractTrayIcon
{

	private static final String	SERVER_ICON_FILE_NAME_CONNECTED		= "/sk/renbelix/ekasask/systray/client/systray_connected.png";
	private static final String	SERVER_ICON_FILE_NAME_DISCONNECTED	= "/sk/renbelix/ekasask/systray/client/systray_disconnected.png";

	private ImageIcon			serverTrayIconConnected				= null;
	private ImageIcon			serverTrayIconDisconnected			= null;
	private static final String	SERVER_CAPTION						= "BOWA EKasa v1.4b01";

	private TrayIcon			trayIcon							= null;

	/**
	 * Loads the icon images and creates the tray icon.
	 */
	private void init()
	{

		try
		{
			URL url = this.getClass().getResource(SERVER_ICON_FILE_NAME_CONNECTED);
			// If loading throws, the trace is printed and the field stays null.
			this.serverTrayIconConnected = new ImageIcon(url);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			URL url = this.getClass().getResource(SERVER_ICON_FILE_NAME_DISCONNECTED);
			this.serverTrayIconDisconnected = new ImageIcon(url);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Created with no image; setConnectionState supplies the first visible one.
		this.trayIcon = new TrayIcon(null);

		trayIcon.setCaption(SERVER_CAPTION);
	}

	@Override
	public void displayMessage(final String caption, final String text, final int infoMessageType)
	{
		if (trayIcon != null)
		{
			int type;
			// Codes 0, 1 and 2 are passed through unchanged; any other value is sent as 3.
			switch (infoMessageType)
			{
				case 0:
					type = 0;
					break;
				case 1:
					type = 1;
					break;
				case 2:
					type = 2;
					break;
				default:
					type = 3;
					break;
			}
			trayIcon.displayMessage(caption, text, type);
		}
	}

	@Override
	public void dispose()
	{
		SystemTray tray = SystemTray.getDefaultSystemTray();
		tray.removeTrayIcon(trayIcon);
	}

	@Override
	public TrayPopupMenuInterface getPopupMenu(Controller control)
	{
		// Each call builds a new menu bound to this icon and the given controller.
		return new TrayPopupMenuJDIC(this, control);
	}

	@Override
	public void register()
	{
		// Obtain the system tray and add the icon to it
		SystemTray tray = SystemTray.getDefaultSystemTray();
		// init runs here, so each register call builds a fresh icon object before adding it.
		init();
		tray.addTrayIcon(trayIcon);
	}

	/**
	 * Sets the popup menu.
	 * 
	 * @param popupMenu
	 *        the new popup menu
	 */
	public void setPopupMenu(TrayPopupMenuJDIC popupMenu)
	{
		if (trayIcon != null)
		{
			trayIcon.setPopupMenu(popupMenu);
		}
	}

	@Override
	public void setConnectionState(Controller.CONNECTION_STATE state)
	{
		switch (state)
		{
			case CONNECTED:
				// The icon field is null until register has run, so this must be called after it.
				trayIcon.setIcon(serverTrayIconConnected);
				break;
			case DISCONNECTED:
				trayIcon.setIcon(serverTrayIconDisconnected);
				break;
			default:
		}
	}

	@Override
	public void setProxy(boolean isProxy)
	{
		// nothing
	}
}
