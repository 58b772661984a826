package com.tencent.spotmobwin.ad.cache;

import android.content.Context;

import com.tencent.spotmobwin.ad.SpotFileStore;
import com.tencent.spotmobwin.ad.model.SpotRecord;
import com.tencent.spotmobwin.core.model.SpotAdData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The ads whose images are stored, by spot id, in the order they came. Every change is written to
 * the app's private storage, so a new AdCache finds the ads of the last start.
 */
public class AdCache {
	private static final String CACHE_FILE = "spot_ad_cache";

	private final Context context;
	private LinkedHashMap<Integer, SpotAdData> spots = new LinkedHashMap<Integer, SpotAdData>();
	private ArrayList<SpotRecord> records = new ArrayList<SpotRecord>();
	private int nextPushId = 1;

	public AdCache(Context context) {
		this.context = context;
		load();
	}

	/**
	 * An ad already cached under the same id is replaced, and gets a new push id.
	 */
	public synchronized void add(SpotAdData spot) {
		removeRecord(spot.getSpotId());
		spots.put(spot.getSpotId(), spot);
		records.add(new SpotRecord(spot.getSpotId(), nextPushId++));
		save();
	}

	public synchronized SpotAdData getSpot(int spotId) {
		return spots.get(spotId);
	}

	public synchronized ArrayList<SpotRecord> getRecords() {
		return new ArrayList<SpotRecord>(records);
	}

	public synchronized void removeSpot(int spotId) {
		if (spots.remove(spotId) != null) {
			removeRecord(spotId);
			save();
		}
	}

	private void removeRecord(int spotId) {
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i).getSpotId() == spotId) {
				records.remove(i);
			}
		}
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(spots);
			out.writeObject(records);
			out.writeInt(nextPushId);
			out.close();
			SpotFileStore.writeFile(CACHE_FILE, bytes.toByteArray(), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing or unreadable file leaves the cache empty.
	 */
	private void load() {
		byte[] data = SpotFileStore.readFile(CACHE_FILE, context);
		if (data == null) {
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			spots = (LinkedHashMap<Integer, SpotAdData>) in.readObject();
			records = (ArrayList<SpotRecord>) in.readObject();
			nextPushId = in.readInt();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			spots = new LinkedHashMap<Integer, SpotAdData>();
			records = new ArrayList<SpotRecord>();
		}
	}
}
