/*
 * Integer outcome codes for a dialog: ok 0, cancel 1, unknown -1.
 */
package com.sydetro.handyphoto.enums;

public class DialogResult
{
    public static int KDlgResOk = 0;
    public static int KDlgResCancel = 1;
    public static int KDlgUnknown = -1;
}
