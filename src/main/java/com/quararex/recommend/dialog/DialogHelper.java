/*
 * Builds and shows an AlertDialog from a title, a message and up to three button listeners kept in
 * fields. showDialog stores its arguments in those fields and swaps in the package's do-nothing
 * positive and negative listeners for null ones. It then calls buildDialog, which reads the fields
 * back, so a dialog reflects whatever the last showDialog call set. showSimpleDialog routes its
 * single listener to the positive button, and showToast is a separate static helper.
 */
package com.quararex.recommend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.Toast;

public class DialogHelper {
	protected Context context;
	protected String title;
	protected String message;

	/**
	 * Default button labels. Only the neutral label has a setter, and a label is used only when
	 * its listener is non-null.
	 */
	protected String positiveText = "确定";
	protected String negativeText = "取消";
	protected String neutralText = "其余";

	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener negativeListener;
	protected DialogInterface.OnClickListener neutralListener;
	
	public DialogHelper(Context ctx) {
		this.context = ctx;
	}
	public void setNeutralText(String neutralText){
		this.neutralText=neutralText;
	}

	/**
	 * A button is added only for a non-null listener. After showDialog, the positive and negative
	 * listeners are never null, so only the neutral button can be left out.
	 */
	protected Dialog buildDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);	
		if(positiveListener!=null)
			builder.setPositiveButton(positiveText,positiveListener);
		if(negativeListener!=null)
			builder.setNegativeButton(negativeText,negativeListener);
		if(neutralListener!=null){
			builder.setNeutralButton(neutralText, neutralListener);
		}
		return builder.create();	
	}
	
	/**
	 * Field initializers run before any method can be called, so these defaults already exist when
	 * showDialog first falls back to them.
	 */
	private OnClickListener defaultPositiveListener=new PositiveClickListener(this);
	private OnClickListener defaultNegativeListener=new NegativeClickListener(this);
	
	public void showDialog(String title, String message,
			OnClickListener positiveListener,
			OnClickListener negativeListener,
			OnClickListener neutralListener	)  {
		this.title = title;
		this.message = message;
		this.positiveListener = positiveListener;
		this.negativeListener =negativeListener;
		this.neutralListener =neutralListener;	
		
		if( this.positiveListener == null){
			this.positiveListener=defaultPositiveListener;
		}		
		if( this.negativeListener == null){
			this.negativeListener=defaultNegativeListener;
		}
		buildDialog().show();
	}
	/**
	 * The listener passed here fills the positive slot, not the neutral one. The neutral slot
	 * stays null so no third button appears, and the negative slot gets the default listener.
	 */
	public void showSimpleDialog(String title, String message,
			OnClickListener neutralListener)  {
		this.showDialog(title, message, neutralListener, null, null);
	}

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

}
