/*
 * Declares a logger that is initialized with a Context, optionally with explicit app settings,
 * then logs messages and reports text or throwables.
 */
package com.sydetro.handyphoto;

import android.content.Context;

public interface IFirebaseLogger {

    boolean initializeApp( Context context );
    boolean initializeApp( Context context, String sApplicationId, String sApiKey, String sProjectId, String sStorageBucket, String sGcmSenderId );

    void log( String sLogMessage );
    void report( String sReportMessage );
    void report( Throwable t );
}
