/*
 * Builds the tray icon's AWT popup menu and connects each item to the Controller: send and
 * settings open windows, exit calls the controller's exit, and a proxy checkbox passes its state
 * to the controller. The constructor creates the items, attaches this menu to the tray icon, then
 * calls initComponent to add listeners and items in display order. The proxy checkbox starts
 * disabled and appears only when the controller has a proxy address; setProxy and setProxyEnabled
 * let outside code update it later.
 */
package sk.renbelix.ekasask.client.application;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import sk.renbelix.ekasask.localization.Localization;

public class TrayPopupMenuAWT extends PopupMenu implements TrayPopupMenuInterface {

	private TrayIconAWT trayIcon;
	private Controller controller;
	
	private MenuItem send, settings, exit;
	private CheckboxMenuItem proxy;
	
	public TrayPopupMenuAWT(TrayIconAWT tIcon, Controller controller) {
		super();
		
		send = new MenuItem(Localization.getString("client.systray.send"));
		settings = new MenuItem(Localization.getString("client.systray.settings"));
		proxy = new CheckboxMenuItem(Localization.getString("client.systray.proxy"));
		exit = new MenuItem(Localization.getString("client.systray.exit"));
		
		this.controller = controller;
		this.trayIcon = tIcon;
		tIcon.setPopupMenu(this);
		
		initComponent();
	}

	private void initComponent() {
		send.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				controller.openPPEKKWindow();
			}
		});
		
		this.add(send);
		
		// Starts disabled, so toggling is possible only after setProxyEnabled(true) is called.
		proxy.setEnabled(false);
		proxy.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				try {
					boolean state = proxy.getState();
					controller.setProxy(state);
					// After the controller call the checkbox is set to the value read, so its
					// shown state matches the value just sent.
					proxy.setState(state);
				} catch (Exception ex) {
					// Any failure in the controller call disables the checkbox until
					// setProxyEnabled(true) is called again.
					ex.printStackTrace();
					proxy.setEnabled(false);
				}
				
			}
		});
		// With a null address the item is left out of the menu, but setProxy and setProxyEnabled
		// still change its state.
		if(controller.getProxyAddress() != null)
			this.add(proxy);
		
		this.addSeparator();
		
		settings.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Each click builds a new ConfigWindow.
				new ConfigWindow(controller);	
			}
		});
		
		this.add(settings);
		
		this.addSeparator();
		
		exit.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				doExit();
				
			}
		});
		
		this.add(exit);
	}

	private Controller getController() {
		return controller;
	}

	private void doExit() {
		controller.exit();
	}

	public void setProxy(boolean isProxy) {
		proxy.setState(isProxy);
	}
	
	public void setProxyEnabled(boolean enabled){
		proxy.setEnabled(enabled);		
	}
}
