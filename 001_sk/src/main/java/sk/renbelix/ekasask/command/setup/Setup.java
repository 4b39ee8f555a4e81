package sk.renbelix.ekasask.command.setup;

import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Command holding an ordered list of setup items; configure does nothing itself, so callers read items
 * back through getItemCount and getItem.
 */
public class Setup extends AbstractCommand
{
	private List<SetupItemInterface> items;
	
	private Setup()
    {
		items=new ArrayList<SetupItemInterface>();
	}
	
	public static Setup getInstance()
    {
		return new Setup();
	}
	
	/**
	 * No null or duplicate check, so items keep insertion order and may repeat.
	 */
	public void addItem(SetupItemInterface item)
	{
		this.items.add(item);
	}
	
	public final int getItemCount()
    {
		return this.items.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for index below zero or at least getItemCount.
	 */
	public final SetupItemInterface getItem(int index)
	{
		return items.get(index);
	}

	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException
    {
	}
}
