/*
 * Shows the sync failure text from the "errorText" extra in an alert-titled window and closes when
 * that text is tapped.
 */
package com.tortador;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class SyncErrorBox extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.sync_error_box);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_dialog_alert);
		this.setTitle(R.string.synchronizeFailure);
		TextView errorText = (TextView) this.findViewById(R.id.errorText);
		errorText.setText(getIntent().getStringExtra("errorText"));
		errorText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
