/*
 * Mutable holder for the current state of the CHDU link: the connection flag, the current
 * transaction id, whether data went out and came back, the last alert level from three separate
 * checks, and the device's initialization and expiration dates. It performs no checks or
 * transitions of its own. Callers set each field through its setter and read it back, so keeping
 * the flags consistent with one another, for example not marking received without transmitted, is
 * up to them. A fresh instance is not connected, has an empty id, all alerts at OK and null dates.
 */
package sk.renbelix.ekasask.chdu;

import java.util.Date;

import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;

public class CHDUState {
	/**
	 * Ci je pripojene CHDU
	 */
	private boolean connected = false;
	/**
	 * TransactionId ak je naplnene
	 */
	private String transactionId = "";
	/**
	 * Ci sa odoslalo -Ci CHDU vzalo data
	 */
	private boolean transmitted = false;
	/**
	 * Ci sa prijalo - Ci CHDU vratilo data
	 */
	private boolean received = false;
	/**
	 * Last alerts raised by the CHDU checks (OK until one is raised)
	 */
	private AUTHENTICATION_ALERT_TYPE lastAuthenticationAlertType = AUTHENTICATION_ALERT_TYPE.OK;
	/**
	 * Each alert field starts at OK, so a fresh state reads as no alert until a check stores
	 * another value; the three alert kinds are kept separately and setting one leaves the others
	 * unchanged.
	 */
	private CHDU_SPACE_ALERT_TYPE lastChduSpaceAlertType = CHDU_SPACE_ALERT_TYPE.OK;
	private CHDU_EXPIRATION_ALERT_TYPE lastChduExpirationAlertType = CHDU_EXPIRATION_ALERT_TYPE.OK;
	/**
	 * Initialization and expected expiration date of the connected CHDU (null when unknown)
	 */
	private Date chduInitializationDate;
	private Date chduExpirationDate;
	
	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public boolean isTransmitted() {
		return transmitted;
	}
	public void setTransmitted(boolean transmited) {
		this.transmitted = transmited;
	}
	public boolean isReceived() {
		return received;
	}
	public void setReceived(boolean received) {
		this.received = received;
	}
	public AUTHENTICATION_ALERT_TYPE getLastAuthenticationAlertType() {
		return lastAuthenticationAlertType;
	}
	public void setLastAuthenticationAlertType(AUTHENTICATION_ALERT_TYPE lastAuthenticationAlertType) {
		this.lastAuthenticationAlertType = lastAuthenticationAlertType;
	}
	public CHDU_SPACE_ALERT_TYPE getLastChduSpaceAlertType() {
		return lastChduSpaceAlertType;
	}
	public void setLastChduSpaceAlertType(CHDU_SPACE_ALERT_TYPE lastChduSpaceAlertType) {
		this.lastChduSpaceAlertType = lastChduSpaceAlertType;
	}
	public CHDU_EXPIRATION_ALERT_TYPE getLastChduExpirationAlertType() {
		return lastChduExpirationAlertType;
	}
	public void setLastChduExpirationAlertType(CHDU_EXPIRATION_ALERT_TYPE lastChduExpirationAlertType) {
		this.lastChduExpirationAlertType = lastChduExpirationAlertType;
	}
	public Date getChduInitializationDate() {
		return chduInitializationDate;
	}
	public void setChduInitializationDate(Date chduInitializationDate) {
		this.chduInitializationDate = chduInitializationDate;
	}
	public Date getChduExpirationDate() {
		return chduExpirationDate;
	}
	public void setChduExpirationDate(Date chduExpirationDate) {
		this.chduExpirationDate = chduExpirationDate;
	}
	@Override
	public String toString() {
		// Prints only the connection flag, the transaction id and the two transfer flags, each as
		// one "Label:value" line ending in a newline; alerts and dates are not printed. A fresh
		// state gives four lines: false, an empty id, false, false.
		StringBuilder sb = new StringBuilder();
		sb.append("Connected:");
		sb.append(this.connected);
		sb.append("\n");
		sb.append("TransactionId:");
		sb.append(this.transactionId);
		sb.append("\n");
		sb.append("Tranmitted:");
		sb.append(this.transmitted);
		sb.append("\n");
		sb.append("Received:");
		sb.append(this.received);
		sb.append("\n");;
		return sb.toString();
	}	
}
