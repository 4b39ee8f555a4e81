/*
 * Serializable pair of a seller type and an identifier, with a no-argument constructor and setters
 * so it can be filled field by field.
 */
package sk.renbelix.ekasask.fm.data;

import java.io.Serializable;

import sk.renbelix.ekasask.enumeration.SELLER_TYPE;

public class Seller implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String sellerId;
	private SELLER_TYPE sellerType;
	
	public Seller() {};
	
	public Seller(SELLER_TYPE type, String id) {
		this.sellerType = type;
		this.sellerId = id;
	}
	
	public static Seller getInstance(SELLER_TYPE type, String id) {
		return new Seller(type, id);
	}

	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	public SELLER_TYPE getSellerType() {
		return sellerType;
	}

	public void setSellerType(SELLER_TYPE sellerType) {
		this.sellerType = sellerType;
	}

	/**
	 * Converts to the command-layer Seller, returning null unless both type and id are set.
	 */
	public sk.renbelix.ekasask.command.Seller getSeller() {
		if (this.sellerId == null || this.sellerType == null) return null;
		return sk.renbelix.ekasask.command.Seller.getInstance(this.sellerType, this.sellerId);
	}
}
