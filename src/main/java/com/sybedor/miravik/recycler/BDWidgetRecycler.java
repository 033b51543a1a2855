/*
 * A RecyclerView that lays out widget chips in centred rows of at most three and adds an edit mode
 * for reordering them by drag and drop. A long press enters edit mode: children wiggle through
 * rotation animators, a confirm button is added to the parent, and the adapter is put in drag
 * mode. Touching that button leaves edit mode. During a drag, the listener on the recycler itself
 * records the drag point and scrolls near the top or bottom edge. The listener returned by
 * getDragActionListener swaps items on enter and drop. When a drag ends without a drop, it
 * repositions the selected item next to the view nearest the last drag point. The fields dragRect,
 * dragX/dragY, pendingDrop and dragging carry state between these handlers.
 */
package com.sybedor.miravik.recycler;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import app.adapters.WidgetAdapter;
import app.holder.WidgetHolder;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import callbacks.WidgetCallbacks;

public class BDWidgetRecycler extends RecyclerView implements WidgetCallbacks {

	private Context context;
	private ImageButton editButton;
	private boolean editMode = false;
	private boolean dragging = false;
	/**
	 * Wiggle animators currently running; they are cancelled and cleared before new ones are
	 * started, so the list holds one animator per child from the latest start.
	 */
	private List animators = new LinkedList();
	private RecyclerView.OnScrollListener scrollListener;
	private boolean autoScrolling = false;
	/**
	 * Bounds of the dragged view in parent coordinates, set at drag start and cleared on drop or
	 * end; autoScroll does nothing while it is null and uses only its height.
	 */
	private Rect dragRect;
	private int dragX;
	private int dragY;
	/**
	 * scrollStep is set in init to 50dp in pixels; the edges are computed lazily by autoScroll,
	 * and 0 means not yet computed.
	 */
	private int scrollStep = 0;
	private int scrollTopEdge = 0;
	private int scrollBottomEdge = 0;

	/**
	 * Compared against indexOfPid results as the not-found marker.
	 */
	private final int noPosition = -1;
	private final int animationDuration = 200;
	private boolean touchListenerSet = false;
	private View draggedView;
	/**
	 * Set by commitItemMove and cleared in handleDragEnded, so a drag that already swapped items
	 * skips the fallback repositioning.
	 */
	private boolean pendingDrop = false;

