/*
 * Supplies one fixed PasswordAuthentication, built once in the constructor from the two constants,
 * whenever java.net asks this authenticator for credentials.
 */
package com.sydetro.handyphoto.downloadfile;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class DownloadFileAuthenticator extends Authenticator {
	public static final String KUserNameKey = "YOUR_USER_NAME";
	public static final String KPasswordKey =  "YOUR_PASSWORD";
	
	private PasswordAuthentication authentication;
	
	public DownloadFileAuthenticator() {
		authentication = new PasswordAuthentication(KUserNameKey, KPasswordKey.toCharArray());
	}

	 protected PasswordAuthentication getPasswordAuthentication() {
	        return authentication;
	    }
	
}
