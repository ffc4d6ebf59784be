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

/**
 * One scan cycle: stops scanning, folds found beacons into requests, delivers results, then
 * restarts scanning or waits.
 */
final class ScanCycleTask
  implements Runnable
{
  final ZalvaNiaService service;

  private ScanCycleTask(ZalvaNiaService service)
  {
    this.service = service;
  }

  /**
   * Returns every monitoring request whose region contains the beacon; empty if none.
   */
  private List<MonitoringRequest> findMonitorsFor(ZalvaNia paramZalvaNia)
  {
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = this.service.monitoringRequests.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return localArrayList;
      MonitoringRequest localMonitoringRequest = (MonitoringRequest)localIterator.next();
      if (Utils.isBeaconInRegion(paramZalvaNia, localMonitoringRequest.region))
        localArrayList.add(localMonitoringRequest);
    }
  }

  /**
   * Drops beacons older than EXPIRATION_MILLIS from every ranging request, then every monitoring
   * request.
   */
  private void expireStale(long paramLong)
  {
    Iterator localIterator1 = this.service.rangingRequests.iterator();
    RangingRequest localRangingRequest;
    while (true)
    {
      if (!localIterator1.hasNext())
      {
        Iterator localIterator2 = this.service.monitoringRequests.iterator();
        while (localIterator2.hasNext())
        {
          MonitoringRequest localMonitoringRequest = (MonitoringRequest)localIterator2.next();
          localMonitoringRequest.expireOld(paramLong);
        }
        return;
      }
      localRangingRequest = (RangingRequest)localIterator1.next();
      localRangingRequest.expireOld(paramLong);
    }
  }

  /**
   * Collects requests that flip from inside to outside at this time; each is returned only once
   * per exit.
   */
  private List<MonitoringRequest> collectTimedOut(long paramLong)
  {
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = this.service.monitoringRequests.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return localArrayList;
      MonitoringRequest localMonitoringRequest = (MonitoringRequest)localIterator.next();
      if (localMonitoringRequest.exitIfStale(paramLong))
        localArrayList.add(localMonitoringRequest);
    }
  }

  /**
   * A RemoteException for one client is logged and delivery continues to the rest.
   */
  private void deliverResults(List<MonitoringRequest> paramList1, List<MonitoringRequest> paramList2)
  {
    Iterator localIterator1 = this.service.rangingRequests.iterator();
    while (localIterator1.hasNext())
    {
      RangingRequest localRangingRequest = (RangingRequest)localIterator1.next();
      try
      {
        // Message what 3 carries a RangingResult.
        Message localMessage = Message.obtain(null, 3);
        localMessage.obj = new RangingResult(localRangingRequest.region, localRangingRequest.sortedBeacons());
        localRangingRequest.messenger.send(localMessage);
      }
      catch (RemoteException localRemoteException1)
      {
        L.e("Error while delivering responses", localRemoteException1);
      }
    }
    Iterator localIterator2 = paramList1.iterator();
    while (localIterator2.hasNext())
    {
      MonitoringRequest localMonitoringRequest1 = (MonitoringRequest)localIterator2.next();
      // Entered regions are sent as INSIDE with the beacons currently held.
      Message localMessage1 = Message.obtain(null, 6);
      localMessage1.obj = new MonitoringResult(localMonitoringRequest1.region, RegionState.INSIDE, localMonitoringRequest1.sortedBeacons());
      try
      {
        localMonitoringRequest1.messenger.send(localMessage1);
      }
      catch (RemoteException localRemoteException2)
      {
        L.e("Error while delivering responses", localRemoteException2);
      }
    }
    Iterator localIterator3 = paramList2.iterator();
    while (localIterator3.hasNext())
    {
      MonitoringRequest localMonitoringRequest2 = (MonitoringRequest)localIterator3.next();
      // Exited regions are sent as OUTSIDE with an empty beacon list.
      Message localMessage2 = Message.obtain(null, 6);
      localMessage2.obj = new MonitoringResult(localMonitoringRequest2.region, RegionState.OUTSIDE, new ArrayList());
      try
      {
        localMonitoringRequest2.messenger.send(localMessage2);
      }
      catch (RemoteException localRemoteException3)
      {
        L.e("Error while delivering responses", localRemoteException3);
      }
    }
  }

  public final void run()
  {
    this.service.checkThread();
    // One timestamp is used for the whole cycle so entry, exit and expiry agree.
    long l = System.currentTimeMillis();
    // Scanning stops before foundBeacons is read, so the callback does not add to it mid-cycle.
    this.service.stopScanning();
    Iterator localIterator1 = this.service.rangingRequests.iterator();
    while (localIterator1.hasNext())
    {
      RangingRequest localRangingRequest = (RangingRequest)localIterator1.next();
      localRangingRequest.updateFrom(this.service.foundBeacons);
    }
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator2 = this.service.foundBeacons.entrySet().iterator();
    while (localIterator2.hasNext())
    {
      Iterator localIterator3 = findMonitorsFor((ZalvaNia)((Map.Entry)localIterator2.next()).getKey()).iterator();
      while (localIterator3.hasNext())
      {
        MonitoringRequest localMonitoringRequest = (MonitoringRequest)localIterator3.next();
        // A request matching several beacons is updated each time, but enter reports true only on
        // its first entry.
        localMonitoringRequest.updateFrom(this.service.foundBeacons);
        if (localMonitoringRequest.enter(l))
          localArrayList.add(localMonitoringRequest);
      }
    }
    // Timeouts are checked before stale beacons are expired.
    List localList1 = collectTimedOut(l);
    expireStale(l);
    // Cleared before delivery so the next scan starts with an empty set.
    this.service.foundBeacons.clear();
    deliverResults(localArrayList, localList1);
    // without a wait period the next scan starts right away
    if (this.service.currentWaitTimeMillis() == 0L)
    {
      this.service.startScanning();
      return;
    }
    this.service.scheduleAlarm(this.service.afterWaitIntent, this.service.currentWaitTimeMillis());
  }

  ScanCycleTask(ZalvaNiaService paramZalvaNiaService, byte paramByte)
  {
    this(paramZalvaNiaService);
  }
}
