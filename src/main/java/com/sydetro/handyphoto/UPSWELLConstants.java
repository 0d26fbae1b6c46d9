/*
 * Holds a static confirmation text, while getConfirmation returns an empty string rather than that
 * field.
 */
package com.sydetro.handyphoto;

public class UPSWELLConstants {

    public static String MOBIROO_CONFIRMATION = "App Pass サービス外のアプリを利用します。よろしいですか？";

    public static String getConfirmation() {
	return "";
    }
}
