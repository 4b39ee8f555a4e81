package sk.renbelix.ekasask.client.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Obal panela, ktory pocas spracovania zakaze cely jeho obsah. setEnabled(false) zakaze vsetky
 * prvky (a zobrazi kurzor cakania), setEnabled(true) povoli tie, ktore boli predtym povolene;
 * prvky zakazane uz predtym zostanu zakazane.
 */
@SuppressWarnings("serial")
public class DisabledPanel extends JPanel {

	private List<Component> disabledByUs = new ArrayList<Component>();

	public DisabledPanel(JPanel panel) {
		super(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A call that repeats the current state does nothing.
		if (enabled == isEnabled()) {
			return;
		}
		super.setEnabled(enabled);
		if (enabled) {
			for (Component c : disabledByUs) {
				c.setEnabled(true);
			}
			disabledByUs.clear();
			setCursor(Cursor.getDefaultCursor());
		} else {
			// This starts from the panel itself, so the wrapped panel is included.
			disable(this);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	private void disable(Container container) {
		for (Component c : container.getComponents()) {
			if (c.isEnabled()) {
				c.setEnabled(false);
				disabledByUs.add(c);
			}
			// Recurses into every container, even disabled ones, so their enabled children are
			// disabled too.
			if (c instanceof Container) {
				disable((Container) c);
			}
		}
	}
}
