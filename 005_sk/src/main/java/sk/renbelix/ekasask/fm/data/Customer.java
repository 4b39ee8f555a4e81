package sk.renbelix.ekasask.fm.data;

import java.io.Serializable;

import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;

/**
 * Class represents customer and his type. <br>
 * eg.: customer type TIN/ICO and identification number of the customer
 */
public class Customer implements Serializable {
	/**
	 * Serialized form depends on the field names and types below; changing them breaks reading
	 * older serialized instances unless this value is updated.
	 */
	private static final long serialVersionUID = 1L;
	private String customerId;
	private CUSTOMER_TYPE customerType;

	/**
	 * Build customer and set its params
	 * 
	 * @param type customer type
	 * @param id   customer identification
	 */
	public Customer(CUSTOMER_TYPE type, String id) {
		this.customerType = type;
		this.customerId = id;
	}

	/** @return the customerId */
	public String getCustomerId() {
		return customerId;
	}

	/** @param id the customerId to set */
	public void setCustomerId(String id) {
		this.customerId = id;
	}

	/** @return the CUSTOMER_TYPE */
	public CUSTOMER_TYPE getCustomerType() {
		return customerType;
	}

	/** @param type the CUSTOMER_TYPE to set */
	public void setCustomerType(CUSTOMER_TYPE type) {
		this.customerType = type;
	}

	/**
	 * Builds a command-layer customer from the stored type and id; both may be null because the
	 * constructor and setters take any value.
	 */
	public sk.renbelix.ekasask.command.Customer getCustomer() {
		return sk.renbelix.ekasask.command.Customer.getInstance(customerType, customerId);
	}
}
