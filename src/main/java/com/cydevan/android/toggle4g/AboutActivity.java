/*
 * Shows a static about screen: onCreate inflates the about layout, fills the title, three text
 * views and the close button from string resources, and registers the activity as the button's
 * listener, so onClick just finishes and returns to whichever screen started it.
 */
package com.cydevan.android.toggle4g;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.about);
		
		TextView title = findViewById(R.id.about_title);
		title.setText(R.string.about_title);
		
		TextView text1 = findViewById(R.id.about_text1);
		text1.setText(R.string.about_text1);

		TextView text2 = findViewById(R.id.about_text2);
		text2.setText(R.string.about_text2);

		TextView text3 = findViewById(R.id.about_text3);
		text3.setText(R.string.about_text3);

		Button okButton = findViewById(R.id.about_close_button);
		okButton.setText(R.string.about_close_button);
		okButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
