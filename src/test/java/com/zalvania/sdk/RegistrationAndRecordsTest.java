/*
 * Tests app registration and the sighting records kept while ranging, against a local test server
 * and the BeaconDatabaseHelper database DB_ZALVANIA. Setup binds the scanning service and starts
 * ranging every beacon, because sightings are stored only from that point on. saveBeacons writes
 * each beacon's distances into its row as runs such as "1.00*4,". Rows that began long enough ago,
 * as the two hours of storeOldRecord do, are posted to the server and deleted once it accepts
 * them.
 */
package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.service.ZalvaNiaService;
import com.zalvania.sdk.storage.BeaconDatabaseHelper;
import com.zalvania.sdk.storage.BeaconRecord;
import com.zalvania.sdk.stubs.ServerStandIn;
import com.zalvania.sdk.stubs.StandInBeacon;
import com.zalvania.sdk.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationAndRecordsTest {
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	private final Application app = RuntimeEnvironment.getApplication();
	private final StandInBeacon first = new StandInBeacon("00:11:22:33:44:01", "first", UtilsTest.UUID, 1, 1, -59, -62);
	private final StandInBeacon second = new StandInBeacon("00:11:22:33:44:02", "second", UtilsTest.UUID, 1, 2, -59, -75);
	private ServerStandIn server;
	private ZalvaNiaService service;
	private ZalvaNiaManager manager;
	private BeaconDatabaseHelper database;

	@Before
	public void setUp() throws Exception {
		server = new ServerStandIn().start();
		ScanHost.enabledAdapter();
		service = ScanHost.bindScanningService();
		manager = new ZalvaNiaManager(app);
		database = new BeaconDatabaseHelper(app, "DB_ZALVANIA");
		// Sightings are stored from the start of ranging on.
		manager.connect(() -> {
		});
		// Drains the main looper so the connection requested above is in place before startRanging
		// is called.
		ShadowLooper.idleMainLooper();
		manager.setRangingListener(result -> {
		});
		manager.startRanging(new BRTRegion("all", null, null, null, null));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void finishSaving() throws InterruptedException {
		// Shutting the executor down and waiting lets every queued save finish before the database
		// is read; the test fails if this takes more than 20 seconds.
		manager.executor.shutdown();
		assertTrue(manager.executor.awaitTermination(20, TimeUnit.SECONDS));
	}

	private ZalvaNia parse(StandInBeacon beacon) {
		// Parses the test beacon's advertisement as if it had been received at RSSI -62.
		return Utils.beaconFromLeScan(beacon.device(ScanHost.enabledAdapter()), -62, beacon.scanRecord());
	}

	@Test
	public void registerAppKeepsTheKeyAndShowsTheServersRefusal() throws Exception {
		ZalvaNiaManager.registerApp(app, KEY);
		assertEquals(KEY, ZalvaNiaManager.getAppKey(app));
		long end = System.currentTimeMillis() + 20000;
		// Registration answers asynchronously, so this polls every 50 ms for up to 20 seconds and
		// runs main-looper tasks so that the toast can be shown.
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(ServerStandIn.CHECK_KEY_TITLE, ShadowToast.getTextOfLatestToast());
		assertEquals("LooplandHome ProvinceLocalhost CityPort District", app.getSharedPreferences(
				ZalvaNiaManager.NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE).getString(ZalvaNiaManager.KEY_ADDRESS, null));
	}

	@Test
	public void rangedBeaconsAreStoredWithTheirDistanceRuns() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Three cycles with the same two beacons at unchanged RSSI give each beacon a single
			// distance run of length 3, for example "1.23*3,".
			ScanHost.scan(service, 1000, first, second);
		}
		finishSaving();
		List<BeaconRecord> records = database.listAll();
		assertEquals(2, records.size());
		for (BeaconRecord record : records) {
			assertTrue(record.getDistances(), record.getDistances().matches("\\d+\\.\\d\\d\\*3,"));
			assertEquals("0", record.getHardwareType());
		}
		// Every record is new, so none is due for upload yet.
		assertTrue(server.sightings.isEmpty());
	}

	@Test
	public void distancesRunUntilTheyChange() throws Exception {
		ZalvaNia a = parse(first);
		ZalvaNia b = Utils.beaconFromLeScan(first.device(ScanHost.enabledAdapter()), -90, first.scanRecord());
		String da = String.format(Locale.US, "%.2f", Utils.computeAccuracy(a));
		// The -90 reading gives a different distance from the -62 one, so a and b never merge into
		// one run.
		String db = String.format(Locale.US, "%.2f", Utils.computeAccuracy(b));
		manager.saveBeacons(List.of(a, a, b, a));
		manager.saveBeacons(List.of(a));
		// The list [a, a, b, a] gives the runs da*2, db, da; the second call extends that last
		// run, so it becomes da*2 again.
		assertEquals(da + "*2," + db + "," + da + "*2,", database.queryDistances(a.getMacAddress()));
	}

	/** A record that began two hours ago, so the next sighting is due for upload. */
	private void storeOldRecord(ZalvaNia beacon) {
		ContentValues values = new ContentValues();
		values.put("macaddr", beacon.getMacAddress());
		values.put("distances", "1.00*4,");
		// Starts the record two hours back, in the same format as TimeUtils, so the stored times
		// compare correctly as text.
		values.put("stime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000)));
		values.put("etime", TimeUtils.currentTime());
		database.insert(values);
	}

	@Test
	public void anHourOfRecordsIsUploadedAndDeletedWhenAccepted() throws Exception {
		ZalvaNia a = parse(first);
		storeOldRecord(a);
		// Ranging began at least a second before the upload.
		Thread.sleep(1100);
		// Times are kept to the second; taken before saveBeacons, this value is a lower bound for
		// the start of any row that call creates.
		String uploadTime = TimeUtils.currentTime();
		manager.saveBeacons(List.of(a, parse(second)));
		assertEquals(1, server.sightings.size());
		// The server receives the MAC without colons; only the first beacon's old record is due,
		// and it carries its stored distances.
		assertEquals("001122334401", server.sightings.get(0).getString("macAddr"));
		assertEquals("1.00*4", server.sightings.get(0).getString("distances").substring(0, 6));
		// Uploaded rows are gone; the second beacon's row came after the upload.
		assertEquals(1, database.listAll().size());
		assertEquals(second.device(ScanHost.enabledAdapter()).getAddress(), database.listAll().get(0).getMacAddr());
		// and counts its time from the upload, not from the start of ranging.
		assertTrue(database.listAll().get(0).getStartTime().compareTo(uploadTime) >= 0);
		// A later hour is uploaded too.
		storeOldRecord(a);
		manager.saveBeacons(List.of(a));
		// The count rises from 1 to 3, so this upload carries two sightings and leaves the table
		// empty.
		assertEquals(3, server.sightings.size());
		assertTrue(database.listAll().isEmpty());
	}

	@Test
	public void recordsStayWhenTheServerCannotBeReachedAndGoLater() throws Exception {
		ZalvaNia a = parse(first);
		storeOldRecord(a);
		server.stop();
		// A post that reaches no server gives no response.
		assertNull(new BRTHttpRequest(app).requestPost("http://sdk.example:8183/rest/analyse/batchInsert", null));
		manager.saveBeacons(List.of(a));
		// With no server reachable, the due row stays.
		assertEquals(1, database.listAll().size());
		// A new server replaces the stopped one, and tearDown stops this new one.
		server = new ServerStandIn().start();
		manager.saveBeacons(List.of(a));
		assertTrue(database.listAll().isEmpty());
		assertEquals(1, server.sightings.size());
		assertTrue(server.sightings.get(0).getString("distances").startsWith("1.00*4,"));
	}
}
