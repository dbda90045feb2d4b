/*
 * A row showing a key and its current value that opens a single-choice dialog on click. The dialog
 * is built on the first click and reused until onPause or release dismisses and drops it. Choosing
 * an entry stores the index, closes the dialog and reports id, index and this item to
 * builder.onSingleChoice. The builder can then change the shown value through setValueText. On OS
 * version 11 or later with icons given, choices go through ItemsAdaptor, which draws an icon
 * beside each label; otherwise the plain string array is used.
 */
package com.drabevik.controls.settings.items;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

import java.lang.ref.WeakReference;

public class SingleChoiceItem extends BaseSettingsItem implements MPSettingsUI.IMPSettingsValue {
	
	/**
	 * Null when the adaptor is used; the constructor sets exactly one of items and adaptor.
	 */
	private final String[] items;
	private ItemsAdaptor adaptor;
	
	private final String title;
	private AlertDialog dlg;
	
	private TextView tvValue;
	private int chosenItem;
	
	public SingleChoiceItem(
		int id, String title, MPSettingsUI builder, String[] items, int[] icons, int chosenItem
	){
		super(id, builder);
		
		this.title = title;
		this.chosenItem = chosenItem;
		
		// icons must have at least as many entries as items, since getView indexes icons by the
		// same position.
		if(EnvInfo.getOSVersion() >= 11 && icons != null){
			this.items = null;
			// The -1 resource id is never used by the overridden getView, which builds its own
			// views.
			adaptor = new ItemsAdaptor(builder.getContext(), 
				-1, items, icons, builder.getRes()
			);
		}else
			this.items = items;
	}
	
	@SuppressLint("InlinedApi")
	public View createView(int icon, CharSequence key, CharSequence value){
		LinearLayout layout = createRowLayout();
		
		layout.addView(createTextView(icon, key, true));
		layout.addView((tvValue = createTextView(0, value, false)));
		
		return layout;
	}

	@Override
	protected void onClickPerformed(View view) {
		// The dialog is created once and shown again on later clicks; it is rebuilt only after
		// onPause or release cleared it.
		if(dlg == null){
			final Context ctx = builder.getContext();
			AlertDialog.Builder b = new AlertDialog.Builder(ctx);
			b.setTitle(title);
			
			if(adaptor != null)
				b.setSingleChoiceItems(adaptor, chosenItem, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onChoice(which);
					}
				});
			else
				b.setSingleChoiceItems(items, chosenItem, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onChoice(which);
					}
				});
			
			dlg = b.create();
		}
		dlg.show();
	}
	
	void onChoice(int item){
		chosenItem = item;
		if(dlg != null) dlg.dismiss();
		// After release builder is null and the choice is kept only locally.
		if(builder != null) builder.onSingleChoice(id, item, this);
	}
	
	@Override
	public void setValueText(String txt) {
		if(tvValue != null) tvValue.setText(txt);
	}

	@Override
	public void onPause(){
		// The dialog is dismissed and dropped so it is rebuilt on the next click.
		if(dlg != null){
			dlg.dismiss();
			dlg = null;
		}
		super.onPause();
	}
	
	@Override
	public void release(){
		if(dlg != null){
			dlg.dismiss();
			dlg = null;
		}
		tvValue = null;
		adaptor = null;
		super.release();
	}
	
	
	private static class ItemsAdaptor extends ArrayAdapter<String> {

		/**
		 * Holding Res weakly keeps the adapter from keeping it alive; once cleared, getView
		 * returns convertView without filling it.
		 */
		private final WeakReference<Res> ref;
		private final int[] icons;
		
		public ItemsAdaptor(Context ctx, int textViewResourceId, String[] items, int[] icons, Res res){
			super(ctx, textViewResourceId, items);
			ref = new WeakReference<Res>(res);
			this.icons = icons;
		}
		
        @SuppressLint("InlinedApi")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	Res res = ref.get();
        	if(res != null){
	        	CheckedTextView ctv = null;
	        	// A new view is styled once here; a recycled view only gets its text and icon
	        	// replaced below.
	        	if (convertView == null){
		            ctv = new CheckedTextView(getContext());
		            convertView = ctv;
		            ctv.setGravity(Gravity.CENTER_VERTICAL);
		            
		            // The theme's single-choice indicator drawable becomes the check mark, so rows
		            // look like the platform radio list.
		            final int[] attrs = new int[]{android.R.attr.listChoiceIndicatorSingle}; 
		            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
		            Drawable md = ta.getDrawable(0);
		            ctv.setCheckMarkDrawable(md);
		            // The typed array is recycled right after its one drawable is read.
		            ta.recycle();
		            
		            res.ts(ctv, 18);
		            int p = res.s(7);
		            int pp = res.s(10);
		            
		            ctv.setPadding(p, pp, p, pp);
		            ctv.setCompoundDrawablePadding(pp);
	            } else
	                ctv = (CheckedTextView) convertView;
	
	            ctv.setText(this.getItem(position));
	            
	            ctv.setCompoundDrawablesWithIntrinsicBounds(
    				res.getDrawable(this.icons[position]), null, null, null
    			);
        	}
            return convertView;
       }
    }
}
