/*
 * Builds the rows of a diagnostic report list from ChartCallbacks items. getView picks a layout by
 * testing each row's kind in a fixed order: header, footer, code, actionable, divider, chart,
 * video, report, own fix, then getType values 3, 2 and 1. Header rows record the position that
 * follows certain section titles, and type 1 rows later compare their own position with those
 * values, so a header must be bound before the rows under it. A report row's view is kept in
 * pendingView; its yes and no buttons send feedback, mark the item resolved and call
 * removeRepairedItem, which animates the view away and drops the report row.
 */
package app.report.items;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.logging.ChartHelper;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.AmazonSearchUrlBuilder;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Item ids are list positions (see getItemId), so the section ids stored below are positions and
 * stop matching if rows are added or removed above them.
 */
public class DiagnosticAdapter extends ArrayAdapter {

    private Context context;
    protected ArrayList items;
    protected LayoutInflater inflater;
    OnSectionToggleListener sectionListener;
    /**
     * Used here only to send the yes or no repair feedback of a report row.
     */
    private AnalyticsReporter commandQueue;

    /**
     * Position of the first row under the "Code Definition" header. Its default of 0 equals the id
     * of position 0, so before that header is bound, a type 1 row at position 0 already takes the
     * first-row branch.
     */
    private long codeDefinitionId;
    /**
     * Position of the first row under a "Reported Fix" header; 0 means none has been seen and
     * keeps type 1 rows out of the reported branch.
     */
    private long reportedFixId;
    private long possibleCauseId;

    private int selectedColumn = 0;
    private int selectedRow = 0;

    private boolean hasFooter = false;
    /**
     * Cleared at the start of each type 1 row, so only a row with a buy button takes the
     * description branch.
     */
    private boolean hasReplaceAction = false;

    /**
     * View of the most recently built report row; each report binding overwrites it, and
     * removeRepairedItem animates only this view.
     */
    private View pendingView;

    View.OnClickListener clickListener;
    /**
     * Called without a null check from the buy-button and thumbnail clicks, so it must be set
     * before either can be tapped.
     */
    OnReportActionListener actionListener;

    public interface OnReportActionListener {
        void onReplaceClick(String item);
        void onVideoClick(String videoId, String videoUrl);
    }

    public interface OnSectionToggleListener {
        void onExpand();
    }

