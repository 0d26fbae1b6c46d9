/*
 * A no-argument callback for code that must react when hints are removed.
 */
package com.sydetro.handyphoto.help;

public interface OnHintsRemovedListener {
void onHintsRemoved();
}
