/*
 * Scans for Bluetooth LE advertisements, turns each into a ZalvaNia beacon and reports new,
 * updated and expired beacons to a ZalvaNiaManagerListener. start creates a single-thread executor
 * and starts the scan. Each advertisement passes the RSSI checks in leScanCallback and is parsed
 * on that executor into beaconMap, keyed by MAC address and stamped with the time it was seen. The
 * Handler drives the rest through three messages: 1 is the update tick that expires and sorts
 * beacons, 255 restarts the scan, and 2 handles Bluetooth turning off. Every listener callback is
 * posted to that Handler.
 */
package com.zalvania.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalvania.sdk.callback.ZalvaNiaManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BeaconScanner 
 */
public class BeaconScanner {

	// Power modes
	public static final int POWER_MODE_LOW_POWER = 0;
	/**
	 * These values are matched by the switch in _startLeScan and _restartLeScan, where any other
	 * value falls back to balanced.
	 */
	public static final int POWER_MODE_BALANCED = 1;
	public static final int POWER_MODE_LOW_LATENCY = 2;
	
	/** The default beacon keep time */
	public static final long DEFAULT_EXPIRATION_MILLIS = 8000;
	/** The default update beacon interval */
	public static final long DEFAULT_UPDATE_MILLIS = 1000;

	/**
	 * setAutoRestartIntervalMillis raises any positive interval below this floor to 5000 ms.
	 */
	public static final long MIN_AUTO_RESTART_INTERVAL_MILLIS = 5000;

	
	private Context context;
	private boolean scanning = false;
	private ZalvaNiaManagerListener listener = null;
	/**
	 * Sets the delay of message 255, which restarts the scan; at 0, _startLeScan still posts one
	 * message 255 with no delay, and the handler then does not post it again.
	 */
	private long autoRestartMillis = 30000;
	/**
	 * Value is in dBm and is applied only while it is negative, so 0 or more turns the filter off;
	 * at -100, a reading of -101 is dropped and -100 is kept.
	 */
	private int lowRssiThreshold = -100;
	private int powerMode = POWER_MODE_BALANCED;
	/**
	 * A value of 0 selects Utils.beaconFromLeScan; any other value selects
	 * Utils.simpleBeaconFromLeScan.
	 */
	private int scanMode = 0;
	/**
	 * Age in ms after which processBeacon drops a beacon and reports it gone; 0 turns expiry off.
	 */
	private long expirationMillis = DEFAULT_EXPIRATION_MILLIS;
	private long updateMillis = DEFAULT_UPDATE_MILLIS;
	
	/**
	 * processBeacon rebuilds this list on the executor thread each tick; the listener only
	 * receives a copy of it.
	 */
	private ArrayList<ZalvaNia> beaconList = new ArrayList<ZalvaNia>();
	/**
	 * Holds the latest reading for each MAC address. Scan tasks write it and processBeacon prunes
	 * it; _stopLeScan clears it, so after a restart every beacon is reported as new again.
	 */
	private ConcurrentHashMap<String /*mac address*/, ZalvaNia> beaconMap = new ConcurrentHashMap<String, ZalvaNia>();
	
	/**
	 * When true, processBeacon orders each update by beaconComparator, strongest signal first.
	 */
	private boolean sortBeacons = true;
	public boolean isSortBeacons() {
		return sortBeacons;
	}
	public void setSortBeacons(boolean sortFlag) {
		this.sortBeacons = sortFlag;
	}
	
