/*
 * Lists the stored VIN history so the user can pick a VIN to return to the caller, or swipe an
 * entry left to delete it. Before the history is read, legacy <VIN>.xml files in the app's files
 * directory have their VINs added to it and are deleted. The history is copied into vins, which
 * the adapter and both click listeners index by list position. An empty history gets a separate
 * layout, and then no list, adapter or listeners are set up.
 */
package com.sybedor.miravik.activities.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VinHistorySwipeableActivity extends ActivityWithMenu {

	/**
	 * Working copy of the history; a row's list position is its index here, so it must change in
	 * step with the stored history.
	 */
	private List vins;
	/**
	 * Stays null when the history is empty, as does menuListView.
	 */
	private VinAdapter adapter;
	private SwipeMenuListView menuListView;

	@Override
	public String getTitleText() {
		return "VIN History";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Delete legacy VIN files, putting them in VIN history
		deleteLegacyVinFiles();
		
		// Legacy files are migrated first so their VINs appear here; the copy into an ArrayList is
		// needed because Arrays.asList gives a fixed-size list whose remove throws
		// UnsupportedOperationException.
		vins = new ArrayList();
		vins.addAll(Arrays.asList(VehicleSettings.getInstance().getVinHistoryArray()));

		if (vins.isEmpty()) {
			setContentView(R.layout.vin_history_activity_empty);
		} else {
			setContentView(R.layout.vin_history_activity);
			
			menuListView = (SwipeMenuListView) findViewById(R.id.vinMenuListView);			

			adapter = new VinAdapter();
			menuListView.setAdapter(adapter);

	        // create a MenuCreator
	        SwipeMenuCreator creator = new SwipeMenuCreator() {

	            @Override
	            public void create(SwipeMenu menu) {
	                // create "delete" item
	                SwipeMenuItem deleteItem = new SwipeMenuItem(
	                        getApplicationContext());
	                // set item background
	                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.delete_red)));
	                // set item width
	                deleteItem.setWidth(dpToPx(100));
	                deleteItem.setTitle(R.string.delete);
	                deleteItem.setTitleSize(15);
	                deleteItem.setTitleColor(Color.WHITE);
	                // add to menu
	                menu.addMenuItem(deleteItem);
	            }
	        };
	        // set creator
	        menuListView.setMenuCreator(creator);
	        // The delete button is revealed by swiping a row to the left.
	        menuListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

			// Return the chosen VIN to the caller if user clicks on VIN item
			menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Intent returnIntent = new Intent();
					// The chosen VIN goes back under the extra key "VIN" with RESULT_OK.
					returnIntent.putExtra("VIN", (String) vins.get(position));
					setResult(Activity.RESULT_OK,returnIntent);
					finish();
				}
			});
	        
	        // Handle delete item clicks
	        menuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
	            	switch (index) {
	            		// Index 0 is the delete item, the only item the creator adds.
	            		case 0:
	            			// The stored history is updated with this VIN before it leaves vins,
	            			// because afterwards position would point at the next entry.
	            			VehicleSettings.getInstance().removeVinFromHistory((String) vins.get(position));
	            			vins.remove(position);
	            			adapter.notifyDataSetChanged();
	            			break;
	            	}
	                return false;
	            }
	        });
		}
	}
	
    /**
     * Scales by screen density and adds 0.5 so the int cast rounds to nearest; 100 dp at density
     * 2.625 gives 262.5 + 0.5 = 263.
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
	private class VinAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public VinAdapter() {
			inflater = LayoutInflater.from(getApplicationContext());
		}

		/**
		 * With model year 0 only the manufacturer from the WMI is shown; if the decode map is
		 * empty, model year and manufacturer are joined with a space; otherwise Model Year, Make
		 * and Model from the decode are joined.
		 */
		private String describeVin(String vin) {
			String desc = "";
			if (VinInfoManager.getInstance().getModelYearFromVin(vin) == 0){
				// nothing known from VIN, so just use the description from the VIN.
				desc = VinInfoManager.getInstance().manufacturerFromWmi(vin);
			} else {
				// Get a decode
				HashMap vdecode = VinDecoder.decode(vin);
				// If something wrong, then decode will be empty.
				if (vdecode.size() == 0) {
					desc = VinInfoManager.getInstance().getModelYearFromVin(vin) + " " + VinInfoManager.getInstance().manufacturerFromWmi(vin);
				} else {
					// Fields missing from the decode are left out rather than shown as "null".
					desc = VinDecoder.joinPresent((String) vdecode.get("Model Year"), (String) vdecode.get("Make"), (String) vdecode.get("Model"));
				}

			}
			return desc;
		}

		@Override
		public int getCount() {
			return vins.size();
		}

		@Override
		public Object getItem(int position) {
			return vins.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so after a delete each later row's id shifts down by one.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder vHolder;
			// New rows inflate vin_row and cache their two text views in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (view == null) {
				view = inflater.inflate(R.layout.vin_row, viewGroup, false);
				vHolder = new ViewHolder();
				vHolder.vinText = (TextView) view.findViewById(R.id.vinText);
				vHolder.descriptionText = (TextView) view.findViewById(R.id.descriptionText);
				view.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) view.getTag();
			}

			String vin = (String) getItem(position);
			LvmLogger.debugTrace("VIN: " + vin);

			vHolder.vinText.setText(vin);
			// The VIN is described again each time a row is bound; nothing is cached.
			vHolder.descriptionText.setText(describeVin(vin));

			return view;
		}

		private class ViewHolder {
			public TextView vinText;
			public TextView descriptionText;
		}
	}

	// Moves VINs from legacy per-VIN files into the VIN history, then deletes those files.
	private void deleteLegacyVinFiles() {
		File filesDir = getFilesDir();
		// Regular expression matching a legacy <VIN>.xml file name
		Pattern legacyVinFilePattern = Pattern.compile("([a-z|A-Z|0-9]{17}).xml");
		if (filesDir.exists()) {
			for (File file : filesDir.listFiles()) {
				// matches() requires the whole file name to fit the pattern, and group 1 holds the
				// 17-character VIN.
				Matcher matcher = legacyVinFilePattern.matcher(file.getName());
				if (matcher.matches()) {
					// The VIN is added to the history before its file is deleted.
					VehicleSettings.getInstance().addVinToHistory(matcher.group(1));
					// Only delete legacy dataset files that match the VIN file pattern
					file.delete();
				}
			}
		}
	}

}
