/*
 * Decodes each BLE advertisement a scan reports. When the second AD structure is 26 bytes long, it
 * is read as an iBeacon block giving a dashed hex UUID, major, minor and power. If its data type
 * byte matches BLE_TYPE_IBEACON, the spot database is queried with those three values, and any
 * message found goes to DebugLog with the stored context.
 */
package net.renmenex.OneSpeak;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import net.renmenex.OneSpeak.Database.SpotDatabaseHelper;
import net.renmenex.OneSpeak.Database.SpotQueries;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class OneSpeakLeScanCallback implements BluetoothAdapter.LeScanCallback {
	
	static public final int BLE_TYPE_IBEACON = 2;

	private Context context = null;
	private OneSpeakBaseService service = null;
	
	public OneSpeakLeScanCallback(Context context, OneSpeakBaseService service) {
		this.context = context;
	}

	/**
	 * Left-pads the hex text of value with zeros and keeps the last digit characters, so 0x5 with
	 * digit 2 gives "005" and then "05"; digit must not exceed 20.
	 */
	private static String toHexByte(int value, int digit) {
		String zero = "00000000000000000000";
		String ret = (zero.substring(0, digit) + Integer.toHexString(value).toUpperCase(Locale.ENGLISH));
		ret = ret.substring(ret.length() - digit);
		return ret;
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		DebugLog.log("onLeScan");
		// Walk the AD structures: [length][type + data ...]
		for (int i = 0, idx = 0 ; idx < scanRecord.length ; i++) {
			// The length byte is signed, so a value of 0x80 or more reads as negative and ends the
			// walk, just as a zero padding byte does.
			int length = scanRecord[idx++];
			if ((length <= 0) || (scanRecord.length < (idx + length))) {
				break;
			}
			// 26 bytes is type 1 + company 2 + data type 1 + data length 1 + UUID 16 + major 2 +
			// minor 2 + power 1, so when the data type does not match, idx already sits at the
			// next structure.
			if ((i == 1) && (length == 26)) {

				int ADType = scanRecord[idx++];
				int companyId = scanRecord[idx++] << 8;
				companyId += scanRecord[idx++];
				int dataType = scanRecord[idx++];
				int dataLength = scanRecord[idx++];
				
				StringBuilder builder = new StringBuilder();
				for (int j = 0 ; j < 4 ; j++, idx++) {
					builder.append(toHexByte(scanRecord[idx] & 0xFF, 2));
				}
				// Each dash goes at the builder's current end, which gives the 8-4-4-4-12
				// grouping.
				builder.insert(8, "-");
				for (int j = 0 ; j < 2 ; j++, idx++) {
					builder.append(toHexByte(scanRecord[idx] & 0xFF, 2));
				}
				builder.insert(13, "-");
				for (int j = 0 ; j < 2 ; j++, idx++) {
					builder.append(toHexByte(scanRecord[idx] & 0xFF, 2));
				}
				builder.insert(18, "-");
				for (int j = 0 ; j < 2 ; j++, idx++) {
					builder.append(toHexByte(scanRecord[idx] & 0xFF, 2));
				}
				builder.insert(23, "-");
				for (int j = 0 ; j < 6 ; j++, idx++) {
					builder.append(toHexByte(scanRecord[idx] & 0xFF, 2));
				}
				String uuid = builder.toString();
				// Major and minor are two unsigned bytes, high byte first.
				int  major = (scanRecord[idx++] & 0xFF) << 8;
					 major += scanRecord[idx++] & 0xFF;
				int  minor = (scanRecord[idx++] & 0xFF) << 8;
					 minor += scanRecord[idx++] & 0xFF;
				int  ePower = scanRecord[idx++];
				
				DebugLog.log("  ADType    :" + ADType);
				DebugLog.log("  companyId :" + companyId);
				DebugLog.log("  dataType  :" + dataType);
				DebugLog.log("  dataLength:" + dataLength);
				DebugLog.log("  UUID      :" + uuid);
				DebugLog.log("  major     :" + major);
				DebugLog.log("  minor     :" + minor);
				DebugLog.log("  ePower    :" + ePower);
				
				if (dataType == BLE_TYPE_IBEACON) {
					DebugLog.log("  <found iBeacon>");
					SQLiteDatabase db = (new SpotDatabaseHelper(context)).getWritableDatabase();
					if (db != null) {
						String message = SpotQueries.getSpotMessage(db, uuid, major, minor);
						db.close();
						if (message != null) {
							DebugLog.log("  sendSpotMessage:" + message);
							DebugLog.log(context, message);
						}
					}
					// Stops after the first iBeacon, so the rest of the record is not scanned.
					return;
				}
			} else {
				idx += length;
			}

		}
	}
}
