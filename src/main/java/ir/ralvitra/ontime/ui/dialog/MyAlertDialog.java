/*
 * Builds a titleless, non-cancelable alert on the alert_layout content view, whose title, message,
 * input field and three buttons are filled in or revealed by separate calls. The button setters
 * return the same instance, so calls chain and end in show(). Each button wraps the caller's
 * listener: the dialog is dismissed first and the listener runs after. All setters look their
 * views up by id on the layout set in the constructor, so they can be called before show().
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;

public class MyAlertDialog {

	private Dialog dialog;
	private Typeface font;

	public MyAlertDialog(Context context) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With cancelable off, the back key does not close the dialog; only a button handler or
		// dismiss() does.
		dialog.setCancelable(false);
		// Must follow requestWindowFeature, because window features cannot be requested once
		// content has been set.
		dialog.setContentView(R.layout.alert_layout);
	}

	public void setTitle(String title) {
		TextView titlev = dialog.findViewById(R.id.title);
		titlev.setText(title);
	}

	public void setMessage(String message) {
		TextView messagev = dialog.findViewById(R.id.message);
		messagev.setVisibility(View.VISIBLE);
		messagev.setText(message);
	}

	public MyAlertDialog setPositiveButton(View.OnClickListener positiveClickListner, String title) {
		Button yesbtn = dialog.findViewById(R.id.yesbtn);
		yesbtn.setVisibility(View.VISIBLE);
		yesbtn.setText(title);
		yesbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the callback lets the listener open another dialog without
				// this one staying on screen.
				dialog.dismiss();
				positiveClickListner.onClick(v);
			}
		});
		return this;
	}

	public MyAlertDialog setPositiveButton(View.OnClickListener positiveClickListner) {
		return setPositiveButton(positiveClickListner, Utility.getTrans(R.string.ok));
	}

	public MyAlertDialog setNegativeButton(View.OnClickListener negativeClickListner, String title) {
		Button nobtn = dialog.findViewById(R.id.nobtn);
		nobtn.setVisibility(View.VISIBLE);
		nobtn.setText(title);
		nobtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				negativeClickListner.onClick(v);
			}
		});
		return this;
	}

	public MyAlertDialog setCancelButton(View.OnClickListener cancelClickListener){
		return setCancelButton(cancelClickListener, Utility.getTrans(R.string.surrend));
	}

	public MyAlertDialog setCancelButton(View.OnClickListener cancelClickListener, String title){
		Button cancelbtn = dialog.findViewById(R.id.cancelbtn);
		// The whole cancel layout is made visible, not just the button, so the button appears
		// together with its container.
		RelativeLayout cancellayout = dialog.findViewById(R.id.cancellayout);
		cancellayout.setVisibility(View.VISIBLE);

		cancelbtn.setText(title);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cancelClickListener.onClick(v);
			}
		});
		return this;
	}

	public MyAlertDialog setNegativeButton(View.OnClickListener negativeClickListner) {
		return setNegativeButton(negativeClickListner, Utility.getTrans(R.string.cancel));
	}

	public MyAlertDialog show() {
		dialog.show();
		return this;
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public EditText getInput(){
		// Each call makes the field visible and returns the same view; keep the reference to read
		// its text when a button is pressed.
		EditText editText = dialog.findViewById(R.id.input1);
		editText.setVisibility(View.VISIBLE);
		return editText;
	}

}
