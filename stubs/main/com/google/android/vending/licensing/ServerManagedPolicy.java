// Stand-in for the Play licensing library's ServerManagedPolicy: no server answer is ever kept.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
