/*
 * Carries a display number and an ordered list of DisplayData entries appended by addDisplayData.
 * validate performs no checks, so any instance passes.
 */
package sk.renbelix.ekasask.command;

import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.chdu.DisplayData;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.for_;

public class Display extends AbstractCommand {

	private DISPLAY_NUMBER displayNumber;
	private List<DisplayData> data = new ArrayList<DisplayData>();

	private Display(DISPLAY_NUMBER displayNumber) {
		this.displayNumber = displayNumber;
	}

	public static Display getInstance(DISPLAY_NUMBER displayNumber) {
		return new Display(displayNumber);
	}

	public DISPLAY_NUMBER getDisplayNumber() {
		return displayNumber;
	}

	public void addDisplayData(DisplayData displayData) {
		this.data.add(displayData);
	}

	/**
	 * Returns the internal list itself, so changes the caller makes alter this command's data.
	 */
	public List<DisplayData> getData() {
		return data;
	}

	@Override
	public final void validate(for_ configuration) throws EKasaException {
	}
}
