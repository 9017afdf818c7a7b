/*
 * Declares a hook that BraneRiaMetrics uses to request a live upscale resize on any game window
 * that implements it.
 */
package com.braneria.macos;

public interface BraneRiaWindowAccess {

    void braneria$triggerLiveUpscaleResize();
}
