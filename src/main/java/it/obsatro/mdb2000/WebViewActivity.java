/*
 * Shows in a WebView the page whose URL comes in the "pagina" intent extra, titled with the
 * "titolo" extra, and closes when the action bar Up arrow is tapped.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		// mostra tasto indietro in ActionBar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle(getIntent().getStringExtra("titolo"));

		WebView wv = (WebView) findViewById(R.id.webView);
		// i link vengono aperti nella webview e non nel browser
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra("pagina"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		// Items other than Up return false, so the default menu handling still runs for them.
		return false;
	}
}
