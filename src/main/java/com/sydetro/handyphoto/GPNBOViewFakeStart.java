/*
 * Subclass of ViewFakeStart whose start intent targets GPNBOViewCommon.
 */
package com.sydetro.handyphoto;

import android.content.Intent;

public class GPNBOViewFakeStart extends ViewFakeStart {
  public GPNBOViewFakeStart() {
    super();
  }

  @Override
  protected Intent getStartIntent() {
    return new Intent(this, GPNBOViewCommon.class);
  }
}
