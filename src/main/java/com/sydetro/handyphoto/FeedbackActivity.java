package com.sydetro.handyphoto;

import android.app.Activity;

/**
 * Base activity of the dialogs that report a result to their caller.
 */
public class FeedbackActivity extends Activity {
}