	public BeaconScanner(){
	}
	public BeaconScanner(Context context){
		this.context = context;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	
	public BluetoothAdapter getAdapter() {
	    // Returns null on devices without Bluetooth.
	    return BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Get scan mode
	 *  0 - full beacon parsing
	 *  1 - simple beacon parsing
	 * @return value
	 */
	public int getScanMode() {
        return scanMode;
    }
	/**
	 * Set scan mode
     *  0 - full beacon parsing
     *  1 - simple beacon parsing
	 * @param mode
	 */
    public void setScanMode(int mode) {
        scanMode = mode;
    }
	
	/**
	 * Set power mode (0 to 2), other values are ignored
	 */
	public void setPowerMode(int mode) {
		// An out-of-range value keeps the previous mode. The value is read only when scan settings
		// are built, so it takes effect on the next start or restart.
		if (mode>=0 && mode<=2) {
			powerMode = mode;
		}
	}
	/**
	 * Get power mode
	 * @return
	 */
	public int getPowerMode() {
		return powerMode;
	}
	
	/**
	 * Get time(milliseconds) for recognition disappears.
	 * Default to 8000ms(8s).
	 * @return time-length(milliseconds)
	 */
	public long getExpirationMillis() {
		return expirationMillis;
	}
	/**
	 * Settings time(milliseconds) for recognition disappears.
	 * @param expirationMillis time-length(milliseconds)
	 */
	public void setExpirationMillis(long expirationMillis) {
		// Negative values are clamped to 0, which turns expiry off in processBeacon.
		if (expirationMillis<0) {
			expirationMillis = 0;
		}
		this.expirationMillis = expirationMillis;
	}
	/**
	 * Get update time(milliseconds) interval
	 * @return update interval time(milliseconds)
	 */
	public long getUpdateMillis() {
		return updateMillis;
	}
	/**
	 * Settings update time(milliseconds) interval
	 * @param updateMillis
	 */
	public void setUpdateMillis(long updateMillis) {
		// Negative values are clamped to 0; at 0, each update tick posts the next one with no
		// delay.
		if (updateMillis<0) {
			updateMillis = 0;
		}
		this.updateMillis = updateMillis;
	}
	/**
	 * Get low signal threshold
	 * @return
	 */
	public int getLowRssiFilter() {
		return lowRssiThreshold;
	}
	/**
	 * Settings low signal threshold
	 * @param value
	 */
	public void setLowRssiFilter(int value) {
		// The value is not clamped; a threshold of 0 or more turns the filter off.
		lowRssiThreshold = value;
	}
	
	/**
	 * Set beacon scan CallBack listener
	 * @param listener
	 */
	public void setListener(ZalvaNiaManagerListener listener) {
		// Callbacks reach the listener through handler posts, so they run on the handler's looper
		// thread.
		this.listener = listener;
	}
	
	/**
	 * Start scan
	 */
	public void start() {
        // Remove old caches
		Utils.clearCacheBeaconExtra();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, start returns with scanning still false, so a later call can try
		// again.
		if (bluetoothAdapter==null) {
			return;
		}
		// A repeated start while scanning does nothing, which keeps a single scan and a single set
		// of handler messages.
		if (scanning) {
			return;
		}
		scanning = true;
		// The executor must exist before the scan starts, because leScanCallback drops results
		// while it is null.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		_startLeScan();
	}
    /**
     * Builds the settings and starts the scan, then posts the first update tick (1) and the first
     * restart (255). The Bluetooth-on branch of bluetoothStateReceiver also calls it.
     */
    private void _startLeScan() {
        BluetoothAdapter mBleAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBleAdapter==null) return;
        // On API 21 and up, BluetoothLeScanner is used; older APIs use the adapter's startLeScan.
        // Both paths end in leScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner mBleScanner = mBleAdapter.getBluetoothLeScanner();
            if (mBleScanner!=null) {
                // for All devices
                ScanFilter.Builder sfBuilder = new ScanFilter.Builder();
                // A single ScanFilter with no criteria matches every advertiser.
                List<ScanFilter> filters = new ArrayList<>(); filters.add(sfBuilder.build());
                // scan settings
                ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();

                // An unknown powerMode is reset to balanced here as well as being scanned with it.
                switch (powerMode) {
                    case POWER_MODE_LOW_POWER:
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                        break;
                    case POWER_MODE_BALANCED:
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                        break;
                    case POWER_MODE_LOW_LATENCY:
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        break;
                    default:
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                        powerMode = POWER_MODE_BALANCED;
                }

                // only for API 26 to 29
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                    // for Bluetooth 5
                    if (mBleAdapter.isLeCodedPhySupported()){
                        settingsBuilder.setPhy(android.bluetooth.BluetoothDevice.PHY_LE_CODED);
                    }
                }
                ScanSettings scanSettings = settingsBuilder.build();
                // The same cached callback instance must be passed to stopScan for the platform to
                // match and stop this scan.
                ScanCallback callback = (ScanCallback)getScanCallback_LOLLIPOP();
                mBleScanner.startScan(filters, scanSettings, callback);
            }

        } else {
            // deprecated APIs
            mBleAdapter.startLeScan(leScanCallback);
        }
        // The first update tick is posted after updateMillis; the handler posts the next one while
        // scanning stays true.
        handler.sendMessageDelayed(handler.obtainMessage(1), updateMillis);

