/*
 * Command that collects setup items in a list, in the order they are added, so they can be read
 * back later by index.
 */
package sk.renbelix.ekasask.command.setup;

import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.for_;

public class Setup extends AbstractCommand {
	private List<SetupItemInterface>setupItems;
	
	private Setup(){
		setupItems = new ArrayList<SetupItemInterface>();
	}
	
	public static Setup getInstance(){
		return new Setup();
	}	
	
	/**
	 * Duplicates and null are accepted without check.
	 */
	public void addItem(SetupItemInterface item){
		this.setupItems.add(item);
	}
	
	public final int getItemCount(){
		return this.setupItems.size();
	}
	
	/**
	 * The index must run from 0 to getItemCount() minus 1; otherwise the ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public final SetupItemInterface getItem(int index){
		return this.setupItems.get(index);
	}
	
	@Override
	public final void do__9(for_ configuration) throws EKasaException {
	}
	
}
