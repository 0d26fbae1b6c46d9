/*
 * Declares connecting and disconnecting against a Context and exposing a Messenger.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	public void connect(Context context);
	public void disconnect(Context context);
	public Messenger getMessenger();
}
