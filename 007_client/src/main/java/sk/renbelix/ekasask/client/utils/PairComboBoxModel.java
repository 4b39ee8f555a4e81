/*
 * Gives a combo box a list of key-description pairs. The model hands out the Pair objects
 * themselves and remembers the selected one. The inner Renderer swaps each Pair for its value
 * before the default renderer draws it.
 */
package sk.renbelix.ekasask.client.utils;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Model vyberoveho zoznamu nad dvojicami kluc - popis; zobrazuje sa popis.
 */
@SuppressWarnings({ "rawtypes", "serial" })
public class PairComboBoxModel extends AbstractListModel implements ComboBoxModel {

	// Held by reference; later changes to this list fire no list events.
	private List<Pair<Object, String>> items;
	private Object selected;

	public PairComboBoxModel(List<Pair<Object, String>> items) {
		this.items = items;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public Object getElementAt(int index) {
		return items.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		// Fires only on a real change, including from null to an item. Setting null while nothing
		// is selected does nothing; the -1, -1 range is how a combo box is told that the selection
		// changed.
		if ((selected != null && !selected.equals(item)) || (selected == null && item != null)) {
			selected = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return selected;
	}

	/**
	 * Zobrazi popis (hodnotu) dvojice
	 */
	public class Renderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Values that are not a Pair, such as null, are drawn as they are.
			Object text = value instanceof Pair ? ((Pair) value).value : value;
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}
}
