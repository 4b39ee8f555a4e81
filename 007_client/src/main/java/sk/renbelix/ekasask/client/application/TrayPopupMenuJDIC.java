package sk.renbelix.ekasask.client.application;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import sk.renbelix.ekasask.localization.Localization;

/**
 * Swing popup menu for the JDIC tray icon, with the same items as TrayPopupMenuAWT; it attaches
 * itself to the given tray icon when constructed.
 */
@SuppressWarnings("serial")
public class TrayPopupMenuJDIC extends JPopupMenu implements TrayPopupMenuInterface {

	private Controller controller;

	private JMenuItem send, settings, exit;
	private JCheckBoxMenuItem proxy;

	public TrayPopupMenuJDIC(TrayIconJDIC tIcon, Controller controller) {
		super();

		send = new JMenuItem(Localization.getString("client.systray.send"));
		settings = new JMenuItem(Localization.getString("client.systray.settings"));
		proxy = new JCheckBoxMenuItem(Localization.getString("client.systray.proxy"));
		exit = new JMenuItem(Localization.getString("client.systray.exit"));

		this.controller = controller;

		initComponent();
		// The menu attaches itself only after all items are added.
		tIcon.setPopupMenu(this);
	}

	private void initComponent() {
		send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.openPPEKKWindow();
			}
		});
		this.add(send);

		proxy.setEnabled(true);
		proxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					controller.setProxy(proxy.getState());
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failed switch disables the item, so the proxy cannot be toggled again from
					// this menu.
					proxy.setEnabled(false);
				}
			}
		});
		// The proxy item is shown only when a proxy address is known. Its listener is attached
		// either way.
		if (controller.getProxyAddress() != null)
			this.add(proxy);

		this.addSeparator();

		settings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click opens a new ConfigWindow.
				new ConfigWindow(controller);
			}
		});
		this.add(settings);

		this.addSeparator();

		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.exit();
			}
		});
		this.add(exit);
	}
}