	public BDWidgetRecycler(Context context) {
		super(context);
		// A scroll state change restarts or stops the wiggle, so the animators follow whichever
		// views are attached after recycling. Each scroll step rechecks auto-scroll, so a held
		// drag keeps scrolling.
		scrollListener =
			new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if (isEditMode()) {
						startWiggleAnimation();
					} else {
						stopWiggleAnimation();
					}
				}
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx,
					int dy) {
					super.onScrolled(recyclerView, dx, dy);
					autoScroll();
				}
			};
		init(context);
	}

	public BDWidgetRecycler(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollListener =
			new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if (isEditMode()) {
						startWiggleAnimation();
					} else {
						stopWiggleAnimation();
					}
				}
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx,
					int dy) {
					super.onScrolled(recyclerView, dx, dy);
					autoScroll();
				}
			};
		init(context);
	}

	public BDWidgetRecycler(Context context, AttributeSet attrs,
		int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scrollListener =
			new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if (isEditMode()) {
						startWiggleAnimation();
					} else {
						stopWiggleAnimation();
					}
				}
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx,
					int dy) {
					super.onScrolled(recyclerView, dx, dy);
					autoScroll();
				}
			};
		init(context);
	}

	class DragPositionListener implements OnDragListener {
		@Override
		public boolean onDrag(View view, DragEvent event) {
			// Only start and location events update the stored point; every event then rechecks
			// the edge scroll.
			if (event.getAction() == DragEvent.ACTION_DRAG_STARTED ||
				event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
				dragX = (int)event.getX();
				dragY = (int)event.getY();
			}
			autoScroll();
			return true;
		}
	}

	class DragActionListener implements OnDragListener {
		@Override
		public boolean onDrag(final View view, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				handleDragStarted(view);
				break;
			case DragEvent.ACTION_DROP:
				handleDrop(view, event);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				handleDragEnded(view, event);
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				handleDragEntered(view);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				handleDragExited(view);
				break;
			default:
				// This covers location events among others: the item stays visible and edge
				// scrolling is rechecked.
				view.setVisibility(View.VISIBLE);
				autoScroll();
				break;
			}

			return true; // return true when finished with this action
		}
	}

	/**
	 * draggedView must be set before calling; the selected item swaps with the item whose pid tag
	 * is on draggedView.
	 */
	private void commitItemMove() {
		WidgetAdapter adapter = getChipsAdapter();
		adapter.swapItems(adapter.getSelectedPosition(),
			adapter.indexOfPid((String)draggedView.getTag(R.id.bd_data_pid)));
		pendingDrop = true;
	}

	private void handleDrop(View view, DragEvent event) {
		draggedView = view;
		commitItemMove();
		dragRect = null;
		draggedView = null;
	}

	private void handleDragEnded(View view, DragEvent event) {
		// Reset at drag start; the ENDED event reaches every view that accepted the drag, and this
		// flag lets only the first one schedule repositioning.
		if (!dragging) {
			dragging = true;
			final WidgetHolder holder = (WidgetHolder)event.getLocalState();
			// Snapshot, because pendingDrop is cleared below before the posted runnable runs.
			final boolean dropped = pendingDrop;
			if (view != null) {
				// Posting defers adapter changes until the drag event dispatch has finished.
				view.post(new Runnable() {
					@Override
					public void run() {
						holder.itemView.setVisibility(View.VISIBLE);
						WidgetAdapter adapter = getChipsAdapter();
						if (!dropped) {
							View target;
							int selectedPosition = adapter.getSelectedPosition();
							// Prefer the first view after the drop point. If it is not already
							// directly after the selected item, move there: with selected 2, a
							// target at 5 gives moveItem(2, 5), while a target at 3 changes
							// nothing.
							if ((target = findTargetAfter(
									 holder.itemView, dragX, dragY)) == null) {
								if ((target = findTargetBefore(
										 holder.itemView, dragX, dragY)) !=
									null) {
									int beforeTargetIndex = adapter.indexOfPid(
										(String)target.getTag(
											R.id.bd_data_pid));
									// A before-target at or after the selection receives the item;
									// otherwise, including -1, the item goes to the end. With
									// selected 4 and a before-target at 1, it moves to itemCount -
									// 1. If neither target is found, nothing moves.
									if (beforeTargetIndex != noPosition &&
										beforeTargetIndex >= selectedPosition) {
										adapter.moveItem(
											adapter.getSelectedPosition(),
											beforeTargetIndex);
									} else {
										adapter.moveItem(
											adapter.getSelectedPosition(),
											getAdapter().getItemCount() - 1);
									}
								}
							} else {
								int afterTargetIndex = adapter.indexOfPid(
									(String)target.getTag(R.id.bd_data_pid));
								if (afterTargetIndex !=
									(selectedPosition + 1)) {
									adapter.moveItem(selectedPosition,
										afterTargetIndex);
								}
							}
						}
					}
				});
			}
		}
		dragRect = null;
		draggedView = null;
		pendingDrop = false;
	}

	/**
	 * Returns the first child in child order that is right of the point within its row band, or
	 * that lies wholly below the point.
	 */
	private View findTargetAfter(View view, float touchX, float touchY) {
		View target = null;
		for (int index = 0; index < getChipsAdapter().getItemCount();
			 index++) {
			View v = getChildAt(index);
			if (v != null) {
				int x = (int)v.getX();
				int y = (int)v.getY();
				int bottom = y + v.getHeight();
				if (((x > touchX && y <= touchY && touchY <= bottom) ||
					 y > touchY)) {
					target = v;
				}
				if (target != null) {
					break;
				}
			}
		}
		return target;
	}

	private View findTargetBefore(View view, float touchX, float touchY) {
		View target = null;
		for (int index = 0; index < getChipsAdapter().getItemCount();
			 index++) {
			View v = getChildAt(index);
			if (view != v && v != null) {
				int x = (int)v.getX();
				int y = (int)v.getY();
				// The loop never breaks, so the last child above and left of the point wins.
				if (x < touchX && y <= touchY) {
					target = v;
				}
			}
		}
		return target;
	}

	private void handleDragEntered(View v) {
		draggedView = v;
		// Entering another item swaps with it immediately, not only on drop.
		commitItemMove();
	}

	private void handleDragExited(View v) {
		draggedView = null;
	}

	private void handleDragStarted(View v) {
		vibrate();
		captureDragBounds(v);
		dragging = false;
	}

	// Scrolls when the dragged item reaches the top or bottom edge area
	private void autoScroll() {
		autoScrolling = false;
		if (dragRect != null) {
			// If the height was 0 here, both edges stay 0 and are recomputed on the next call.
			if (scrollTopEdge == 0 || scrollBottomEdge == 0) {
				scrollTopEdge = (int)(getHeight() * 0.15);
				scrollBottomEdge = (int)(getHeight() - (getHeight() * 0.15));
			}
			// The item is modelled as half its height above and below dragY. With a height of 1000
			// the edges are 150 and 850. A 200px item at dragY 40 has bottom 140 ≤ 150, so it
			// scrolls up; at dragY 960, top 860 ≥ 850, so it scrolls down.
			int dragAdj = (int)(dragRect.height() * 0.5);
			int top = dragY - dragAdj;
			int bottom = dragY + dragAdj;
			autoScrolling = true;
			if (bottom <= scrollTopEdge) {
				smoothScrollBy(0, -scrollStep);
			} else if (top >= scrollBottomEdge) {
				smoothScrollBy(0, scrollStep);
			} else {
				autoScrolling = false;
			}
		}
	}

	private void init(Context context) {
		this.context = context;
		setOnDragListener(new DragPositionListener());
		this.addOnScrollListener(scrollListener);
		// For example, a density of 2.0 gives 100 pixels per auto-scroll step.
		this.scrollStep =
			(int)(50 * context.getResources().getDisplayMetrics().density);
	}

	private void vibrate() {
		Vibrator vibrator =
			(Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
		vibrator.vibrate(50 /* vibrate for 50 milliseconds */);
	}

	private void captureDragBounds(View view) {
		int x = (int)view.getX();
		int y = (int)view.getY();
		int width = view.getWidth();
		int height = view.getHeight();
		dragRect = new Rect(x, y, x + width, y + height);
	}

	private void startWiggleAnimation() {
		for (Object animator : animators) {
			((Animator)animator).cancel();
		}
		animators.clear();
		for (int index = 0; index < getChildCount(); index++) {
			View view = getChildAt(index);
			if (view != null) {
				Boolean wiggling =
					(Boolean)view.getTag(R.id.bd_item_wiggling);
				// An unset tag becomes true, and a false tag left by stopWiggleAnimation stays
				// false; the animation starts either way.
				if (wiggling == null || wiggling) {
					view.setTag(R.id.bd_item_wiggling, true);
				}
				// Alternate directions so neighbouring items rotate opposite to each other.
				if (index % 2 == 0) {
					animateWiggleForward(view);
				} else {
					animateWiggleBackward(view);
				}
			}
		}
	}

	private void animateWiggleForward(View view) {
		ObjectAnimator wiggle = createWiggleAnimator(view);
		// Rotates between -1 and 1 degrees, reversing every 200ms.
		wiggle.setFloatValues(-1f, 1f);
		wiggle.start();
		animators.add(wiggle);
	}

	private void animateWiggleBackward(View view) {
		ObjectAnimator wiggle = createWiggleAnimator(view);
		wiggle.setFloatValues(1f, -1f);
		wiggle.start();
		animators.add(wiggle);
	}

	private void setupEditButton() {
		// Guards beginEditMode against attaching the listener twice.
		touchListenerSet = true;
		editButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Any touch event, including the first down, ends edit mode; returning false
				// leaves the event to the button.
				endEditMode();
				return false; // returning false means don't consume event
			}
		});
	}

	private void stopWiggleAnimation() {
		for (Iterator iter = animators.iterator(); iter.hasNext();) {
			Animator animator = (Animator)iter.next();
			animator.cancel();
		}
		animators.clear();
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			if (child != null) {
				child.setRotation(0f);
				child.setTag(R.id.bd_item_wiggling, false);
			}
		}
	}

	private ObjectAnimator createWiggleAnimator(View view) {
		ObjectAnimator wiggle = new ObjectAnimator();
		wiggle.setDuration(animationDuration);
		wiggle.setRepeatMode(ValueAnimator.REVERSE);
		// Repeats until cancelled; cancelling fires onAnimationEnd, which resets the layer type.
		wiggle.setRepeatCount(ObjectAnimator.INFINITE);
		wiggle.setPropertyName("rotation");
		wiggle.setTarget(view);

		wiggle.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setLayerType(LAYER_TYPE_NONE, null);
			}
		});
		return wiggle;
	}

	/**************************************************************************************************
	 *********** UI Stuff
	 ******************************************************************************************************/

	@Override
	public View.OnLongClickListener getLongClickListener() {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				vibrate();
				if (!isEditMode()) {
					beginEditMode();
				}
				// Returning false reports the long press as not consumed.
				return false;
			}
		};
	}

	public void setupLayoutManager() {
		// Centred rows of at most three chips, with each item given the same gravity.
		setLayoutManager(
			ChipsLayoutManager.newBuilder(getContext())
				.setChildGravity(Gravity.CENTER)
				.setScrollingEnabled(true)
				.setMaxViewsInRow(3)
				.setGravityResolver(new IChildGravityResolver() {
					@Override
					public int getItemGravity(int position) {
						return 48;
					}
				})
				.build());
	}

	@Override
	public DragActionListener getDragActionListener() {
		return new DragActionListener();
	}

	public WidgetAdapter getChipsAdapter() {
		return (WidgetAdapter)getAdapter();
	}

	public boolean isEditMode() { return editMode; }

	public void pauseAdapter() {
		if (getAdapter() != null) {
			getChipsAdapter().releaseHolders();
		}
	}
	public void resumeAdapter() {
		if (getAdapter() != null) {
			getChipsAdapter().attachHolders();
		}
	}
	/**
	 * Clears the old adapter's items, detaches both, then installs a fresh layout manager and an
	 * adapter with this view as its callbacks.
	 */
	public void resetAdapter() {
		WidgetAdapter adapter = getChipsAdapter();
		if (adapter != null) {
			adapter.clearAll();
		}
		setLayoutManager(null);
		setAdapter(null);
		setupLayoutManager();
		setAdapter(new WidgetAdapter(getContext(), this));
	}
	public void beginEditMode() {
		LvmLogger.debugTrace("Begin edit mode");
		editMode = true;
		// The button is created once and added to the parent, which must be a ViewGroup; the
		// margins are raw pixels.
		if (editButton == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(50, 20, 0, 0);
			params.gravity = Gravity.RIGHT;
			editButton = new ImageButton(context);
			editButton.setBackgroundColor(0);
			editButton.setImageResource(R.mipmap.ddr_ok);
			editButton.setVisibility(View.INVISIBLE);
			editButton.setLayoutParams(params);
			((ViewGroup)this.getParent()).addView(editButton);
		}
		if (!touchListenerSet) {
			setupEditButton();
		}
		startWiggleAnimation();
		WidgetAdapter adapter = getChipsAdapter();
		// editButton is non-null here because it was created above.
		setEditButtonVisible(true);
		adapter.setDragMode(true);
	}
	public void endEditMode() {
		// A no-op outside edit mode, so repeated button touches are harmless; it also means
		// editButton already exists when setEditButtonVisible runs.
		if (editMode) {
			LvmLogger.debugTrace("Ending edit mode");
			editMode = false;
			stopWiggleAnimation();
			WidgetAdapter adapter = getChipsAdapter();
			setEditButtonVisible(false);
			adapter.setDragMode(false);
			if (editButton != null) {
				editButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setEditButtonVisible(boolean visible) {
		editButton.bringToFront();
		if (visible) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.INVISIBLE);
		}
	}

}
