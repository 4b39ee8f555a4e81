/*
 * STAND-IN for org.jdesktop.jdic.tray.TrayIcon of the JDIC library (served by no Maven
 * repository, and it needed a native tray library). Only the members the client
 * (sk.renbelix.ekasask.client.application.TrayIconJDIC) calls. It delegates to java.awt.TrayIcon
 * when the desktop has a system tray; without one it only keeps its state.
 */
package org.jdesktop.jdic.tray;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class TrayIcon {

	private Icon icon;
	private String caption;
	private JPopupMenu popupMenu;
	java.awt.TrayIcon awtIcon;

	public TrayIcon(Icon icon) {
		this.icon = icon;
	}

	public void setCaption(String caption) {
		this.caption = caption;
		if (awtIcon != null) {
			awtIcon.setToolTip(caption);
		}
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		if (awtIcon != null) {
			awtIcon.setImage(toImage(icon));
		}
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	/** type: 0 info, 1 error, 2 warning, 3 none */
	public void displayMessage(String caption, String text, int type) {
		if (awtIcon == null) {
			return;
		}
		java.awt.TrayIcon.MessageType t;
		switch (type) {
			case 0: t = java.awt.TrayIcon.MessageType.INFO; break;
			case 1: t = java.awt.TrayIcon.MessageType.ERROR; break;
			case 2: t = java.awt.TrayIcon.MessageType.WARNING; break;
			default: t = java.awt.TrayIcon.MessageType.NONE;
		}
		awtIcon.displayMessage(caption, text, t);
	}

	/** Builds the AWT icon when the icon is added to a tray that has an AWT tray behind it. */
	java.awt.TrayIcon toAwt() {
		if (awtIcon == null) {
			awtIcon = new java.awt.TrayIcon(toImage(icon), caption);
			awtIcon.setImageAutoSize(true);
			awtIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger() && popupMenu != null) {
						popupMenu.setLocation(e.getXOnScreen(), e.getYOnScreen());
						popupMenu.setInvoker(popupMenu);
						popupMenu.setVisible(true);
					}
				}
			});
		}
		return awtIcon;
	}

	private static Image toImage(Icon icon) {
		if (icon instanceof ImageIcon) {
			return ((ImageIcon) icon).getImage();
		}
		if (icon == null) {
			return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		}
		BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, img.getGraphics(), 0, 0);
		return img;
	}
}
