/*
 * A list adapter that renders GenericItem rows itself and passes any other item to
 * DiagnosticAdapter's getView. For a GenericItem it inflates the item's layout and walks slots 0
 * to getType()-1. For each slot it finds the child view by id and fills it according to its
 * DataType: an image resource, text or checkbox state. It then attaches that slot's click listener
 * and extra tag.
 */
package com.sybedor.miravik.items.generic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.report.items.ChartCallbacks;
import app.report.items.DiagnosticAdapter;

import java.util.ArrayList;

public class GenericItemAdapter extends DiagnosticAdapter{

	public GenericItemAdapter(Context context, ArrayList resultsList) {
		super(context, resultsList);
	}

	/**
	 * Replaces the backing list's contents in place, then notifies the list so the rows are
	 * redrawn.
	 */
	public void updateItems(ArrayList newItems){
		items.clear();
		items.addAll(newItems);
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup parent) 	{
		View view = convertView;

		ChartCallbacks item = (ChartCallbacks) items.get(i);

		// Check if we have one of our native items, if not, just call super's getView
		if(!(item instanceof GenericItem))
			return super.getView(i, convertView, parent);
		
		GenericItem gi = (GenericItem)item;
		if(item != null){
			// A new view is inflated on every call; convertView is not reused for generic rows.
			view = inflater.inflate(gi.getLayoutId(), null);

			// remove any OnClickListener that the duplicated view might have.
			view.setOnClickListener(null);
			
			if(gi.getLongClickListener() != null){
				view.setOnLongClickListener(gi.getLongClickListener());
				view.setLongClickable(true);
				if(gi.getTag() != null)
					view.setTag(gi.getTag());
			}else{
				// remove any OnLongClickListener that the duplicated view might have.
				view.setOnLongClickListener(null);
				view.setLongClickable(false);
			}
			
			for(int x=0; x<gi.getType(); x++){
				GenericItem.DataType type = gi.getDataType(x);
				View viewToSet = view.findViewById(gi.getViewId(x));
				// Slots with null data, including those rejected by GenericItem's type checks,
				// keep the view as inflated but still get their listener and tag below.
				if(gi.getData(x) != null){
					switch(type){
					case IMAGE_ID:
						ImageView iv = (ImageView)viewToSet;
						
						// resource id of -1 is used for no image, don't set, leave as default.
						if((Integer)gi.getData(x) != -1)
							iv.setImageResource((Integer)gi.getData(x));
						
						break;
					case STRING:						
						((TextView)viewToSet).setText((String)gi.getData(x));
						break;
					case CHECK_BOX:
						CheckBox cb = (CheckBox)viewToSet;
						
						// Figure out how the checkbox should be displayed.
						GenericItem.CBStatus status = (GenericItem.CBStatus) gi.getData(x);
						
						switch(status){
						// DISABLED only turns the box off; its checked state stays as the layout
						// set it.
						case DISABLED:
							cb.setEnabled(false);
							break;
						case DISABLED_CHCKED:
							cb.setEnabled(false);
							cb.setChecked(true);
							break;
						case DISABLED_UNCHECKED:
							cb.setEnabled(false);
							cb.setChecked(false);
							break;
						case ENABLED_CHECKED:
							cb.setEnabled(true);
							cb.setChecked(true);
							break;
						case ENABLED_UNCHCKED:
							cb.setEnabled(true);
							cb.setChecked(false);
							break;
						}
						
						break;
					}
				}
				// The listener and tag are applied even when the slot's data was null.
				if(gi.getClickListener(x) != null){
					viewToSet.setOnClickListener(gi.getClickListener(x));
				}
				if(gi.getExtra(x) != null){
					viewToSet.setTag(gi.getExtra(x));
				}
			}

		}
		return view;
	}
	
}
