/*
 * A row with a key label and a toggle. Without a shape it tries the platform Switch; if that is
 * unavailable, or a shape is given, SwitchButton.createSwitchButton builds the toggle. A click on
 * the row toggles the switch, and every check change, from the row or a direct tap, reaches the
 * builder through onCheckedChanged.
 */
package com.drabevik.controls.settings.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.drabevik.controls.settings.MPSettingsUI;
import com.drabevik.controls.switches.ISwitchShape;
import com.drabevik.controls.switches.SwitchButton;

import java.lang.reflect.Constructor;

public class SwitchButtonItem extends BaseSettingsItem
implements OnCheckedChangeListener {

	private CompoundButton cb;
	
	public SwitchButtonItem(int id, MPSettingsUI builder) {
		super(id, builder);
	}
	
	@SuppressLint("InlinedApi")
	public View createView(
		int leftIcon, CharSequence key, ISwitchShape shape, boolean initialValue
	){
		Context ctx = builder.getContext();
		LinearLayout layout = createRowLayout();
		
		layout.addView(createTextView(leftIcon, key, true));
		
		if(shape == null) cb = createDefaultSwitch(ctx);
		
		// A null here means a shape was given or the platform switch could not be made, so the
		// shape-based button receives initialValue at creation; a platform switch gets it through
		// setChecked.
		if(cb == null)
			cb = SwitchButton.createSwitchButton(ctx, shape, initialValue);
		else
			cb.setChecked(initialValue);
		// The listener is attached after the initial value is set, so that value is not reported
		// to the builder.
		cb.setOnCheckedChangeListener(this);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		lp.gravity = Gravity.CENTER;
		// The right margin is used only when isScrollViewContentMatchParent, matching the padding
		// rules of the other rows.
		lp.rightMargin = builder.getOptions().isScrollViewContentMatchParent
			? builder.getOptions().defaultMarginHalf : 0;
		cb.setLayoutParams(lp);
		
		layout.addView(cb);
		
		return layout;
	}
	
	// android.widget.Switch is looked up by reflection; returns null where it is not available.
	@SuppressWarnings("boxing")
	@SuppressLint("NewApi")
	private static CompoundButton createDefaultSwitch(Context ctx){
		CompoundButton cb = null;
		
		try{
			Class<?> cls = Class.forName("android.widget.Switch");
			if(cls != null){
				Constructor<?> c = cls.getConstructor(new Class<?>[]{Context.class});
				Object obj = c.newInstance(new Object[]{ctx});
				if(obj != null) cb = (CompoundButton)obj;
			}
		}catch(Exception ex) {}
		
		return cb;
	}
	
	@Override
	public void setEnabled(boolean enabled){
		// Keeps the switch's own enabled state in step with the row's flag and label colour.
		super.setEnabled(enabled);
		if(cb != null) cb.setEnabled(enabled);
	}
	
	@Override
	public void release(){
		cb = null;
		super.release();
	}

	@Override
	protected void onClickPerformed(View view) {
		// toggle fires onCheckedChanged, so the builder is notified through that listener rather
		// than here.
		if(cb != null)
			cb.toggle();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// After release builder is null, so later check changes are not reported.
		if(builder != null)
			builder.onSwitchButtonChanged(id, buttonView.isChecked());
	}
}
