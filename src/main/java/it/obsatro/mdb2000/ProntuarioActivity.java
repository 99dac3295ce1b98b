/*
 * Lists drugs from the content provider. The list can be narrowed by search text and by
 * active-ingredient code. Depending on consultation mode, a chosen drug's id goes back to the
 * caller or its detail sheet opens. Loader 0 builds its query from mCurFilter and codPrincipio;
 * any change to either restarts it, and onLoadFinished swaps the new cursor into the adapter and
 * rebuilds the alphabet indexer behind fast scroll. The refresh item downloads a CSV, the receiver
 * passes the finished file to UpdateFarmaciThread, and the handler reloads the list when the
 * thread reports back.
 */
package it.obsatro.mdb2000;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.database.MDB2000DatabaseHelper;
import it.obsatro.mdb2000.utils.UpdateFarmaciThread;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Loader callbacks and the search listener both live here, so every query change goes through
 * restartLoader(0, null, this) on this activity.
 */
public class ProntuarioActivity extends ListActivity implements OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    private ProntuarioAdapter adapter;
	private BroadcastReceiver receiver;
	/**
	 * Download id returned by enqueue; the receiver only reacts to completion broadcasts carrying
	 * this id.
	 */
	private long idProntuario;
	/**
	 * Set to 0 when an update is confirmed and to 1 on the first matching completion broadcast, so
	 * one download starts at most one update thread.
	 */
	private int fatto;
	public DownloadManager dm;
	/**
	 * True when the caller passed any "consultazione" extra. Taps then open the detail sheet
	 * instead of returning a result, and the "Inserisci in terapia" menu entry is hidden.
	 */
	private boolean consultazione = false;
	/**
	 * Rebuilt on every load; the adapter's section methods delegate to it, so it is null until the
	 * first cursor arrives.
	 */
	AlphabetIndexer alphaIndexer;
    SearchView searchView;
    /**
     * Uppercased, trimmed search text; null until the search box first changes.
     */
    String mCurFilter;
    Menu myMenu;
    MenuItem refreshItem;
    /**
     * When non-null, the query keeps only rows whose cod_principio equals it. It comes from the
     * "Molecola" extra, is replaced by "Mostra equivalenti" and is cleared by Back.
     */
    String codPrincipio = null;
    /**
     * Inflated once on the first refresh and reused on later ones.
     */
    private View mRefreshIndeterminateProgressView = null;
    private WebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prontuario);
        // With no "Molecola" extra this is null and the unfiltered list loads.
        this.codPrincipio = this.getIntent().getExtras().getString("Molecola");
        // Only the extra's presence is checked; its value is ignored.
        if (this.getIntent().getExtras().getString("consultazione") != null) this.consultazione = true;
        
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setDisplayShowHomeEnabled(true);
    	getListView().setDividerHeight(2);
    	getListView().setFastScrollEnabled(true);
        
        // Starts the loader and installs an adapter with no cursor; rows appear once
        // onLoadFinished swaps the cursor in.
        fillData();
        
        this.wv = (WebView) findViewById(R.id.webViewBanner);
		// The banner is loaded only in portrait; in landscape the WebView is hidden.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			showBanner();
		} else
			wv.setVisibility(View.GONE);

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        
        this.receiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context,Intent intent) {
    			String action = intent.getAction();
    			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
    			{
    		        // Defaults to 0 when the broadcast carries no id.
    		        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
    		        // Checking both values ignores broadcasts for other downloads and repeated
    		        // broadcasts for this one.
    		        if ( reference == idProntuario && fatto == 0) {
    		        	fatto = 1;
    		            Query query = new Query();
    		            query.setFilterById(reference);
    		            // Asks the DownloadManager for the final status of this download only.
    		            Cursor c = dm.query(query);    
    		            if (c.moveToFirst()) {
    		                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
    		                // On success the opened file and the handler go to the update thread,
    		                // which reports its outcome as a Message.
    		                if ( DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex) ) {
    		                	MDB2000DatabaseHelper dbH = new MDB2000DatabaseHelper(ProntuarioActivity.this);
    		                	ParcelFileDescriptor file = null;
    		                	try {
    		                		// If opening fails, the stack trace is printed and the thread
    		                		// receives null.
    		                		file = dm.openDownloadedFile(reference);
    		                	} catch (FileNotFoundException e) {
    		                		e.printStackTrace();
    		                	}
    		                	UpdateFarmaciThread t = new UpdateFarmaciThread(ProntuarioActivity.this, file, ProntuarioActivity.this.handler);
    		                	t.start();
    		                	dbH.close();
    		                }
    		                else {
    		                	// The handler will not be called on this path, so the spinner is
    		                	// stopped here.
    		                	Toast.makeText(ProntuarioActivity.this, "Aggiornamento non disponibile.", Toast.LENGTH_SHORT).show();
    		                	setRefreshActionItemState(false);
    		                }
    		            }
    		            c.close();
   		        }
    		        
    		}}
    	};
    
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept in myMenu so setRefreshActionItemState can find the refresh item; until
		// this runs, that method does nothing.
		getMenuInflater().inflate(R.menu.pazienti, menu);
		
	    // Configure the search info and add any event listeners
	    searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
	    searchView.setOnQueryTextListener(this);
	    this.myMenu = menu;
	    this.refreshItem = menu.findItem(R.id.menu_refresh);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		case R.id.menu_refresh:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Conferma aggiornamento");
			alert.setMessage("Aggiornare ora il prontuario farmaceutico?");
			alert.setPositiveButton("Si, procedi.",new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					// The receiver is registered only on confirmation, which is why onDestroy
					// tolerates it never having been registered.
					ProntuarioActivity.this.registerReceiver(ProntuarioActivity.this.receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		        	ProntuarioActivity.this.setRefreshActionItemState(true);
					// Reset so the completion of this new download is processed.
					fatto = 0;
			    	ProntuarioActivity.this.dm = (DownloadManager) ProntuarioActivity.this.getSystemService(DOWNLOAD_SERVICE);
					// The server base comes from the "server" preference, with a fixed default
					// when absent, and the CSV path is appended to it.
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://203.0.113.5") + "/mobile/csv/farmaci.csv"));
					request.setTitle("Prontuario Farmaceutico");					        
					// Stored so the receiver can match the completion broadcast to this request.
					idProntuario = dm.enqueue(request);
					}});
			alert.setNegativeButton("No, non ora.", new DialogInterface.OnClickListener() {
				// Declining does nothing: no receiver, spinner or download.
				public void onClick(DialogInterface dialog, int whichButton) {
					}});
				alert.show();
				handled = true;
		        break;
		    case R.id.menu_help:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.medsoftware.example/help/Android/prontuario.html"));
				startActivity(browserIntent);
				handled = true;
				break;
		    case R.id.menu_settings:
				Intent intn = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intn);
				handled = true;
				break;
			default:
		    	handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		// Item ids 0, 1 and 2 are the cases switched on in onContextItemSelected.
		menu.add(0, 0, 0, "Mostra equivalenti");
        menu.add(0, 1, 0, "Apri scheda farmaco");
        if (!this.consultazione) menu.add(0, 2, 0, "Inserisci in terapia");
        
    }
     
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterContextMenuInfo info;
        
        try {
             // Menu info that is not adapter info makes the method return false without acting.
             info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
 
            // Row id of the long-pressed item, used as the _id value in every branch below.
            long id = this.getListAdapter().getItemId(info.position);

            int menuItemIndex = item.getItemId();
             Intent intn;
             switch (menuItemIndex) {
             case 0: // Mostra equivalenti
	        	 String[] projection = {"_id", "cod_principio"}; 
	        	 // Reads the drug's ingredient code; if no row matches, codPrincipio stays as it
	        	 // was. Restarting the loader then shows every drug sharing that ingredient.
	        	 Cursor c = this.getContentResolver().query(MDB2000ContentProvider.FARMACI_URI, projection, "_id=" + id, null, null);
	        	 if (c.moveToFirst()) this.codPrincipio = c.getString(1);
	        	 c.close();
	 			this.getLoaderManager().restartLoader(0, null, this);

	 			break;
                 case 1: // apri scheda farmaco
                	 intn = new Intent(getApplicationContext(), FarmacoActivity.class);
                	 intn.putExtra("idFar", id);
                	 startActivity(intn);

                 break;
                 case 2: // seleziona farmaco
                	 // Selection mode: the caller receives idFar with RESULT_OK and this screen
                	 // closes.
                	 Intent intnReturn = new Intent();
                	 intnReturn.putExtra("idFar", id);
                	 setResult(Activity.RESULT_OK, intnReturn);
                	 finish();
                 break;
                 default : break;
             }
     return true;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Outside consultation a tap returns the row id to the caller; in consultation it opens
        // the detail sheet without finishing.
        if (!this.consultazione) {
			super.onListItemClick(l, v, position, id);
			Intent intn = new Intent();
			intn.putExtra("idFar", id);
			setResult(Activity.RESULT_OK, intn);
			finish();
        } else {	 // Consultazione: apro la scheda farmaco
        	Intent intn = new Intent(getApplicationContext(), FarmacoActivity.class);
       	    intn.putExtra("idFar", id);
        	startActivity(intn);
        }
    }

    @Override
    public void onBackPressed() {
        // While an ingredient filter is active, Back clears it and reloads the full list, and a
        // second Back leaves. For example, after "Mostra equivalenti" the first Back restores all
        // drugs.
        if (this.codPrincipio != null) {
        	this.codPrincipio = null;
 			this.getLoaderManager().restartLoader(0, null, this);
        } else
        	super.onBackPressed();
    }

	/**
	* Set the state of the Refresh button. If a refresh is in progress, 
	* we set the button's actionView to an indeterminate ProgressBar. Otherwise, 
	* it's set to null.
	*
	* @param refreshing True if an update is currently in progress.
	*/
	public  void setRefreshActionItemState(boolean refreshing) {
			// Nothing happens before the options menu exists or if it has no refresh item.
			if (this.myMenu != null) {
				final MenuItem refreshItem = this.myMenu.findItem(R.id.menu_refresh);
				if (refreshItem != null) {
					if (refreshing) {
						if (mRefreshIndeterminateProgressView == null) {
			                LayoutInflater inflater = (LayoutInflater) getApplicationContext().
			                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                    mRefreshIndeterminateProgressView = inflater.inflate(
			                            R.layout.actionbar_indeterminate_progress, null);
			                }
						refreshItem.setActionView(mRefreshIndeterminateProgressView);
					} else {
						refreshItem.setActionView(null);
					}
				}
			}
	}
	
	/**
	 * Returns false below Gingerbread, when no activity resolves for the downloads list component,
	 * or when any exception is thrown; otherwise it returns true if at least one activity matches.
	 */
	public static boolean isDownloadManagerAvailable(Context context) {
	    try {
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
	            return false;
	        }
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
	                PackageManager.MATCH_DEFAULT_ONLY);
	        return list.size() > 0;
	    } catch (Exception e) {
	        return false;
	    }
	}

    @Override
    protected void onDestroy() {
    	// Unregistering throws IllegalArgumentException when no update was confirmed; that
    	// exception is swallowed.
    	super.onDestroy();
    	// il receiver è registrato solo se l'utente ha confermato un aggiornamento
    	try { unregisterReceiver(receiver); } catch (IllegalArgumentException e) {}
    }

    /**
     * Created with the activity, so messages are handled on that thread. Only what == 5 with arg1
     * == 1 counts as success and reloads the list; any other message shows the failure toast. Both
     * paths stop the spinner.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
			if (msg.what == 5 && msg.arg1 == 1) {
				ProntuarioActivity.this.getLoaderManager().restartLoader(0, null, ProntuarioActivity.this);
				ProntuarioActivity.this.setRefreshActionItemState(false);
			} else {
	        	Toast.makeText(ProntuarioActivity.this, "Aggiornamento fallito, prego riprovare.", Toast.LENGTH_LONG).show();
				ProntuarioActivity.this.setRefreshActionItemState(false);
			}
        }
    };
	
    /**
     * The from and to arrays pair up by position: far to the title, prz to the price, principio to
     * the ingredient, forma to the icon view.
     */
    private void fillData() {
    	// Fields from the database
    	String[] from = new String[] { "far", "prz", "principio", "forma" };
    	
    	// The loader is shared with every restartLoader call in this class, all of which use id 0.
    	this.getLoaderManager().initLoader(0, null, this);
    	
    	// Fields on the UI to which we map
    	int[] to = new int[] { R.id.item_title, R.id.txtPrezzo, R.id.txtPrincipio, R.id.imgForma };

    	// The icon bound from forma is overwritten by ProntuarioAdapter.getView after binding.
    	adapter = new ProntuarioAdapter(this, R.layout.listitem_farmaco, null, from, to);
    	
    	setListAdapter(adapter);

    }
  
    
 @Override
 public Loader<Cursor> onCreateLoader(int id, Bundle args) {
     // Only one Loader is used, so the ID is ignored.
     // First, pick the base URI to use depending on whether we are
     // currently filtering.

     // Then create and return a CursorLoader that will take care of
     // creating a Cursor for the data being displayed.
     String select = null;
 	 // Column order matters: getView reads index 2 as classe and index 4 as forma. The aliases far
 	 // and prz match the adapter's from array, and prz prefixes the price, so 12.5 becomes "€
 	 // 12.5".
 	 String[] projection = {BaseColumns._ID, "farmaco as far ", "classe", "principio", "forma", "'€ ' || prezzo as prz", "tipo_prodotto"};

     Uri baseUri;
     // Search text is URI-encoded into the filter URI's path rather than passed as a selection.
     if (this.mCurFilter != null) {
         baseUri = Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_FILTER_URI,
        		 Uri.encode(this.mCurFilter));
     } else {
         baseUri = MDB2000ContentProvider.FARMACI_URI;
     }
     
     
     if (this.codPrincipio != null) {
    	 // Single quotes are doubled for the SQL literal, so a code O'X becomes
    	 // cod_principio='O''X'.
    	 select = "cod_principio='" + this.codPrincipio.replace("'", "''") + "'"; 
     }
 	
     // Rows are sorted by farmaco, which keeps the alphabet indexer's sections in list order.
     return new CursorLoader(this, baseUri, projection, select, null, "farmaco");
 }


	public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = newText.toUpperCase(Locale.ITALY).trim();
        // An unchanged filter returns without reloading. For example, typing "  aspirina " after
        // "ASPIRINA" is already applied yields the same uppercased, trimmed text.
        if ((this.mCurFilter == null && newFilter == null) || (this.mCurFilter != null && 
        		this.mCurFilter.equals(newFilter))) {
            return false;
        }
        this.mCurFilter = newFilter;
         
        getLoaderManager().restartLoader(0, null, this);
        // Returning false leaves the SearchView's default handling in place.
        return false;
	}

	public boolean onQueryTextSubmit(String query) {
        // Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(
			      Context.INPUT_METHOD_SERVICE);
	    // Filtering already happens on each text change, so submitting only hides the keyboard.
	    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		return true;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes it.
		adapter.swapCursor(data);
		// Sections are a space followed by A–Z, indexed over the far column.
		alphaIndexer = new AlphabetIndexer(data, data.getColumnIndex("far"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so the loader can release the old cursor.
		adapter.swapCursor(null);
	}
	
	/**
	 * Adds fast-scroll sections through the activity's alphaIndexer, plus per-row colour and icon.
	 */
	private class ProntuarioAdapter extends SimpleCursorAdapter implements SectionIndexer {
        
        public ProntuarioAdapter(Context context, int layout, Cursor c,
                        String[] from, int[] to) {
                super(context, layout, c, from, to, 0);
        }
        
        /**
         * Delegates to the indexer rebuilt on each load, so section positions always follow the
         * current cursor.
         */
        @Override
        public int getPositionForSection(int section) {
                return alphaIndexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
                return alphaIndexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
                return alphaIndexer.getSections();
        }    
        
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		// The adapter has already moved its cursor to this position, so getCursor() reads this
    		// row's columns below.
    		View row = super.getView(position, convertView, parent);
    		ImageView icon = (ImageView) row.findViewById(R.id.imgForma);
    		TextView farmaco = (TextView) row.findViewById(R.id.item_title);
    		Cursor cur = this.getCursor();
			// Color by class, icon by pharmaceutical form
			if (cur.getString(2).equalsIgnoreCase("A")) {
				farmaco.setTextColor(getResources().getColor(R.color.verde_scuro));
			} else {
				farmaco.setTextColor(getResources().getColor(R.color.rosso_scuro));
			}
			// Branches are tested in order and the first match wins. Some use substrings, some
			// exact equality. For example, "Compresse rivestite" contains "compresse" and gets the
			// tablet icon, while "Gel" equals "gel" and gets the tube icon.
			if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("compresse") >= 0 || 
				cur.getString(4).toLowerCase(Locale.ITALY).indexOf("capsu") >= 0 || 
				cur.getString(4).toLowerCase(Locale.ITALY).indexOf("pastigl") >= 0 ) {
				icon.setImageResource(R.drawable.ic_compresse);
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).equals("sospensione os") || 
				cur.getString(4).toLowerCase(Locale.ITALY).equals("granulato")) { 
				icon.setImageResource(R.drawable.ic_bustine);
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).equals("crema") || 
					   cur.getString(4).toLowerCase(Locale.ITALY).equals("pomata") ||
					   cur.getString(4).toLowerCase(Locale.ITALY).equals("unguento") || 
					   cur.getString(4).toLowerCase(Locale.ITALY).equals("gel")) {
				icon.setImageResource(R.drawable.ic_tubetto);
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("iniett") >= 0 ||
					cur.getString(4).toLowerCase(Locale.ITALY).indexOf("fiale") >= 0) {
				icon.setImageResource(R.drawable.ic_siringa);				
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).equals("gas")) {
				icon.setImageResource(R.drawable.ic_bombola);				
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).equals("cerotti")) {
				icon.setImageResource(R.drawable.ic_cerotti);							
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("collirio") >= 0 ||
					cur.getString(4).toLowerCase(Locale.ITALY).indexOf("oftalm") >= 0) {
				icon.setImageResource(R.drawable.ic_collirio);				
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("spray") >= 0 ||
					cur.getString(4).toLowerCase(Locale.ITALY).indexOf("aerosol") >= 0) {
				icon.setImageResource(R.drawable.ic_inalatore);				
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("gocce") >= 0) {
				icon.setImageResource(R.drawable.ic_gocce);				
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("clism") >= 0) {
				icon.setImageResource(R.drawable.ic_clisma);				
			} else if (cur.getString(4).toLowerCase(Locale.ITALY).indexOf("suppost") >= 0) {
				icon.setImageResource(R.drawable.ic_supposta);				
			} else {
				// Any form matching none of the rules above gets the bottle icon.
				icon.setImageResource(R.drawable.ic_flacone);
			}
    		
    		return row;
    	}
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showBanner() {
     	// Without a connected network the banner is hidden and nothing is requested.
     	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
     	
        if (networkInfo != null && networkInfo.isConnected()) {
       		SharedPreferences appSettings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
       		// Missing preferences default to empty strings; each value is URI-encoded into the
       		// banner's query string.
       		String cF = appSettings.getString("CodFisc", "");
       		String regione = appSettings.getString("descRegione", "");
       		String asl = appSettings.getString("descASL", "");
       		String cRegione = appSettings.getString("codRegione", "");
       		String cAsl = appSettings.getString("codASL", "");
     		wv.getSettings().setJavaScriptEnabled(true);
     		wv.setBackgroundColor(Color.TRANSPARENT);
     		wv.setPadding(0, 0, 0, 0);
     		wv.setFocusable(false);
     	    wv.getSettings().setBuiltInZoomControls(false);
    	    wv.getSettings().setSupportZoom(false);
    	    wv.getSettings().setLoadWithOverviewMode(true);
    	    wv.setInitialScale(100);

    	    wv.setHorizontalScrollBarEnabled(false);
    	    wv.setVerticalScrollBarEnabled(false);
    	    
    		DisplayMetrics displaymetrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    		// Screen width in pixels is sent as the w parameter.
    		int width = displaymetrics.widthPixels;
    		
    		

    		wv.setWebViewClient(new WebViewClient() {
  			  // Returning true after loadUrl keeps followed links inside this WebView.
  			  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When user clicks a hyperlink, load in the existing WebView
                view.loadUrl(url);
                return true;
              }
    		  
    		  // Any load error hides the banner instead of showing an error page.
    		  public void  onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    			view.setVisibility(View.GONE);
    		  }
  		});

    		wv.loadUrl("https://www.medsoftware.example/banner.asp?w="+width+"&cf=" + Uri.encode(cF) + "&reg=" + Uri.encode(regione) + "&codregione=" + Uri.encode(cRegione) + "&asl=" + Uri.encode(asl) + "&codasl=" + Uri.encode(cAsl));
       		
       	} else
       		wv.setVisibility(View.GONE);
    	}

}
