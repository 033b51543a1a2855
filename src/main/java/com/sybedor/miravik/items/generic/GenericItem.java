/*
 * Describes one list row as numbered slots. Each slot holds a data value with its DataType, the id
 * of the child view to fill, an optional click listener and an optional extra value, and the row
 * also holds the layout id to inflate. The constructor checks the arrays and copies them into
 * parallel lists indexed by slot. GenericItemAdapter reads these lists back by index, using
 * getType, which returns the slot count, as its loop bound. The index getters return null, or 0
 * for view ids, past the end of their list.
 */
package com.sybedor.miravik.items.generic;

import android.util.Pair;
import android.view.View;

import com.sybedor.miravik.utils.LvmLogger;

import app.report.items.ChartCallbacks;

import java.util.ArrayList;

public class GenericItem implements ChartCallbacks {
    private View.OnLongClickListener longClickListener = null;
    private String tag = null;
    private int layoutId;

    public enum DataType {STRING, IMAGE_ID, CHECK_BOX}

    public enum CBStatus {DISABLED, DISABLED_CHCKED, DISABLED_UNCHECKED, ENABLED_CHECKED, ENABLED_UNCHCKED}

    ArrayList pairs;
    ArrayList values;
    ArrayList viewIds;
    ArrayList clickListeners;
    private int count;

    /**
     * If data and types differ in length, the constructor returns before any list is created, so
     * the lists stay null and count stays 0; the adapter's slot loop then runs no times.
     */
    public GenericItem(Object[] data, DataType[] types, int viewId[], View.OnClickListener[] onClickListener, Object[] values, int layoutId) {
        if (data.length != types.length) {
            LvmLogger.logError("ERROR, data.length != types.length, must specify each type!");
            // We have a big problem with invalid parameters!
            // ALl types must be known!
            return;
        }
        this.layoutId = layoutId;
        count = data.length;
        this.pairs = new ArrayList();
        this.clickListeners = new ArrayList();
        this.values = new ArrayList();
        this.viewIds = new ArrayList();

        // Listeners are kept only when the array length equals count, so they stay aligned with
        // the slots. For example, three data slots with two listeners keep none, and
        // getClickListener then returns null for every slot.
        if (onClickListener != null && onClickListener.length == count) {
            for (View.OnClickListener l : onClickListener) {
                this.clickListeners.add(l);
            }
        }


        // The values follow the same all-or-nothing rule; each kept value becomes the tag of its
        // slot's view in the adapter.
        if (values != null && values.length == count) {
            for (Object o : values) {
                this.values.add(o);
            }
        }

        // If the lengths differ, no view ids are kept, and getViewId returns 0 for every slot.
        if (viewId.length == count) {
            for (int vid : viewId) {
                this.viewIds.add(vid);
            }
        }

        // STRING entries are kept only if they are Strings, and IMAGE_ID entries only if they are
        // Integers; a rejected entry keeps its index as an empty pair whose data and type are null.
        // CHECK_BOX accepts any object, but the adapter casts it to CBStatus.
        for (int x = 0; x < data.length; x++) {
            switch (types[x]) {
                case STRING:
                    if (data[x] instanceof String)
                        this.pairs.add(new Pair(data[x], types[x]));
                    else
                        this.pairs.add(new Pair(null, null));
                    break;
                case CHECK_BOX:
                    this.pairs.add(new Pair(data[x], types[x]));
                    break;
                case IMAGE_ID:
                    // Make sure the resource id is an integer!
                    if (data[x] instanceof Integer)
                        this.pairs.add(new Pair(data[x], types[x]));
                    else
                        this.pairs.add(new Pair(null, null));
                    break;

            }
        }
    }


    @Override
    public boolean isHeader() {
        return false;
    }

    /**
     * Returns the slot count, not a view type; the adapter uses it as the number of slots to fill.
     */
    @Override
    public int getType() {
        return count;
    }

    @Override
    public boolean isChart() {
        return false;
    }

    @Override
    public boolean isOwnFix() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isDivider() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isFooter() {
        return false;
    }

    @Override
    public boolean isReport() {
        return false;
    }

    @Override
    public boolean isCodeItem() {
        return false;
    }

    /**
     * Only the upper bound is checked, so a negative index throws from ArrayList. A slot whose
     * data failed the type check returns null here.
     */
    public Object getData(int index) {
        if (index < this.pairs.size())
            return ((Pair) this.pairs.get(index)).first;
        else
            return null;
    }

    /**
     * Unboxes the stored Integer, and returns 0 when the index is past the kept view ids.
     */
    public int getViewId(int index) {
        if (index < this.viewIds.size())
            return (Integer) this.viewIds.get(index);
        else
            return 0;
    }

    public int getLayoutId(){
        return this.layoutId;
    }

    public View.OnClickListener getClickListener(int index) {
        if (index < this.clickListeners.size())
            return (View.OnClickListener) this.clickListeners.get(index);
        else
            return null;
    }

    public Object getExtra(int index) {
        if (index < this.values.size())
            return this.values.get(index);
        else
            return null;
    }

    /**
     * Returns null for a rejected slot too, because its pair holds a null type.
     */
    public DataType getDataType(int index) {
        if (index < this.pairs.size())
            return (DataType) ((Pair) this.pairs.get(index)).second;
        else
            return null;
    }

    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public String getTag() {
        return tag;
    }
}
