// Stand-in for the Play licensing library's Obfuscator: a type only, nothing is stored here.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
