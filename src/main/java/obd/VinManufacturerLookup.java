/*
 * Maps a 17-character VIN to a Manufacturer by scanning the brand tags of an XML asset whose
 * stream comes from AssetDecryptor. lookupManufacturer resets the shared manufacturer and found
 * fields and builds a 10-character key from the VIN, then parseBrandTags reads through the parser
 * field and stores its result in those same fields, which isFound reports afterwards.
 */
package obd;

import android.content.Context;

import com.sybedor.core.vehicle.AssetDecryptor;
import com.sybedor.core.vehicle.Manufacturer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VinManufacturerLookup {
	private Manufacturer manufacturer = Manufacturer.UNKNOWN; 
	XmlPullParser parser;
	private String vinPrefix;
	private boolean found;
	private Context context;

	public VinManufacturerLookup(Context context) {
		super();
		this.vinPrefix = "";
		this.found = false;
		this.context = context;
	}

	/**
	 * A brand matches when its comma-separated squishvins list contains the key exactly; its
	 * parent attribute picks the Manufacturer, and a parent outside the listed names gives OTHER.
	 */
	private boolean parseBrandTags() throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		// found is set only after the loop, so a match does not stop the scan and a later matching
		// brand overwrites it.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("brand")){
					String buffer = parser.getAttributeValue(null, "squishvins");
					List<String> vinList = Arrays.asList(buffer.split(","));
					if (vinList.contains(vinPrefix)) {
						String parent = parser.getAttributeValue(null, "parent" );
						if (parent.equals("Chrysler")) {
							manufacturer = Manufacturer.CHRYSLER;
						} else if (parent.equals("Daimler")) {
							manufacturer = Manufacturer.MERCEDES;
						} else if (parent.equals("GM")) {
							manufacturer = Manufacturer.GM;
						} else if (parent.equals("Mazda")) {
							manufacturer = Manufacturer.MAZDA;
						} else if (parent.equals("Mitsubishi")) {
							manufacturer = Manufacturer.MITSUBISHI;
						} else if (parent.equals("Renault")) {
							manufacturer = Manufacturer.NISSAN;
						} else if (parent.equals("Subaru")) {
							manufacturer = Manufacturer.SUBARU;
						} else if (parent.equals("Toyota")) {
							manufacturer = Manufacturer.TOYOTA;
						} else if (parent.equals("BMW")) {
							manufacturer = Manufacturer.BMW;
						} else if (parent.equals("VAG")) {
							manufacturer = Manufacturer.VOLKSWAGEN;
						} else {
							manufacturer = Manufacturer.OTHER;
						}
					}

				}
			}
			eventType = parser.next();
		}
		if (manufacturer != Manufacturer.UNKNOWN) found = true;
		return found;	
	}

	public Manufacturer lookupManufacturer(String vin) {
		// Cleared first so a result from an earlier call cannot carry over into this one.
		found = false;
		manufacturer = Manufacturer.UNKNOWN;
		if (vin.length() == 17) {
			// Index 8 is skipped: "ABCDEFGH9JKLMNOPQ" gives the key "ABCDEFGHJK".
			vinPrefix = vin.substring(0, 8) + vin.substring(9, 11);
			try {
				// The asset is opened from the application's assets on every lookup, so each call
				// rescans the whole file.
				InputStream is = AssetDecryptor.decryptStream(context.getAssets().open("Rebranded-VINs.xml"));
				if (is != null) {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					parser = factory.newPullParser();
					parser.setInput(is, null);
				}
				if (parser != null) {
					parseBrandTags();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns UNKNOWN unless this VIN matched. Wrong-length VINs and parse errors give
			// UNKNOWN too.
			return manufacturer;
		} else {
			return manufacturer;
		}
	}

	/**
	 * Reflects only the latest lookupManufacturer call; false before any call and after a
	 * wrong-length VIN.
	 */
	public boolean isFound() {
		return found;
	}
}
