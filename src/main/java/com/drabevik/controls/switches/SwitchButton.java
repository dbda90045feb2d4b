/*
 * A CompoundButton that measures and paints itself entirely through a shape, while keeping
 * CompoundButton's checked state and click toggling.
 */
package com.drabevik.controls.switches;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.CompoundButton;

/**
 * A check box drawn by an ISwitchShape: a click toggles it.
 */
public class SwitchButton extends CompoundButton {

	private final ISwitchShape shape;

	public SwitchButton(Context ctx, ISwitchShape shape) {
		super(ctx, null, 0);
		this.shape = shape;
		setClickable(true);
		setFocusable(true);
	}

	public static SwitchButton createSwitchButton(Context ctx, ISwitchShape shape, boolean checked) {
		SwitchButton b = new SwitchButton(ctx, shape);
		b.setChecked(checked);
		return b;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the parent cannot stretch or shrink the switch.
		setMeasuredDimension(shape.getSwitchWidth(), shape.getSwitchHeight());
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on every state change, since the shape picks its bitmaps by drawable state.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Position is only 0 or 1, so the thumb jumps instead of sliding.
		shape.draw(canvas, getDrawableState(), isChecked() ? 1 : 0);
	}
}
