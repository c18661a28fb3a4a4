/*
 * A frame layout that acts as one checkable item. Its checked flag is copied into each Checkable
 * view found beneath it when inflation finishes, into the drawable state, into the background
 * colour and out to an optional listener. Clicks flip the flag through toggle, which calls
 * setChecked, so every state change runs through that one method.
 */
package eu.brisario.android.commons.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

import app.widgets.CheckedChangeListener;

import java.util.ArrayList;
import java.util.List;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

	private static final int[] checkedStateSet = { android.R.attr.state_checked };

	private boolean checked = false;

	private List<Checkable> checkables = new ArrayList<Checkable>();

	private CheckedChangeListener onCheckedChangeListener;

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Walks the tree depth-first. A Checkable view group is both added and searched, so checkables
	 * nested at any depth are reached; only views present when inflation finishes are collected.
	 */
	private void collectCheckables(View v) {
		if (v instanceof Checkable) {
			checkables.add((Checkable) v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int index = 0, count = vg.getChildCount(); index < count; index++) {
				collectCheckables(vg.getChildAt(index));
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so the checked state can be merged into the array without
		// overflowing it.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (this.checked) {
			mergeDrawableStates(drawableState, checkedStateSet);
		}
		return drawableState;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		for (int i = 0, count = getChildCount(); i < count; i++) {
			View v = getChildAt(i);
			collectCheckables(v);
		}
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick means click listeners already see the new state.
		toggle();
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
		for (Checkable checkable : checkables) {
			checkable.setChecked(checked);
		}

		if (checked) {
			setBackgroundColor(Color.parseColor("#ff33b5e5"));
		}
		else {
			setBackgroundColor(Color.TRANSPARENT);
		}

		// The listener fires on every call, even when the value did not change.
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, checked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}
}
