/*
 * Holds the signing and connection settings that the rest of the package reads. The constructor
 * takes an already loaded keystore and pulls the certificate and private key for one alias from
 * it. It then prepares a SHA256withRSA signer and a SHA-256 digest, and initialises the Apache XML
 * Security library. Endpoint, port, software id, debug flag and timeout are plain values for the
 * sending code. The signer is keyed only in the constructor, so changing the alias or password
 * through the setters later does not re-key it.
 */
package com.briritro.ekasa;

import org.apache.xml.security.Init;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public class Configuration {
	/**
	 * Not set by the constructor, so it stays null until setPath is called.
	 */
	private String 						path;
	private String 						alias;
	private String 						password;
	private String 						swid;
	private String						url;
	private String						port;
	private KeyStore 					ks;
	private java.security.Signature 	signature;
	private MessageDigest 				md;
	private X509Certificate				certificate;
	private boolean						debug 	= false;
	/**
	 * Default used when setTimeout is never called.
	 */
	private int							timeout = 2000;	
	
	public Configuration (KeyStore keystore, String alias, String password, String swid, String url, String port) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException {
		this.ks 			= keystore;								// get keystore
		// KeyStore.getCertificate returns null for an unknown alias, so the certificate can be
		// null here.
		this.certificate 	= (X509Certificate) keystore.getCertificate(alias);	// get certificate from keystore
		this.signature 		= Signature.getInstance("SHA256withRSA");	// get Signature instance for SHA256withRSA
		// A wrong password makes getKey throw UnrecoverableKeyException, and the constructor fails
		// before any field below is assigned.
		this.signature.initSign((PrivateKey)keystore.getKey(alias, password.toCharArray()));	// initialize Signature with private key from keystore
		this.swid 			= swid;
		this.url			= url;
		this.port			= port;
		this.alias 			= alias;
		this.password 		= password;
		// Initialises Apache XML Security, which the canonicalizers in Encryption need before
		// Canonicalizer.getInstance can be used.
		Init.init();
		this.md 			= MessageDigest.getInstance("SHA-256");		
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public KeyStore getKs() {
		return ks;
	}
	void setKs(KeyStore ks) {
		this.ks = ks;
	}
	public Signature getSignature() {
		return signature;
	}
	void setSignature(Signature signature) {
		this.signature = signature;
	}
	public MessageDigest getMd() {
		return md;
	}
	void setMd(MessageDigest md) {
		this.md = md;
	}
	public X509Certificate getCertificate() {
		return certificate;
	}
	void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String keystore_path) {
		this.path = keystore_path;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSwid() {
		return swid;
	}
	public void setSwid(String swid) {
		this.swid = swid;
	}
	
}
