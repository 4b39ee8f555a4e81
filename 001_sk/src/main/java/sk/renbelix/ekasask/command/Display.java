package sk.renbelix.ekasask.command;

import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.chdu.DisplayData;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Set display data (customer display) container class
 */
public class Display extends AbstractCommand
{
	/**
	 * Holds the target display number and an ordered list of items; configure checks nothing, so any
	 * items added are kept as they are.
	 */
	private DISPLAY_NUMBER displayNumber;
	private List<DisplayData> data = new ArrayList<DisplayData>();

	private Display(DISPLAY_NUMBER displayNumber)
	{
		this.displayNumber = displayNumber;
	}

	/**
	 * Instantiate Display object
	 * 
	 * @param displayNumber
	 *            Display number
	 * @return Display object
	 */
	public static Display getInstance(DISPLAY_NUMBER displayNumber)
	{
		return new Display(displayNumber);
	}

	/**
	 * Get display number
	 * 
	 * @return display number
	 */
	public DISPLAY_NUMBER getDisplayNumber()
	{
		return displayNumber;
	}

	/**
	 * Add another display item
	 * 
	 * @param data
	 *            Display data item
	 */
	public void addDisplayData(DisplayData data)
	{
		// Null and duplicate items are accepted and kept in the order they were added.
		this.data.add(data);
	}

	/**
	 * get display item list
	 * 
	 * @return display item list
	 */
	public List<DisplayData> getData()
	{
		// This returns the live list, so changes a caller makes to it change this command.
		return data;
	}

	/**
	 * Set display data (customer display) - validation
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException
	{
		/*
		 * do nothing
		 */
	}
}
