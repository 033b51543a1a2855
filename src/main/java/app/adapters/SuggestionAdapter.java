/*
 * Backs an AutoCompleteTextView's suggestion dropdown with a list of strings, filtering, ranking
 * and bolding them as the user types. The inner SuggestionFilter does the work. performFiltering
 * runs on a worker thread, keeps the titles from originalItems that contain every typed word and
 * stores the query in currentQuery. publishResults then regroups those titles by word-prefix match
 * through sortByPrefix, swaps them into displayedItems and resizes the dropdown. getCount, getItem
 * and getView all read displayedItems, and getView bolds the words of currentQuery in each row.
 * When nothing matches, one localized no-result string fills the list and isEnabled makes that row
 * unselectable.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.CustomTypefaceSpan;
import com.sybedor.miravik.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {


    private SuggestionFilter filter;
    LayoutInflater inflater;
    /**
     * The list the dropdown shows; it starts as the caller's own list and is replaced on every
     * publishResults.
     */
    private ArrayList displayedItems;
    /**
     * Unfiltered copy taken at construction; every search starts from it, so earlier filters never
     * narrow later ones.
     */
    private ArrayList originalItems;
    /**
     * Dropdown height in pixels once the list has more than 9 rows.
     */
    private int expandedDropDownHeight = 800;
    private int compactDropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private AutoCompleteTextView dropDownView;
    /**
     * Last non-null constraint, written by performFiltering and read by getView for highlighting;
     * a null constraint leaves the previous query in place.
     */
    String currentQuery = "";

    /**
     * objects must be an ArrayList, because it is cast to one. getCount and getItem are
     * overridden, so rows come from displayedItems rather than from ArrayAdapter's own storage.
     */
    public SuggestionAdapter(AutoCompleteTextView parentSearchView, Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        this.displayedItems = (ArrayList) objects;
        this.originalItems = new ArrayList(this.displayedItems);
        this.inflater = LayoutInflater.from(context);
        dropDownView = parentSearchView;
    }

    /**
     * Splits the query on single spaces and bolds each word separately. For example, "new yo" on
     * "New York" bolds "New" and "Yo".
     */
    public static CharSequence highlightMatches(String query, String text) {
        Spannable spannable = new SpannableString(text);
        String[] splits = query.split(" ");
        for(String split : splits) {
            spannable = highlightSpan(spannable, split);
        }
        return spannable;
    }

    /**
     * Bolds every case-insensitive occurrence of query in text. A search resumes after the end of
     * each match, so matches never overlap: "aa" in "aaa" bolds only 0..2. Empty words, such as
     * those produced by doubled spaces, are skipped.
     */
    private static Spannable highlightSpan(Spannable text, String query) {
        if(query.length() > 0) {
            // Accents are stripped from the text only, so "Café" matches the query "cafe":
            // tempText becomes "cafe" and 0..4 is bolded. An accented query word is not stripped.
            String tempText = Normalizer.normalize(text.toString(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            int indexOf;
            tempText = tempText.toLowerCase(Locale.ENGLISH);
            indexOf = tempText.indexOf(query.toLowerCase(Locale.ENGLISH));
            while (indexOf >= 0) {
                // The indices come from tempText but are applied to text, so they are clamped to
                // tempText's length.
                final int starting = Math.min(indexOf, tempText.length());
                final int ending = Math.min(indexOf + query.length(), tempText.length());
                final Typeface FONT_NORMAL = Typeface.DEFAULT_BOLD;
                CustomTypefaceSpan spanFont = new CustomTypefaceSpan("SFUIText-Bold.otf", FONT_NORMAL);
                text.setSpan(spanFont, starting, ending, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                indexOf = tempText.indexOf(query.toLowerCase(Locale.ENGLISH), indexOf + query.length());
            }
        }
        return text;
    }

    /**
     * Sets a 7-pixel vertical offset. With 10 or more rows the height is fixed at 800 pixels; with
     * 9 or fewer it wraps its content.
     */
    private void applyDropDownHeight() {
        dropDownView.setDropDownVerticalOffset(7);
        if(displayedItems.size() > 9) {
            dropDownView.setDropDownHeight(expandedDropDownHeight);
        }
        else {
            dropDownView.setDropDownHeight(compactDropDownHeight);
        }
    }

    /**
     * Rebuilds the order in three groups, each sorted alphabetically and concatenated, so the
     * weight order from performFiltering is replaced. For the query "new y", "New York" lands in
     * the first group (both words match as prefixes), "New Delhi" in the second (first word only)
     * and "Old New" in the third. A one-word query uses only the first and third groups. A query
     * of three or more words puts everything in the third. A null query yields only the no-result
     * string.
     */
    private ArrayList sortByPrefix(CharSequence query, ArrayList searchResult) {
        ArrayList sortedResult = new ArrayList();
        ArrayList firstWordMatches = new ArrayList();
        ArrayList otherMatches = new ArrayList();

        if (query != null) {
            for (Object itemObj : searchResult) {
                String item = (String) itemObj;
                String[] itemWords = item.split(" ");
                String[] enteredWords = ((String) query).toLowerCase().split(" ");
                switch (enteredWords.length) {
                    case 1:
                        if (itemWords[0].toLowerCase().startsWith(enteredWords[0])) {
                            sortedResult.add(item);
                        } else {
                            otherMatches.add(item);
                        }
                        break;
                    case 2:
                        if (itemWords[0].toLowerCase().startsWith(enteredWords[0]) && itemWords.length > 1 && itemWords[1].toLowerCase().startsWith(enteredWords[1])) {
                            sortedResult.add(item);
                        } else {
                            if (itemWords[0].toLowerCase().startsWith(enteredWords[0])) {
                                firstWordMatches.add(item);
                            } else {
                                otherMatches.add(item);
                            }
                        }
                        break;
                    default:
                        otherMatches.add(item);
                        break;
                }
            }
        }
        Collections.sort(sortedResult);
        Collections.sort(firstWordMatches);
        Collections.sort(otherMatches);
        firstWordMatches.addAll(otherMatches);
        sortedResult.addAll(firstWordMatches);

        // An empty result becomes a one-element list holding the no-result string, so the dropdown
        // still shows a row.
        if(sortedResult.size() == 0) {
            sortedResult.add(getContext().getString(R.string.searchviewNoResult));
        }

        return sortedResult;
    }

    /**
     * Returning false makes the list consult isEnabled per row, which is how the no-result row is
     * disabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public String getItem(int position) {
        if(this.displayedItems != null) {
            return (String)this.displayedItems.get(position);
        }
        else {
            return (String)this.displayedItems.get(0);
        }

    }

    @Override
    public int getCount() {
        if(this.displayedItems != null) {
            return this.displayedItems.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null)
            this.filter = new SuggestionFilter();

        return this.filter;
    }

    /**
     * Rows are reused when convertView is supplied. Each one gets fresh highlighted text, so spans
     * never carry over from a previous item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = this.getItem(position);
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_search_model, (ViewGroup)null);
        }
        CharSequence itemCharSequence = highlightMatches(this.currentQuery, item);
        TextView title = (TextView)convertView.findViewById(R.id.searchCellTextView);
        title.setText(itemCharSequence);
        return convertView;
    }

    /**
     * Only the row equal to the localized no-result string is disabled; null items stay enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        String item = this.getItem(position);
        return (item != null)?(!item.equals(getContext().getString(R.string.searchviewNoResult))):true;
    }

    private class SuggestionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence aConstraint) {
            FilterResults filteredResults = new FilterResults();
            if(aConstraint != null) {
                currentQuery = aConstraint.toString();
            }
            if(SuggestionAdapter.this.originalItems == null) {
                synchronized(SuggestionAdapter.this.originalItems) {
                    SuggestionAdapter.this.originalItems = new ArrayList(SuggestionAdapter.this.displayedItems);
                }
            }

            // Matching is a plain substring test on lowercased text, and every space-separated
            // keyword must occur somewhere in the title.
            if (aConstraint != null && aConstraint.length() != 0) {
                String query = aConstraint.toString().toLowerCase();
                String[] keywords = query.split(" ");
                ArrayList originals = SuggestionAdapter.this.originalItems;
                ArrayList filteredSortedList = new ArrayList(originals.size());
                HashMap<String, Double> treeMap = new HashMap<>();

                for(int i = 0; i < originals.size(); ++i) {
                    String recentTitle = (String)originals.get(i);
                    String recentTitleInLower = recentTitle.toLowerCase();
                    int matchCount = 0;
                    for(int j = 0; j < keywords.length; ++j) {
                        if (recentTitleInLower.contains(keywords[j])) {
                            matchCount++;
                        }
                    }

                    // Keep only titles that contain every keyword.
                    if(matchCount == keywords.length) {
                        // A title's weight is the query length over the title length, so shorter
                        // titles that fit the query score higher. For example, "ab" against "abcd"
                        // gives 2/4 = 0.5. The query's spaces count toward its length.
                        double weight = query.length()/(double) recentTitleInLower.length();
                        treeMap.put(recentTitle,weight);
                    }

                }
                // Titles are taken in the key order of the map returned by Utils.sortByValue with
                // true; titles that appear twice in originalItems collapse into one key.
                filteredSortedList.addAll(Utils.sortByValue(treeMap, true).keySet());
                filteredResults.values = filteredSortedList;
                filteredResults.count = filteredSortedList.size();
            }
            else {
                // An empty or null constraint returns a copy of all original items, which
                // publishResults then passes to sortByPrefix.
                synchronized (SuggestionAdapter.this.originalItems){
                    ArrayList list = new ArrayList(SuggestionAdapter.this.originalItems);
                    filteredResults.values = list;
                    filteredResults.count = list.size();
                }
            }

            return filteredResults;

        }

        @Override
        protected void publishResults(CharSequence aConstraint, FilterResults aResults) {
            Object valueObject = aResults.values;
            if(valueObject != null) {
                SuggestionAdapter.this.displayedItems = sortByPrefix(aConstraint, (ArrayList)valueObject);
                applyDropDownHeight();
            } else {

                SuggestionAdapter.this.displayedItems = new ArrayList();
            }
            // With zero matches, count is 0 but sortByPrefix has inserted the no-result string,
            // giving a size of 1. That case still calls notifyDataSetChanged so the placeholder
            // row appears; otherwise the data set is invalidated.
            if(aResults.count > 0 || SuggestionAdapter.this.displayedItems.size() == 1) {
                SuggestionAdapter.this.notifyDataSetChanged();
            } else {
                SuggestionAdapter.this.notifyDataSetInvalidated();
            }


        }
    }
}
