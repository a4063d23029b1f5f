/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and offers a listener that hides the panel when an animation ends. Its SavedState parcels an
 * open state after the superclass state.
 */
package com.mivorio.dev130378.app146691;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;

	private boolean isOpen = false;
	
	private Animation slideAnimation = null;
	
	/* Constructor */

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
    	TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AttrResources.StyleableIds.SlidingPanel, 0, 0);
    	// Index 0 is the first attribute in the SlidingPanel styleable; 300 ms is used when it is
    	// unset, matching the field default.
    	animationDuration = styledAttrs.getInt(0, 300);
    	// recycle hands the TypedArray back for reuse, so it must not be read after this.
    	styledAttrs.recycle();
    	
    	slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    	
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel also gives up its layout space once the
			// animation ends.
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {}
		@Override
		public final void onAnimationStart(Animation animation) {}

	};

	static class SavedState extends BaseSavedState
	{
		int openState;

		private SavedState(Parcel in)
		{
			super(in);
			this.openState = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			// Written after the superclass state, in the same order the Parcel constructor reads
			// it back.
			out.writeInt(this.openState);
		}

		/**
		 * Android needs this static CREATOR to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			@Override
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}
}
