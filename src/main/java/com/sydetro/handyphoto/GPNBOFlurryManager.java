package com.sydetro.handyphoto;

/**
 * The statistics of GPNBOViewCommon, sent as FlurryManager sends them.
 */
public class GPNBOFlurryManager extends FlurryManager {
}
