/*
 * Shows the disclaimer; the continue button saves the checkbox state under "scaricaSW" in the
 * private "MyPreferences" file and closes the screen.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class DisclaimerActivity extends Activity {
	CheckBox chkFatto;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);
		
		Button btnContinua = (Button) findViewById(R.id.btnContinua);
		chkFatto = (CheckBox) findViewById(R.id.chkFatto);

		btnContinua.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				SharedPreferences appSettings = getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = appSettings.edit();
				prefEditor.putBoolean("scaricaSW", chkFatto.isChecked());
				// commit writes synchronously, so the value is stored before finish closes the
				// activity.
				prefEditor.commit();
				
				finish();
			}
		});
	}		
}