    /**
     * The same list object is passed to ArrayAdapter and kept in items, so removing from items in
     * removeRepairedItem also changes the list the base adapter holds. Because getView is
     * overridden, resource id 0 is never used for inflation.
     */
    public DiagnosticAdapter(Context mContext, ArrayList items){
        super(mContext, 0, items);
        this.context = mContext;
        this.items = items;
        this.commandQueue = new AnalyticsReporter();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does nothing until a report row has been built. The view hides after a 2000 ms delay, and
     * the report row leaves the list, with a refresh, only when the 1000 ms animation ends, about
     * 3 s later.
     */
    public void removeRepairedItem() {
        if (pendingView != null) {
            // The Handler binds to the looper of the calling thread, here the UI thread running
            // the button clicks, so the delayed runnable and the animation run there too.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation= AnimationUtils.loadAnimation(getContext(), R.anim.abc_slide_in_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Remove the feedback review section
                            ChartCallbacks toRemove = null;

                            // Scans the whole list and keeps the last report row found, so when
                            // there are several report rows only the last one is removed.
                            for (ChartCallbacks element : (ArrayList<ChartCallbacks>)items) {
                                if (element.isReport()) {
                                    toRemove = element;
                                }
                            }

                            // The list shrinks only together with the refresh that tells the
                            // list view.
                            if (toRemove != null) items.remove(toRemove);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // Replaces whatever duration the animation resource sets.
                    animation.setDuration(1000);
                    pendingView.startAnimation(animation);
                    pendingView.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    @Override
    public ChartCallbacks getItem(int position) {
        // Casts without a check, so an element that is not a ChartCallbacks fails here with
        // ClassCastException.
        return (ChartCallbacks)items.get(position);
    }

    public void setActionListener(OnReportActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setSectionListener(OnSectionToggleListener sectionListener) {
        this.sectionListener = sectionListener;
    }

    @Override
    public int getCount() {
        // Reads the shared list directly, so the count drops as soon as a report row is removed.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; header rows rely on this when they store
        // getItemId(position + 1).
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch that builds a view inflates a new one with a null parent instead of reusing
        // convertView. convertView only serves as the chart's isNew flag and as the result for a
        // null row or a row that matches no branch.
        View view;
        ChartCallbacks rowItem = (ChartCallbacks)items.get(position);

        if (rowItem != null) {

            // Footer, code, actionable and divider rows are never created; reaching them throws
            if (rowItem.isFooter() && rowItem.isHeader()) {
                android.support.v4.media.a_2.a(rowItem);
                throw new NullPointerException();
            }

            if (rowItem.isHeader()) {
                HeaderItem item = (HeaderItem) rowItem;

                view = inflater.inflate(R.layout.row_header_layout, null);
                // Header should be disabled
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                final TextView sectionView = (TextView) view.findViewById(R.id.list_item_section_text);
                sectionView.setText(item.getTitle());

                // Is this the code definition section?
                if (item.getTitle().equals("Code Definition")) {
                    // Records the row below the header: a header at position 4 stores 5, and the
                    // type 1 row bound at position 5 then takes the first-row branch.
                    codeDefinitionId = getItemId(position + 1);
                } else if (item.getTitle().contains("Possible Cause")) {
                    possibleCauseId = getItemId(position + 1);
                } else if (item.getTitle().contains("Reported")) {
                    // Reported sections show the extra section text
                    TextView sectionTextMore = (TextView) view.findViewById(R.id.list_item_section_text_more);
                    sectionTextMore.setVisibility(View.VISIBLE);

                    if (item.getTitle().contains("Reported Fix")) {
                        reportedFixId = getItemId(position + 1);
                    }
                }
            } else if (rowItem.isFooter()) {
                android.support.v4.media.a_2.a(rowItem);

                view = inflater.inflate(R.layout.row_footer_layout, null);
                // Footer should be disabled
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                final TextView sectionManufacturer = (TextView) view.findViewById(R.id.listitem_title);
                final TextView sectionCode = (TextView) view.findViewById(R.id.listitem_description);
                final TextView sectionText = (TextView) view.findViewById(R.id.listitem_comments);

                if (sectionManufacturer != null) throw new NullPointerException();
                if (sectionCode != null) throw new NullPointerException();
                if (sectionText != null) throw new NullPointerException();
            } else if (rowItem.isCodeItem()) {
                android.support.v4.media.a_2.a(rowItem);

                view = inflater.inflate(R.layout.row_code_layout, null);
                // Code should be disabled
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                TextView codeView = (TextView) view.findViewById(R.id.code_title);
                throw new NullPointerException();
            } else if (rowItem.isActionable()) {
                android.support.v4.media.a_2.a(rowItem);

                view = inflater.inflate(R.layout.row_actionable_layout, null);
                // Actionable should be enabled
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                throw new NullPointerException();
            } else if (rowItem.isDivider()) {
                android.support.v4.media.a_2.a(rowItem);

                view = inflater.inflate(R.layout.row_divider_layout, null);
                final TextView sectionTextLeft = (TextView)view.findViewById(R.id.listitem_title);
                final TextView sectionTextRight = (TextView)view.findViewById(R.id.listitem_description);
                throw new NullPointerException();
            } else if (rowItem.isChart()) {
                // A null convertView means the list has no view to recycle for this slot; any
                // non-null one counts as a rebinding, even though it is not reused.
                boolean isNew = convertView == null;
                ChartItem item = (ChartItem) rowItem;

                // The chart layout is always freshly inflated. ChartHelper.bindGaussianChart
                // receives the row, that layout, the item's data map and the isNew flag, and its
                // return value becomes the row's view.
                view = ChartHelper.bindGaussianChart(rowItem, inflater.inflate(R.layout.row_chart_layout, null), item.getData(), isNew);

                if (!isNew) {
                    // Called without a null check, so setSectionListener must run before a chart
                    // row is bound a second time.
                    sectionListener.onExpand();
                }
            } else if (rowItem.isVideo()) {
                view = inflater.inflate(R.layout.row_video_layout, null);
                VideoItem item = (VideoItem) rowItem;
                final String videoId = item.getVideoId();
                // The same video id fills both the watch-page and the thumbnail formats; only the
                // id and the watch address reach onVideoClick.
                final String videoUrl = String.format("https://www.youtube.com/watch?v=%s", videoId);
                String imageUrl = String.format("https://img.youtube.com/vi/%s/maxresdefault.jpg", videoId);
                ImageView imageView = (ImageView)view.findViewById(R.id.image_video_thumb);
                // Picasso loads the thumbnail asynchronously into the image view, so the row is
                // returned before the image arrives.
                Picasso.get().load(imageUrl).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionListener.onVideoClick(videoId, videoUrl);
                    }
                });
            } else if (rowItem.isReport()) {
                view = inflater.inflate(R.layout.row_report_layout, null);
                ReportItem reportItem = (ReportItem) rowItem;
                // Must be set before markResolved or markUnresolved, which look up child views
                // through it.
                reportItem.view = view;

                pendingView = view;

                // The reviewed-code set holds codes that already have feedback. markResolved adds
                // this code, so after feedback is given, a later binding takes the else branch
                // instead of wiring the buttons again.
                if (!VehicleSettings.getInstance().getRepairReportReviews().contains(reportItem.code)) {
                    Button yesButton = (Button) view.findViewById(R.id.ReportYes);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Feedback is sent first, then the row shows its message, then removal
                            // is scheduled; the yes and no handlers differ only in the flag they
                            // pass.
                            commandQueue.reportRepairFeedback(reportItem.itemKey, reportItem.source, true);
                            reportItem.markResolved();
                            removeRepairedItem();
                        }
                    });

                    Button noButton = (Button) view.findViewById(R.id.ReportNo);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            commandQueue.reportRepairFeedback(reportItem.itemKey, reportItem.source, false);
                            reportItem.markResolved();
                            removeRepairedItem();
                        }
                    });
                } else {
                    // Feedback already given
                    reportItem.markUnresolved();
                }
            } else if (rowItem.isOwnFix()) {
                ReportOwnFixItem item = (ReportOwnFixItem) rowItem;
                // Returns at once with the view the item builds itself, skipping the shared return
                // at the end.
                return item.createView(inflater);
            } else if (rowItem.getType() == 3) {
                RepairReportItem item = (RepairReportItem) rowItem;

                view = inflater.inflate(R.layout.list_item_title, null);

                final TextView header = (TextView) view.findViewById(R.id.listitem_title);
                final TextView description = (TextView) view.findViewById(R.id.listitem_description);
                final TextView comments = (TextView) view.findViewById(R.id.listitem_comments);

                comments.setSelected(true);

                // Header and description are null-checked, so the layout may leave them out.
                if (header != null) header.setText(item.title);
                if (description != null) description.setText(item.description);

                comments.setText(item.comments);
                // Two tags are set: a plain string built from the title, and under
                // TagCommentsContext a pair of the report-id tag and the title.
                comments.setTag("repair_report:" + item.title);
                comments.setTag(R.id.TagCommentsContext, new Pair<Integer, Object>(R.id.TagCommentsContextReportId, item.title));

                return view;
            } else if (rowItem.getType() == 2) {
                android.support.v4.media.a_2.a(rowItem);

                view = inflater.inflate(R.layout.divider_header_layout, null);
                final TextView sectionText = (TextView) view.findViewById(R.id.listitem_title);
                final TextView sectionTextRight = (TextView) view.findViewById(R.id.listitem_description);

                if (sectionText != null) throw new NullPointerException();
                if (sectionTextRight != null) throw new NullPointerException();
            } else if (rowItem.getType() == 1) {
                FixItem item = (FixItem) rowItem;
                hasReplaceAction = false;

                view = inflater.inflate(2131558608, null);
                final TextView header = (TextView) view.findViewById(R.id.listitem_title);
                final TextView description = (TextView) view.findViewById(2131362366);

                // First row of the code definition section
                if (codeDefinitionId == getItemId(position)) {
                    view.findViewById(2131362080).setVisibility(View.GONE);
                } else if (getItemId(position) >= reportedFixId && reportedFixId != 0) {
                    description.setVisibility(View.VISIBLE);
                    header.setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(2131362080).setVisibility(View.VISIBLE);
                }

                // For a row without a buy button, the visibility set above is overridden below:
                // the description is hidden and the header shown, whichever branch the row took.
                if (header != null) {
                    if (Utils.stringContainsStringIgnoreCase(item.title, "Replace ")
                            || Utils.stringContainsStringIgnoreCase(item.title, "Replaced ")) {
                        final String title = item.title;

                        // The buy button appears only when buildSearchUrl returns a URL for the
                        // title. The URL itself is not used here, because the click passes the
                        // title to onReplaceClick.
                        if (AmazonSearchUrlBuilder.buildSearchUrl(title) != null) {
                            hasReplaceAction = true;
                            final ConstraintLayout layout = (ConstraintLayout)view.findViewById(R.id.buy_button);
                            ConstraintLayout actions = (ConstraintLayout)view.findViewById(R.id.listitem_actions);

                            actions.setVisibility(View.VISIBLE);

                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    actionListener.onReplaceClick(title);
                                }
                            });
                        }
                    }

                    if (hasReplaceAction) {
                        // With a buy button, the description repeats the title next to the
                        // actions; the header also gets the title just below.
                        description.setText(item.title);
                    } else {
                        description.setVisibility(View.INVISIBLE);
                        header.setVisibility(View.VISIBLE);
                    }

                    header.setText(item.title);
                }
            } else {
                // A row that matches none of the kinds is not built anew; the recycled view,
                // possibly null, is returned as it is.
                view = convertView;
            }
        } else {
            view = convertView;
        }
        return view;
    }
}
