/*
 * Ends one scan period on the service thread and turns the beacons collected during it into client
 * results. It stops the scan and merges foundBeacons into every ranging request and into every
 * monitoring request whose region contains a found beacon. It then records entries, finds monitors
 * that have gone stale, and expires old beacons from all requests. Next it clears foundBeacons and
 * sends the messages. Finally it restarts scanning at once or schedules an alarm. The order
 * matters: clearing happens after every merge, and exits are judged before beacons expire.
 */
package com.zalvania.sdk.service;

import android.os.Message;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.RegionState;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ScanCycleTask
  implements Runnable
{
  final ZalvaNiaService service;

  ScanCycleTask(ZalvaNiaService service)
  {
    this.service = service;
  }

  /**
   * Returns every monitoring request whose region contains the beacon, or an empty list when none
   * does.
   */
  private List<MonitoringRequest> findMonitorsFor(ZalvaNia beacon)
  {
    ArrayList<MonitoringRequest> result = new ArrayList<>();
    Iterator<MonitoringRequest> iterator = this.service.monitoringRequests.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return result;
      MonitoringRequest monitoringRequest = iterator.next();
      if (Utils.isBeaconInRegion(beacon, monitoringRequest.region))
        result.add(monitoringRequest);
    }
  }

  /**
   * Ranging requests are expired first and then monitoring requests, each dropping beacons older
   * than EXPIRATION_MILLIS.
   */
  private void expireStale(long now)
  {
    Iterator<RangingRequest> rangingIterator = this.service.rangingRequests.iterator();
    while (true)
    {
      if (!rangingIterator.hasNext())
      {
        Iterator<MonitoringRequest> monitoringIterator = this.service.monitoringRequests.iterator();
        while (monitoringIterator.hasNext())
        {
          monitoringIterator.next().expireOld(now);
        }
        return;
      }
      rangingIterator.next().expireOld(now);
    }
  }

  /**
   * Each request whose exitIfStale returns true has already been reset to outside by that call, so
   * it is reported exactly once.
   */
  private List<MonitoringRequest> collectTimedOut(long now)
  {
    ArrayList<MonitoringRequest> result = new ArrayList<>();
    Iterator<MonitoringRequest> iterator = this.service.monitoringRequests.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return result;
      MonitoringRequest monitoringRequest = iterator.next();
      if (monitoringRequest.exitIfStale(now))
        result.add(monitoringRequest);
    }
  }

  /**
   * Every ranging request gets a result each cycle, even when its beacon list is empty. Monitoring
   * requests get a message only for an enter, marked INSIDE with their sorted beacons, or an exit,
   * marked OUTSIDE with an empty list. Each send catches its own RemoteException, so one
   * unreachable client does not block the others.
   */
  private void deliverResults(List<MonitoringRequest> entered, List<MonitoringRequest> exited)
  {
    Iterator<RangingRequest> rangingIterator = this.service.rangingRequests.iterator();
    while (rangingIterator.hasNext())
    {
      RangingRequest rangingRequest = rangingIterator.next();
      try
      {
        Message message = Message.obtain(null, ZalvaNiaService.MSG_RANGING_RESPONSE);
        message.obj = new RangingResult(rangingRequest.region, rangingRequest.sortedBeacons());
        rangingRequest.messenger.send(message);
      }
      catch (RemoteException e)
      {
        L.e("Error while delivering responses", e);
      }
    }
    Iterator<MonitoringRequest> enteredIterator = entered.iterator();
    while (enteredIterator.hasNext())
    {
      MonitoringRequest monitoringRequest = enteredIterator.next();
      Message message = Message.obtain(null, ZalvaNiaService.MSG_MONITORING_RESPONSE);
      message.obj = new MonitoringResult(monitoringRequest.region, RegionState.INSIDE, monitoringRequest.sortedBeacons());
      try
      {
        monitoringRequest.messenger.send(message);
      }
      catch (RemoteException e)
      {
        L.e("Error while delivering responses", e);
      }
    }
    Iterator<MonitoringRequest> exitedIterator = exited.iterator();
    while (exitedIterator.hasNext())
    {
      MonitoringRequest monitoringRequest = exitedIterator.next();
      Message message = Message.obtain(null, ZalvaNiaService.MSG_MONITORING_RESPONSE);
      message.obj = new MonitoringResult(monitoringRequest.region, RegionState.OUTSIDE, new ArrayList<ZalvaNia>());
      try
      {
        monitoringRequest.messenger.send(message);
      }
      catch (RemoteException e)
      {
        L.e("Error while delivering responses", e);
      }
    }
  }

  public final void run()
  {
    // checkThread guards against running off the service thread, because foundBeacons and the
    // request sets are shared with the scan callback and the message tasks.
    this.service.checkThread();
    long now = System.currentTimeMillis();
    // Scanning is stopped first so that no new sightings land in foundBeacons while it is being
    // read and cleared.
    this.service.stopScanning();
    Iterator<RangingRequest> rangingIterator = this.service.rangingRequests.iterator();
    while (rangingIterator.hasNext())
    {
      rangingIterator.next().updateFrom(this.service.foundBeacons);
    }
    ArrayList<MonitoringRequest> entered = new ArrayList<>();
    Iterator<Map.Entry<ZalvaNia, Long>> foundIterator = this.service.foundBeacons.entrySet().iterator();
    while (foundIterator.hasNext())
    {
      Iterator<MonitoringRequest> monitorIterator = findMonitorsFor(foundIterator.next().getKey()).iterator();
      while (monitorIterator.hasNext())
      {
        MonitoringRequest monitoringRequest = monitorIterator.next();
        // One request can match several found beacons. Repeated updateFrom calls re-put the same
        // entries, and enter returns true only once, so the request is added to entered at most
        // once.
        monitoringRequest.updateFrom(this.service.foundBeacons);
        if (monitoringRequest.enter(now))
          entered.add(monitoringRequest);
      }
    }
    // A request entered in this pass has lastSeenMillis equal to now, so it cannot also time out
    // here unless EXPIRATION_MILLIS is not positive.
    List<MonitoringRequest> exited = collectTimedOut(now);
    expireStale(now);
    // Clearing here means the next period starts from an empty map, and every sighting reaches the
    // requests through the merges above.
    this.service.foundBeacons.clear();
    deliverResults(entered, exited);
    // without a wait period the next scan starts right away
    if (this.service.currentWaitTimeMillis() == 0L)
    {
      this.service.startScanning();
      return;
    }
    // Otherwise the next scan waits for the alarm to deliver afterWaitIntent once
    // currentWaitTimeMillis has passed.
    this.service.scheduleAlarm(this.service.afterWaitIntent, this.service.currentWaitTimeMillis());
  }
}