        handler.sendMessageDelayed(handler.obtainMessage(255), autoRestartMillis);
    }

    /**
     * Handler messages are removed first, so no tick or restart runs against a stopped scan. The
     * scan is then stopped and beaconMap emptied.
     */
    private void _stopLeScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null token removes every pending message and posted Runnable, including listener
        // notifications not yet delivered.
        handler.removeCallbacksAndMessages(null);

        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner mBleScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (mBleScanner!=null) {
                    mBleScanner.stopScan((ScanCallback)getScanCallback_LOLLIPOP());
                }
            } else {
                // deprecated APIs
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        // Entries cleared here get no onGoneBeacon callback.
        beaconMap.clear(); // Clear mac address cache
    }

    /**
     * Stops the scan and starts it again with the current powerMode. beaconMap and the handler
     * messages are left alone, so beacons stay tracked across the restart.
     */
    private void _restartLeScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner mBleScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (mBleScanner != null) {
                    mBleScanner.stopScan((ScanCallback) getScanCallback_LOLLIPOP());

                    // for All devices
                    ScanFilter.Builder sfBuilder = new ScanFilter.Builder();
                    List<ScanFilter> filters = new ArrayList<>();
                    filters.add(sfBuilder.build());
                    // scan settings
                    ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();

                    switch (powerMode) {
                        case POWER_MODE_LOW_POWER:
                            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                            break;
                        case POWER_MODE_BALANCED:
                            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                            break;
                        case POWER_MODE_LOW_LATENCY:
                            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            break;
                        default:
                            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                            powerMode = POWER_MODE_BALANCED;
                    }

                    // only for API 26 to 29
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                        // for Bluetooth 5
                        if (bluetoothAdapter.isLeCodedPhySupported()){
                            settingsBuilder.setPhy(BluetoothDevice.PHY_LE_CODED);
                        }
                    }
                    ScanSettings scanSettings = settingsBuilder.build();
                    ScanCallback callback = (ScanCallback) getScanCallback_LOLLIPOP();
                    mBleScanner.startScan(filters, scanSettings, callback);
                }
            } else {
                // deprecated APIs
                bluetoothAdapter.stopLeScan(leScanCallback);
                // The pre-21 path restarts with the same leScanCallback instance.
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    }
	
	/**
	 * Stop scan
	 */
	public void stop() {
		// Cleared first, so the update tick stops posting itself and the Bluetooth-on branch of
		// the receiver no longer restarts the scan.
		scanning = false;
		// close executor
		if (executor!=null) {
			// shutdown lets queued parse tasks finish. Nulling the field makes leScanCallback drop
			// later results, and lets the next start create a fresh executor.
			executor.shutdown();
			executor = null;
		}

        _stopLeScan();
	}

    /**
     * Shared by both API paths. It filters on RSSI on the Bluetooth callback thread and hands
     * parsing to the executor.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback(){
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // A non-negative RSSI is rejected as a reading.
            if (rssi >= 0) {
                return;
            }
            if (lowRssiThreshold < 0  && rssi < lowRssiThreshold) {
                // ignore low signal
                return;
            }
            // A local copy is taken so that stop setting the field to null between the check and
            // execute cannot cause a NullPointerException.
            ExecutorService threadExecutor = executor;
            if (threadExecutor==null) {
                return;
            }
            threadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ZalvaNia beacon;
					// scanMode is read when each task runs, so a change applies from the next
					// parsed advertisement.
					if (scanMode==0) { // Full
						beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);
					} else { // simple beacon
						beacon = Utils.simpleBeaconFromLeScan(device, rssi, scanRecord);
					}
                    // Utils returns null for unrecognised records, and these are skipped.
                    if (beacon!=null) {
                        long now = System.currentTimeMillis();
                        // processBeacon compares this timestamp against expirationMillis.
                        beacon.setMillsTime(now);
                        // The check runs before the put on the single executor thread, so
                        // onNewBeacon fires once per MAC address until that entry expires or the
                        // map is cleared.
                        if(!beaconMap.containsKey(beacon.getMacAddress())) {
                            final ZalvaNia newBeacon = beacon;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener!=null) {
                                        listener.onNewBeacon(newBeacon);
                                    }
                                }
                            });
                        }
                        beaconMap.put(beacon.getMacAddress(), beacon);
                    }
                }
            });
        }
    };
    /**
     * Held as Object and created lazily only on API 21 and up, so the pre-21 path never creates a
     * ScanCallback.
     */
    private Object scanCallback = null;
    @SuppressLint("NewApi")
    private synchronized Object getScanCallback_LOLLIPOP() {
        if (scanCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results without a scan record are skipped; the rest go through
                    // leScanCallback, so both API paths apply the same filtering.
                    if (result.getScanRecord() != null) {
                        leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            };
        }
        return scanCallback;
    }

	/**
	 * Handler listener msg
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The no-argument Handler binds to the looper of the thread that builds BeaconScanner,
			// so this switch and all listener callbacks run on that thread.
			switch (msg.what) {
			case 1: /* Process beacon */
				processBeacon();
				// The tick posts the next one only while scanning; otherwise it cancels any queued
				// tick.
				if (scanning) {
					handler.sendMessageDelayed(handler.obtainMessage(1), updateMillis);
				} else {
					handler.removeMessages(1);
				}
				break;
			case 2: /* Bluetooth status change */
				if (listener!=null) {
					// Bluetooth is powered off
					listener.onError(new BRTThrowable("", 0));
				}
				// scanning and the executor are left as they are, so the Bluetooth-on branch of
				// bluetoothStateReceiver can call _startLeScan again.
				_stopLeScan();
				processBeacon();
                handler.removeCallbacksAndMessages(null);
				break; /* Bluetooth is powered off */
			case 255:
				// Restart Scan
                handler.removeMessages(255); _restartLeScan();
                // The restart is posted again only for a positive interval.
                if (autoRestartMillis>0) {
                    handler.sendMessageDelayed(handler.obtainMessage(255), autoRestartMillis);
                }
				break;
			}
		}
	};

    /**
     * Being single-threaded, it runs parse tasks and processBeacon in order, so beaconList and the
     * check-then-put on beaconMap are only touched from one thread; the field is null when not
     * scanning.
     */
    private ExecutorService executor = null;
    /**
	 * Drops expired beacons, sorts the rest and posts the update to the listener.
	 */
	protected void processBeacon() {
		// Relies on executor being non-null, that is, on a started scan.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Loop remove extra beacon
				beaconList.clear();
				
				Set<Map.Entry<String, ZalvaNia>> beacons = beaconMap.entrySet();
				Iterator<Map.Entry<String, ZalvaNia>> iterator = beacons.iterator();
				Long now = System.currentTimeMillis();
				while (iterator.hasNext()) {
					Map.Entry<String, ZalvaNia> entry = iterator.next();
					ZalvaNia beacon = entry.getValue();
					Long time = beacon.getMillsTime();
					// Timeout
					if (expirationMillis>0 && now-time>expirationMillis) {
						final ZalvaNia finalBeacon = beacon;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener!=null) {
									listener.onGoneBeacon(finalBeacon);
								}
							}
						});
						// Removing through the entry-set iterator also removes the entry from
						// beaconMap.
						iterator.remove();
					} else {
						beaconList.add(beacon);
					}
				}
				// sort beacons
				if (sortBeacons) {
					// Sorting is done on beaconList before it is copied, so the listener receives
					// the ordered list.
					Collections.sort(beaconList, beaconComparator);
				}
                // notification update: a copy, as the next tick clears and refills beaconList
				final ArrayList<ZalvaNia> update = new ArrayList<ZalvaNia>(beaconList);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener!=null) {
							listener.onUpdateBeacon(update);
						}
					}
				});
			}
		});
	}

    /**
     * get Auto Restart Interval Millis
     * @return MS
     */
    public long getAutoRestartIntervalMillis(){
        return autoRestartMillis;
    }

    /**
     * set Auto Restart Interval Millis
     * @param timeMillis MS
     */
    public void setAutoRestartIntervalMillis(long timeMillis){
        this.autoRestartMillis = timeMillis;
        // Clamping examples: 2000 becomes 5000, -1 becomes 0, and 0 stays 0, which stops automatic
        // restarts.
        if (autoRestartMillis > 0 && autoRestartMillis < MIN_AUTO_RESTART_INTERVAL_MILLIS) {
            autoRestartMillis = MIN_AUTO_RESTART_INTERVAL_MILLIS;
        } else if (autoRestartMillis < 0) {
            autoRestartMillis = 0;
        }
        if (scanning) {
            // While scanning, the pending restart is replaced, so the new interval counts from
            // now.
            handler.removeMessages(255);
            if (autoRestartMillis>0) {
                handler.sendMessageDelayed(handler.obtainMessage(255), autoRestartMillis);
            }
        }
    }

    /**
     * Bluetooth BroadcastReceiver
     */
	private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which matches neither branch.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (state == BluetoothAdapter.STATE_ON) { // Bluetooth is powered on
				// Posted, so _startLeScan runs on the handler thread like the rest of the scan
				// control.
				handler.post(new Runnable() {
					@Override
					public void run() {
                        if (scanning) {
                            _startLeScan();
                        }
					}
				});
			} else if (state==BluetoothAdapter.STATE_OFF) { // Bluetooth is powered off
				// Message 2 reports the error, stops the scan and flushes the handler.
				handler.sendMessage(handler.obtainMessage(2));
			}
		}
	};

    /**
     * Sorts beacons by descending RSSI
     */
    @SuppressWarnings("rawtypes")
    private Comparator<? super ZalvaNia> beaconComparator = new Comparator() {
        // An RSSI of 0 is treated as -255, so it sorts last. Double.compare(right, left) gives
        // descending order; for example, -60 comes before -80.
        public int compareBeacons(ZalvaNia lhs, ZalvaNia rhs) {
            //Get the rssi of BRTBeacons to compare
            int rssi_left = lhs.getRssi();
            int rssi_right = rhs.getRssi();
            // consider the 0 is wrong
            if (rssi_left==0) {
                rssi_left = -255;
            }
            if (rssi_right==0) {
                rssi_right = -255;
            }

            //Sort it, higher rssi means closer.
            return Double.compare(rssi_right, rssi_left);
        }

        @Override
        public int compare(Object o, Object o1) {
            // The raw Comparator forwards to compareBeacons; any element that is not a ZalvaNia
            // makes the cast throw ClassCastException.
            return compareBeacons((ZalvaNia)o,(ZalvaNia)o1);
        }
    };
}
