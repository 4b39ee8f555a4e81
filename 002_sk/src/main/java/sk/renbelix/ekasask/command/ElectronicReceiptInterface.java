/*
 * Print contract plus electronic-receipt flag, receipt content and email getters.
 */
package sk.renbelix.ekasask.command;

public interface ElectronicReceiptInterface extends PrintInterface {
	
	public boolean isElectronicReceipt();
	public String getElectronicReceipt();
	public String getEmail();

}
