/*
 * Implements the tray icon with the AWT system tray. The constructor loads the connected and
 * disconnected images from the classpath and builds an icon that starts with the disconnected
 * image and a fixed tooltip. register then adds the icon to the tray. setConnectionState swaps the
 * image and toggles the proxy item on the popup menu. displayMessage shows balloon messages.
 */
package sk.renbelix.ekasask.client.application;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;

import javax.swing.ImageIcon;

public class TrayIconAWT extends AbstractTrayIcon
{

	private static final String	SERVER_ICON_FILE_NAME_CONNECTED		= "/sk/renbelix/ekasask/client/application/systray_connected.png";
	private static final String	SERVER_ICON_FILE_NAME_DISCONNECTED	= "/sk/renbelix/ekasask/client/application/systray_disconnected.png";

	private Image				serverTrayIconConnected				= null;
	private Image				serverTrayIconDisconnected			= null;
	/**
	 * Used as the icon's tooltip text.
	 */
	public static final String	SERVER_CAPTION						= "BOWA EKasa v1.4b01";

	private TrayIcon			trayIcon							= null;

	/**
	 * Instantiates a new tray icon awt.
	 */
	public TrayIconAWT()
	{
		init();
	}

	private void init()
	{

		try
		{
			// If loading either image throws, the trace is printed and that image field stays
			// null.
			URL url = this.getClass().getResource(SERVER_ICON_FILE_NAME_CONNECTED);
			this.serverTrayIconConnected = new ImageIcon(url).getImage();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			URL url = this.getClass().getResource(SERVER_ICON_FILE_NAME_DISCONNECTED);
			this.serverTrayIconDisconnected = new ImageIcon(url).getImage();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		this.trayIcon = new TrayIcon(serverTrayIconDisconnected);

		// Auto-size scales the image to the tray slot size.
		trayIcon.setImageAutoSize(true);
		trayIcon.setToolTip(SERVER_CAPTION);
	}

	@Override
	public void displayMessage(final String caption, final String text, final int infoMessageType)
	{
		if (trayIcon != null)
		{
			TrayIcon.MessageType type;
			// Codes 0, 1 and 2 map to info, error and warning; any other value shows a message
			// with no type icon.
			switch (infoMessageType)
			{
				case 0:
					type = TrayIcon.MessageType.INFO;
					break;
				case 1:
					type = TrayIcon.MessageType.ERROR;
					break;
				case 2:
					type = TrayIcon.MessageType.WARNING;
					break;
				default:
					type = TrayIcon.MessageType.NONE;
					break;
			}
			trayIcon.displayMessage(caption, text, type);
		}
	}

	@Override
	public void dispose()
	{
		SystemTray tray = SystemTray.getSystemTray();
		// getSystemTray throws UnsupportedOperationException where the platform has no tray;
		// unlike register, this method does not catch it.
		tray.remove(trayIcon);
	}

	@Override
	public TrayPopupMenuInterface getPopupMenu(Controller controller)
	{
		// Each call builds a new menu bound to this icon and the given controller.
		return new TrayPopupMenuAWT(this, controller);
	}

	@Override
	public void register()
	{
		// Obtain the system tray and add the icon to it
		try
		{
			SystemTray tray = SystemTray.getSystemTray();
			tray.add(trayIcon);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the popup menu.
	 * 
	 * @param popupMenu
	 *        the new popup menu
	 */
	public void setPopupMenu(TrayPopupMenuAWT popupMenu)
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
				// A TrayPopupMenuAWT must already be set through setPopupMenu, since the cast and
				// call run on whatever getPopupMenu returns.
				trayIcon.setImage(serverTrayIconConnected);
				((TrayPopupMenuAWT)trayIcon.getPopupMenu()).setProxyEnabled(true);
				break;
			case DISCONNECTED:
				trayIcon.setImage(serverTrayIconDisconnected);
				((TrayPopupMenuAWT)trayIcon.getPopupMenu()).setProxyEnabled(false);
				break;
			default:
		}
	}

	@Override
	public void setProxy(boolean isProxy)
	{
		((TrayPopupMenuAWT)trayIcon.getPopupMenu()).setProxy(isProxy);
	}
}
