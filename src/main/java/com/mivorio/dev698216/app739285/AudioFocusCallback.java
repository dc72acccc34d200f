/*
 * Receives audio focus gains and losses, with canDuck telling whether only lowering the volume is
 * needed.
 */
package com.mivorio.dev698216.app739285;

public interface AudioFocusCallback {
    void onFocusGain();
    void onFocusLoss(boolean canDuck);
}
