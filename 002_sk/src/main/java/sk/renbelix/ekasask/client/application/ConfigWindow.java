/*
 * Swing window that edits the connection settings: server address, port, the device numbers chosen
 * from 1 to 255, and which of them is active. The left list always offers every number from 1 to
 * 255, the arrow buttons add to or clear the right list, and after each change syncDeviceBox
 * rebuilds the active-device combo from the right list, so the active device can only be one of
 * the selected ones. The constructor fills the fields from the controller's configuration and
 * shows the window at once. Apply parses the port, collects the selected devices in list order and
 * passes everything to Controller.setConfiguration before closing.
 */
package sk.renbelix.ekasask.client.application;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;

import sk.renbelix.ekasask.localization.Localization;

public class ConfigWindow extends JFrame {

	/**
	 * Root pane with a horizontal box layout that holds a single vertical column of rows.
	 */
	private JPanel contentPaneX;
	/**
	 * Holds Integer items copied from the selected-devices list. It is emptied and refilled on
	 * every list change, so it never offers a device that is not selected.
	 */
	private JComboBox activeDeviceBox;
	private JTextField addressField;
	private JTextField portField;
	
	public ConfigWindow(final Controller controller) {
		
		// The 540-pixel width set here is read back by getWidth() when the device columns are
		// sized, so this call must come first.
		setBounds(100, 100, 540, 362);
		contentPaneX = new JPanel();
		contentPaneX.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPaneX.setBackground(new Color(228, 228, 230));
		contentPaneX.setLayout(new BoxLayout(contentPaneX, BoxLayout.X_AXIS));
		setContentPane(contentPaneX);
		
		final JPanel contentPaneY = new JPanel();
		contentPaneY.setBackground(contentPaneX.getBackground());
		contentPaneY.setLayout(new BoxLayout(contentPaneY, BoxLayout.Y_AXIS));
		contentPaneX.add(contentPaneY);
		
		final JPanel addressPanel = new JPanel();
		contentPaneY.add(addressPanel);
		// A new panel has size 0 by 0, so this preferred size in effect only fixes the row height
		// at 24 pixels.
		addressPanel.setPreferredSize(new Dimension(addressPanel.getSize().width, 24));
		addressPanel.setBackground(contentPaneX.getBackground());
		addressPanel.setLayout(new BoxLayout(addressPanel, BoxLayout.X_AXIS));
		JLabel addressLabel = new JLabel(Localization.getString("client.config.address"));
		// The fixed 175-pixel label width lines up the address and port fields; the height taken
		// from getSize is 0 at this point.
		addressLabel.setPreferredSize(new Dimension(175, addressLabel.getSize().height));
		addressPanel.add(addressLabel);
		addressField = new JTextField();
		addressField.setColumns(10);
		addressPanel.add(addressField);
		
		JPanel portPanel = new JPanel();
		contentPaneY.add(portPanel);
		portPanel.setPreferredSize(new Dimension(portPanel.getSize().width, 24));
		portPanel.setBackground(contentPaneX.getBackground());
		portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.X_AXIS));
		JLabel portLabel = new JLabel(Localization.getString("client.config.port"));
		portLabel.setPreferredSize(new Dimension(175, portLabel.getSize().height));
		portPanel.add(portLabel);
		portField = new JTextField();
		portField.setColumns(10);
		portPanel.add(portField);
		
		final JPanel devicesPanel = new JPanel();
		contentPaneY.add(devicesPanel);
		devicesPanel.setBackground(contentPaneX.getBackground());
		GridBagLayout gbl_devicesPanel = new GridBagLayout();
		// Splits the width into two equal list columns around a 64-pixel button column: (540 - 92)
		// / 2 = 224 pixels for each list.
		gbl_devicesPanel.columnWidths = new int[] {(getWidth() - 92) / 2, 64, (getWidth() - 92) / 2};
		gbl_devicesPanel.rowHeights = new int[]{205};
		gbl_devicesPanel.columnWeights = new double[]{0.0, 0.0, 0.0};
		gbl_devicesPanel.rowWeights = new double[]{0.0};
		devicesPanel.setLayout(gbl_devicesPanel);
		
		final JPanel fullListPanel = new JPanel();
		fullListPanel.setBackground(contentPaneX.getBackground());
		GridBagConstraints gbc_fullListPanel = new GridBagConstraints();
		gbc_fullListPanel.fill = GridBagConstraints.BOTH;
		gbc_fullListPanel.gridx = 0;
		gbc_fullListPanel.gridy = 0;
		devicesPanel.add(fullListPanel, gbc_fullListPanel);
		fullListPanel.setLayout(new BoxLayout(fullListPanel, BoxLayout.X_AXIS));
		
		JScrollPane sp = new JScrollPane();
		fullListPanel.add(sp);
		
		DefaultListModel deviceList = new DefaultListModel();
		// Autoboxed Integer elements; the later casts to Integer in the handlers depend on every
		// list holding Integers.
		for (int j = 1; j < 256; j++) {
			deviceList.addElement(j);
		}
		
		final JList fullList = new JList(deviceList);
		sp.setViewportView(fullList);
		
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBackground(contentPaneX.getBackground());
		GridBagConstraints gbc_buttonsPanel = new GridBagConstraints();
		gbc_buttonsPanel.fill = GridBagConstraints.BOTH;
		gbc_buttonsPanel.gridx = 1;
		gbc_buttonsPanel.gridy = 0;
		devicesPanel.add(buttonsPanel, gbc_buttonsPanel);
		// With a null layout the arrow buttons are placed by absolute bounds; x 16 plus width 32
		// leaves 16 pixels on each side of the 64-pixel column.
		buttonsPanel.setLayout(null);
		
		final JButton removeAllButton = new JButton("<<");
		removeAllButton.setFont(new Font("Tahoma", Font.PLAIN, 10));
		removeAllButton.setBounds(16, 24, 32, 32);
		removeAllButton.setMargin(new Insets(0, 0, 0, 0));
		removeAllButton.setBackground(contentPaneX.getBackground());
		buttonsPanel.add(removeAllButton);
		
		final JButton removeButton = new JButton("<");
		removeButton.setFont(new Font("Tahoma", Font.PLAIN, 10));
		removeButton.setBounds(16, 58, 32, 32);
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setBackground(contentPaneX.getBackground());
		buttonsPanel.add(removeButton);
		
		final JButton addButton = new JButton(">");
		addButton.setFont(new Font("Tahoma", Font.PLAIN, 10));
		addButton.setBounds(16, 123, 32, 32);
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setBackground(contentPaneX.getBackground());
		buttonsPanel.add(addButton);
		
		final JButton addAllButton = new JButton(">>");
		addAllButton.setFont(new Font("Tahoma", Font.PLAIN, 10));
		addAllButton.setBounds(16, 157, 32, 32);
		addAllButton.setMargin(new Insets(0, 0, 0, 0));
		addAllButton.setBackground(contentPaneX.getBackground());
		buttonsPanel.add(addAllButton);
		
		final JPanel selectedListPanel = new JPanel();
		selectedListPanel.setBackground(contentPaneX.getBackground());
		GridBagConstraints gbc_selectedListPanel = new GridBagConstraints();
		gbc_selectedListPanel.fill = GridBagConstraints.BOTH;
		gbc_selectedListPanel.gridx = 2;
		gbc_selectedListPanel.gridy = 0;
		devicesPanel.add(selectedListPanel, gbc_selectedListPanel);
		selectedListPanel.setLayout(new BoxLayout(selectedListPanel, BoxLayout.X_AXIS));
		
		JScrollPane sp2 = new JScrollPane();
		selectedListPanel.add(sp2);
		
		// The no-argument JList does not start with a DefaultListModel. The remove and add
		// handlers cast to DefaultListModel, which holds only because syncWindowData installs one
		// before the window is shown and every handler installs DefaultListModel instances.
		final JList selectedList = new JList();
		selectedList.setBounds(0, 0, 204, 205);
		sp2.setViewportView(selectedList);
		
		final JPanel activeDevicePanel = new JPanel();
		activeDevicePanel.setPreferredSize(new Dimension(activeDevicePanel.getSize().width, 24));
		activeDevicePanel.setBackground(contentPaneX.getBackground());
		activeDevicePanel.setLayout(null);
		contentPaneY.add(activeDevicePanel);
		activeDeviceBox = new JComboBox();
		activeDeviceBox.setBounds(0, 0, 100, 24);
		activeDeviceBox.removeAllItems();
		activeDevicePanel.add(activeDeviceBox);
		
		Component verticalStrut = Box.createVerticalStrut(2);
		contentPaneY.add(verticalStrut);
		
		JPanel controlPanel = new JPanel();
		controlPanel.setPreferredSize(new Dimension(controlPanel.getSize().width, 24));
		controlPanel.setBackground(contentPaneX.getBackground());
		controlPanel.setLayout(null);
		contentPaneY.add(controlPanel);
		
		final JButton applyChanges = new JButton(Localization.getString("client.config.apply"));
		applyChanges.setBounds(0, 0, 100, 24);
		applyChanges.setBackground(contentPaneX.getBackground());
		controlPanel.add(applyChanges);
		
		// Clears the selection entirely; with the combo then empty, Apply sends 0 as the active
		// device.
		removeAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				selectedList.setModel(new DefaultListModel());
				syncDeviceBox(selectedList.getModel());
			}
		});
		
		// getSelectedIndex gives the lowest selected index, so when several rows are selected only
		// the first one is removed.
		removeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (selectedList.isSelectionEmpty())
					return;
				DefaultListModel model = ((DefaultListModel)selectedList.getModel());
				model.removeElementAt(selectedList.getSelectedIndex());
				selectedList.setModel(model);
				syncDeviceBox(model);
			}
		});
		
		// Replaces the selection with all 255 numbers in ascending order, discarding the previous
		// list and its order.
		addAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultListModel model = new DefaultListModel();
				for (int i = 1; i < 256; i++) {
					model.addElement(i);
				}
				selectedList.setModel(model);
				syncDeviceBox(model);
			}
		});
		
		// Duplicates are rejected by a linear scan. New devices are appended at the end, so the
		// list stays in insertion order until the window is reopened and syncWindowData sorts it.
		addButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (fullList.isSelectionEmpty())
					return;
				if (modelContainsElement(selectedList.getModel(), (Integer)fullList.getSelectedValue()))
					return;
				DefaultListModel model = ((DefaultListModel)selectedList.getModel());
				model.addElement(fullList.getSelectedValue());
				selectedList.setModel(model);
				syncDeviceBox(model);
			}
		});
		
		// Only NumberFormatException is caught: a port such as "80a" shows a warning and leaves
		// the window open, while any other exception from this handler propagates. An empty combo
		// yields null, which is turned into active device 0.
		applyChanges.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					ListModel model = selectedList.getModel();
					int[] devices = new int[model.getSize()];
					for (int i = 0; i < model.getSize(); i++) {
						devices[i] = (Integer)model.getElementAt(i);
					}
					controller.setConfiguration(addressField.getText(), Integer.parseInt(portField.getText()), devices, (Integer)activeDeviceBox.getSelectedItem() == null ? 0 : (Integer)activeDeviceBox.getSelectedItem());
					setVisible(false);
					dispose();
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(null, Localization.getString("client.config.invalid_port_message"), Localization.getString("client.config.invalid_port_title"), JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		syncWindowData(selectedList, controller);
		setVisible(true);
	}
	
	/**
	 * Copies the configured devices into Integer[] so they can be sorted with a comparator; {5, 2,
	 * 9} appears as 2, 5, 9.
	 */
	private void syncWindowData(JList list, Controller controller) {
		addressField.setText(controller.getConfiguration().getServerAddress());
		portField.setText(controller.getConfiguration().getServerPort() + "");
		
		// This is the Container removeAll, which removes child components; the list entries
		// themselves are replaced by setModel below.
		list.removeAll();
		Integer[] devices = new Integer[controller.getConfiguration().getDevices().length];
		for (int i = 0; i < controller.getConfiguration().getDevices().length; i++) {
			devices[i] = controller.getConfiguration().getDevices()[i];
		}

		Arrays.sort(devices, new Comparator<Integer>() {
			
			@Override
			public int compare(Integer x, Integer y) {
				
				return (int)(x-y);
			}
		});
		DefaultListModel model = new DefaultListModel();
		for (int device : devices) {
			model.addElement(device);
		}
		list.setModel(model);
		// The combo must be refilled before the active device is selected, because syncDeviceBox
		// clears it. On a non-editable combo, selecting a value that is not in the list leaves the
		// current selection unchanged.
		syncDeviceBox(list.getModel());
		activeDeviceBox.setSelectedItem(controller.getConfiguration().getActiveDevice());
	}
	
	/**
	 * Items are added in list order. Adding the first item to an empty combo selects it, so after
	 * every list change the active device falls back to the first selected device.
	 */
	private void syncDeviceBox(ListModel model) {
		activeDeviceBox.removeAllItems();
		int[] devices = new int[model.getSize()];
		for (int i = 0; i < model.getSize(); i++) {
			devices[i] = (Integer) model.getElementAt(i);
		}
		for (int device : devices) {
			activeDeviceBox.addItem(device);
		}
	}
	
	/**
	 * Linear equals scan; element must not be null, which holds because the add handler checks for
	 * an empty selection first.
	 */
	private <T> boolean modelContainsElement(ListModel model, T element) {
		for (int i = 0; i < model.getSize(); i++) {
			if (element.equals((T) model.getElementAt(i))) {
				return true;
			}
		}
		return false;
	}
}
