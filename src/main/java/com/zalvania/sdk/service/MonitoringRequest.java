/*
 * Adds enter and exit tracking to a ranging request, so monitoring reports only state changes
 * instead of every cycle. A lastSeenMillis of -1 means the request is not currently inside the
 * region.
 */
package com.zalvania.sdk.service;

import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;

final class MonitoringRequest extends RangingRequest
{
  private boolean entered;
  private long lastSeenMillis = -1L;

  public MonitoringRequest(BRTRegion region, Messenger messenger)
  {
    super(region, messenger);
  }

  /**
   * Returns true only on the outside-to-inside transition. For example, enter(1000) returns true,
   * then enter(2000) returns false and updates lastSeenMillis to 2000.
   */
  public final boolean enter(long now)
  {
    this.lastSeenMillis = now;
    if (!this.entered)
    {
      this.entered = true;
      return true;
    }
    return false;
  }

  public final boolean exitIfStale(long now)
  {
    // The request exits once now minus lastSeenMillis reaches EXPIRATION_MILLIS (>=). The exit
    // resets both fields, so the next enter reports again.
    if ((this.entered) && ((this.lastSeenMillis == -1L) || (now - this.lastSeenMillis >= ZalvaNiaService.EXPIRATION_MILLIS)))
    {
      this.lastSeenMillis = -1L;
      this.entered = false;
      return true;
    }
    return false;
  }
}
