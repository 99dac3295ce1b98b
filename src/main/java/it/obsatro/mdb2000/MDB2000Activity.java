/*
 * Shows a searchable list of patients that loads through a CursorLoader from the content provider
 * and has an alphabetic fast-scroll index, plus an options menu that opens the app's other
 * screens. On create it may open settings or the disclaimer, and it asks for the saved lock
 * pattern when the application is not yet unlocked. The refresh action downloads three CSV files
 * one after another. A DownloadManager completion broadcast starts an UpdatePazientiThread for
 * each file, and that thread's success message to the handler enqueues the next download. After
 * the third file the list is reloaded. The download ids, the fatto flags, dm and codFisc are set
 * when the refresh is confirmed and are then read by the receiver and the handler.
 */
package it.obsatro.mdb2000;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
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
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.database.MDB2000DatabaseHelper;
import it.obsatro.mdb2000.utils.RateThisApp;
import it.obsatro.mdb2000.utils.UpdatePazientiThread;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class MDB2000Activity extends ListActivity implements SearchView.OnQueryTextListener,LoaderManager.LoaderCallbacks<Cursor> {

	  private static final int _ReqCreatePattern = 0;
	  /**
	   * Request code for the lock pattern comparison; onActivityResult finishes the activity on
	   * any result other than RESULT_OK for it.
	   */
	  private static final int _ReqSignIn =1312; 
	  
	  /**
	   * Read from preferences in onCreate and read again on each confirmed refresh; the trimmed
	   * codFisc forms the CSV file names and is encoded into the agenda page address.
	   */
	  String codFisc , codReg;
	
		// adattatore della lista pazienti (con indicizzatore alfabetico)
		private SimpleCursorAdapter adapter;
	
		// per la ricerca
		SearchView searchView;
		/**
		 * A null value means no filter, so the plain patient URI is queried; otherwise it holds
		 * the uppercased, trimmed search text that is appended to the filter URI.
		 */
		String mCurFilter;
		
		/**
		 * Time in milliseconds of the last back press that showed the exit toast; it starts at
		 * zero, so the first press always shows the toast.
		 */
		public long lastBackPressTime;
	
		/**
		 * Application-wide object holding the disclaimer flag and the unlocked state, so both
		 * survive the activity being recreated.
		 */
		_MDB2000Application appState;
	
		private WebView wv;
		private BroadcastReceiver receiver;
		
			
		/**
		 * The ids returned by dm.enqueue; the receiver compares each completion broadcast's
		 * EXTRA_DOWNLOAD_ID with them to decide which import to start.
		 */
		public long idPazSISS;
		public long idTerap;
		public long idProblemi;
		public DownloadManager dm;
		
		private Toast toastExit;
		
		/**
		 * Each flag is 0 until the completion broadcast for its download has been handled, then 1,
		 * so a repeated broadcast for the same id is ignored; all three are reset to 0 at each
		 * confirmed refresh.
		 */
		private int fatto1,fatto2,fatto3;
		
		// serve a riprodurre l'animazione dell'icona refresh (spostata nella class-scope)
		Menu myMenu;
		MenuItem refreshItem;
		/**
		 * Inflated on first use and reused on every later refresh.
		 */
		private View mRefreshIndeterminateProgressView = null;
	
		ProgressDialog pd;
	    String savedPattern;
		
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pazienti);
	    
	    SharedPreferences appSettings; 	    
	    appSettings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	    
	    	    
		codReg = appSettings.getString("CodReg", "");
		codFisc= appSettings.getString("CodFisc", "");
		
		// Settings open when no pattern is saved or ChiediTraccia is false; startActivity does not
		// stop this method, so the rest of the setup still runs underneath.
		if ( (appSettings.getString("Pattern", "").isEmpty())||(appSettings.getBoolean("ChiediTraccia", false)==false)){
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
		}
		savedPattern = appSettings.getString("Pattern", "");
		
		appState = ((_MDB2000Application)getApplicationContext());
				
        // The app-level flag is set before the disclaimer starts, so a recreation in the same
        // process does not show it twice; the rating prompt runs only once the disclaimer counts
        // as accepted.
        if (appSettings.getBoolean("scaricaSW", false)||appState.getScaricaSW()) 
        {
        	// disclaimer già accettato
        	RateThisApp.app_launched(this); 
        }
        else 
        {
             //Show the disclaimer Activity
             Intent intent = new Intent(this, DisclaimerActivity.class); 
             appState.setScaricaSW(true);
             startActivity(intent);
        }
		
		// Asks for the pattern only when one is saved and the app is not yet unlocked; the result
		// sets the state true, and the state goes back to false only when the user exits with
		// back.
		if (!savedPattern.isEmpty()&&!appState.getState())
		{
		
			Intent intent = new Intent(this, LockPatternActivity.class);
	        intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.ComparePattern);
			intent.putExtra(LockPatternActivity._Pattern, savedPattern);
			startActivityForResult(intent, _ReqSignIn);
		}
		
		getListView().setDividerHeight(2);
	    getListView().setFastScrollEnabled(true);
	    
	    // Starts loader 0 and attaches the adapter, which stays empty until onLoadFinished
	    // delivers a cursor.
	    fillData();	 

	    wv = (WebView) findViewById(R.id.webViewBanner);
	    wv.setVisibility(View.GONE);
		

		// Created here but registered only when the user confirms a refresh, so broadcasts reach
		// it only during an import.
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {					
					int quale;
					
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					// A broadcast counts only if its id matches a pending download not yet
					// handled; quale then selects the import (1 patients, 2 therapies, 3 problems)
					// and is also passed to the thread as its type.
					if ((downloadId==idPazSISS) &&(fatto1==0))
						{quale=1; fatto1=1;}
					
					else if((downloadId==idTerap)&&(fatto2==0))
						{quale=2; fatto2=1;}
					
					else if ((downloadId==idProblemi)&&(fatto3==0))
						{quale=3; fatto3=1;}
					
					else
						return;   // download non atteso o già gestito
					 
						
					// Reads the status row of this download; only STATUS_SUCCESSFUL goes on to
					// import, and any other status shows a toast and stops the refresh spinner.
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							
							MDB2000DatabaseHelper dbH = new MDB2000DatabaseHelper(MDB2000Activity.this);
							
							ParcelFileDescriptor file = null;
							try {
								// On FileNotFoundException the stack trace is printed and file
								// stays null, and the thread below then receives that null.
								file = dm.openDownloadedFile(downloadId);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							
							int fileUriIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
							
							if (quale==1) {
							Log.i("XX", "inizio 1° file");								
							// The thread gets the handler; its message with what=1 is what
							// enqueues the therapies download.
							Thread t1 = new UpdatePazientiThread(MDB2000Activity.this, file, handler, 1);
							t1.start();}
							else if (quale==2){
								Log.i("XX", "inizio 2");								
								Thread t2 = new UpdatePazientiThread(MDB2000Activity.this, file, handler, 2);
								t2.start();
							}
							else if (quale==3){
								Log.i("XX", "inizio 3");							
								Thread t3 = new UpdatePazientiThread(MDB2000Activity.this, file, handler, 3);
								t3.start();
							}
							
							

							dbH.close();
						}
						else
						{
							Toast.makeText(MDB2000Activity.this, "Aggiornamento non disponibile.", Toast.LENGTH_SHORT).show();
							setRefreshActionItemState(false);
						}
						}
						// Closed on both the successful and the failed status path.
						c.close();
					}
					}
		};
		
		
	}
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, which happens when no refresh was confirmed; the exception is swallowed.
		super.onDestroy();
		// il receiver è registrato solo se l'utente ha confermato un aggiornamento
		try { unregisterReceiver(receiver); } catch (IllegalArgumentException e) {}
	}

	// Handles messages sent by the import threads
    private Handler handler = new Handler() { 
    	// The Handler is built in a field initializer with the no-argument constructor, so it
    	// binds to the looper of the thread creating the activity, and this method can show toasts
    	// and restart the loader. Only what 1, 2 or 3 with arg1 equal to 1 moves the chain
    	// forward. For example, what=2 with arg1=0 falls to the last branch and no later download
    	// is enqueued.
    	@Override
    	public void handleMessage(Message message) {
    		// 1 =pazienti / 2 terapie / 3 problemi
    		if ((message.what == 1) && (message.arg1 ==1))
    		
    			{
    			Log.i("XX", "fine 1° file");
    			
    			// il primo è terminato - sblocco il secondo
    			
	    		    DownloadManager.Request request2 = new DownloadManager.Request(
			    		    	    Uri.parse(
			    		    	        getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://203.0.113.5") + "/mdbMobile/csv/terapia_"+codFisc.trim()+".csv"));
			    		    
			    		    request2.setTitle("Terapie");
	
			    		 
			    		Log.i("XX", "download file 2");
			    		    
			    		    // Stored so the receiver can recognize this download; fatto2 is still
			    		    // 0 from the reset done at confirmation.
			    		    idTerap = dm.enqueue(request2);
		    			
    				}
    		else if ((message.what == 2) && (message.arg1 ==1)) 
    		
	    		{
		    		//il secondo è terminato - sblocco terzo
	    			Log.i("XX", "fine 2° file");
		    		    DownloadManager.Request request3 = new DownloadManager.Request(
				    		    	    Uri.parse(
				    		    	        getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://203.0.113.5") + "/mdbMobile/csv/problemi_"+codFisc.trim()+".csv"));
				    		    
				    request3.setTitle("Problemi");
				    // Last download of the chain; its completion starts the type 3 import, whose
				    // success message reloads the list.
				    idProblemi = dm.enqueue(request3);
		    		}
	    		
    		else if ((message.what == 3) && (message.arg1 ==1)) 
	    		{
	    				Log.i("XX", "fine 3° file");
			    		    // Reloads the list with the current filter once all three imports have
			    		    // finished.
			    		    getLoaderManager().restartLoader(0, null, MDB2000Activity.this);
			    		  setRefreshActionItemState(false); 
	    		}
    		else {
    			// Any failure ends the chain: the user is told and the spinner goes back to the
    			// refresh icon.
    			Toast.makeText(MDB2000Activity.this, "Download failed.", Toast.LENGTH_LONG).show();
    			setRefreshActionItemState(false);
    		}
    		    
    		}
    };
    	
    	
    @SuppressLint("SetJavaScriptEnabled")
	public void showBanner() {
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	if (networkInfo != null && networkInfo.isConnected()) {
    		
    		SharedPreferences appSettings; 	    
		    appSettings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		    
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
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Width in physical pixels, sent as the w parameter.
			int width = metrics.widthPixels;
			
			
			
			wv.setWebViewClient(new WebViewClient() {
				
			  // Links tapped in the banner open in the same WebView and not in an external
			  // browser.
			  public boolean shouldOverrideUrlLoading(WebView view, String url){
			     view.loadUrl(url);
			     return true;
			  }
			  // A load error hides the banner so no error page shows above the list.
			  public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) {			        
			        // nascondo la webview!
					view.setVisibility(View.GONE);
			    }
			});
			
			wv.loadUrl("https://www.app-site.example/banner.asp?w="+width+"&cf="+Uri.encode(cF)+"&reg="+Uri.encode(regione)+"&codregione="+Uri.encode(cRegione)+"&asl="+Uri.encode(asl)+"&codasl="+Uri.encode(cAsl));
		    
    		
    	}
    	else wv.setVisibility(View.GONE);
    	
    }
      
     

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so setRefreshActionItemState can find the refresh item; calls made
        // before this runs change nothing.
        getMenuInflater().inflate(R.menu.pazienti, menu);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint("cognome nome");
        searchView.setOnQueryTextListener(this);
        
        myMenu=menu;
        refreshItem=menu.findItem(R.id.menu_refresh);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Setting an empty query with submit true passes through onQueryTextChange, which
            // restarts the loader with the empty filter; the keyboard is then hidden.
            case android.R.id.home:
            	// svuota la ricerca e nasconde la tastiera
                searchView.setQuery("", true);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                result = true;
                break;
           
            case R.id.menu_refresh:
            	
            	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            	alert.setTitle("Conferma aggiornamento");
            	alert.setMessage("Importare ora i pazienti?");
            	
            	alert.setPositiveButton("Si, procedi.", new DialogInterface.OnClickListener() {

        	      // The receiver is registered before the first enqueue, so the completion
        	      // broadcast cannot be missed. The codes are read again because settings may have
        	      // changed since onCreate, and the flags are reset so ids from this refresh are
        	      // accepted.
        	      public void onClick(DialogInterface dialog, int whichButton) {
        	    	// se l'utente conferma, allora carico il file...
        	    	  
        	    	registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            	    setRefreshActionItemState(true);
            	    
            	    // copiare i pazienti, se l'utente ha confermato !
            	    SharedPreferences appSettings;
            		appSettings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
					
            		codReg = appSettings.getString("CodReg", "");
            		codFisc= appSettings.getString("CodFisc", "");
            		
            		fatto1=0;
            		fatto2=0;
            		fatto3=0;
 
              		dm = (DownloadManager) MDB2000Activity.this.getSystemService(DOWNLOAD_SERVICE);
            		
            		
            		// copio i pazienti
            		DownloadManager.Request request = new DownloadManager.Request(
            		    Uri.parse(
            		        appSettings.getString("server", "https://203.0.113.5") + "/mdbMobile/csv/pazienti_"+codFisc.trim()+".csv"));
            		    
            		    
            		    request.setTitle("Pazienti");
            		   	// First of the three chained downloads; the later two are enqueued only by
            		   	// the handler.
            		   	idPazSISS = dm.enqueue(request);
            		    
            		
            	}
            	}); 
            
            	// pulsante NO

            	alert.setNegativeButton("No, non ora.", new DialogInterface.OnClickListener() {
            	
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// Canceled.
            	}
            	});
            	
            	alert.show();
            	
            	result = true;
                break;
            
                case R.id.menu_help :
                	
                	// Opens the help page in an external browser.
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/help/Android/2.html"));
                	startActivity(browserIntent);
			    	
			    	result = true;
			    	break;
			    
			    case R.id.menu_settings :
			    	Intent intn=new Intent(getApplicationContext(),SettingsActivity.class);			    	
			    	startActivity(intn);
			    	result = true;
			    	break;
		            
                case R.id.menu_ricette :
                	Intent intn0=new Intent(getApplicationContext(),EsitiRicetteActivity.class);			    	
			    	startActivity(intn0);
			    	result = true;
			    	break;
                	 
                case R.id.menu_visite :
                	Intent intn1=new Intent(getApplicationContext(),RiepilogoVisiteActivity.class);			    	
			    	startActivity(intn1);
			    	result = true;
			    	break;
                
                case R.id.menu_prontuario :
                	Intent intn2=new Intent(getApplicationContext(),ProntuarioActivity.class);
			    	
			    	// Passes the consultazione extra as "SI" to the drug list screen.
			    	intn2.putExtra("consultazione", "SI");
			    	startActivity(intn2);
			    	result = true;
			    	break;
		    			    	

			    
			    case R.id.menu_agenda :
			    	
                	Intent browserAmbVirtIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                	// Uses codFisc as last read, either in onCreate or at the latest confirmed
                	// refresh.
                	browserAmbVirtIntent.putExtra("pagina", "https://www.agenda-site.example/giornataCELL.asp?cf="+Uri.encode(codFisc));
                	browserAmbVirtIntent.putExtra("titolo", "Agenda Appuntamenti");
                
                	startActivity(browserAmbVirtIntent);
			    	
			    	result = true;
			    	break;
		    			    				    
                                
            default:
                // Items not handled here go to the default handling.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
	/**
	 * Replaces the refresh item's action view with an indeterminate progress view while
	 * refreshing, and sets it to null to show the icon again; it does nothing until the menu
	 * exists.
	 */
	public void setRefreshActionItemState(boolean refreshing) {
		// Uses the ActionBar's ActionView to show progress
		// in place of the refresh button.
		if (myMenu != null) {
			final MenuItem refreshItem = myMenu .findItem(R.id.menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					if(mRefreshIndeterminateProgressView == null) {
						LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
					}
			    	refreshItem.setActionView(mRefreshIndeterminateProgressView);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}
	
	   @Override
	 public void onBackPressed() {
			// Exit needs two presses within 2000 ms. For example, a press at 10000 ms shows the
			// toast and stores 10000; a press at 11500 ms exits because 10000 is not below 9500; a
			// press at 12500 ms instead shows the toast again. Exiting clears the unlocked state,
			// so the next launch asks for the pattern.
			if (lastBackPressTime < System.currentTimeMillis() - 2000) {
				
				toastExit = Toast.makeText(this, "Premere nuovamente per uscire", Toast.LENGTH_SHORT);
				toastExit.show();
				lastBackPressTime = System.currentTimeMillis();
			} 
			
			else {
				if (toastExit != null) {
					toastExit.cancel();
				}
				appState.setState(false);
				super.onBackPressed();        
			}
		}
	

	
/**
 * Reports false below Gingerbread, false when the system downloads list activity does not resolve,
 * and false on any exception while checking.
 */
public static boolean isDownloadManagerAvailable(Context context) {
    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// A cancelled or failed pattern check closes the list, so patient data stays hidden.
		case _ReqSignIn:
			if (resultCode == RESULT_OK) {          				
				appState.setState(true);


			} else finish();
			break;						

		default:
			break;
		}
	}
		
		
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intn=new Intent(getApplicationContext(),PazienteActivity.class);
		// The row id of the clicked patient, passed as a string extra.
		intn.putExtra("idPaz", ""+id);
		startActivity(intn);
	}	
		
	

/**
 * Maps the paz and dataITA columns to the row's title and subtitle in that order. The adapter
 * starts with no cursor and is filled in by onLoadFinished.
 */
private void fillData() {
	// Fields from the database (projection)
	String[] from = new String[] { "paz", "dataITA"};
	
//	text1 = paz , text2 ; dataita

	// Fields on the UI to which we map
	// identifica semplicemente gli elementi dei campi del layout che voglio  siano valorizzati col contenuto dei singoli campi della tupla, nell'ordine
	int[] to = new int[] { R.id.item_title,R.id.item_subtitle };

	// Prepare the loader.  Either re-connect with an existing one,
	// or start a new one.
	getLoaderManager().initLoader(0, null, this);
	adapter = new MyCursorAdapter(this,R.layout.listitem_paziente, null, from, to);

	setListAdapter(adapter);
}
	
// uso da LoaderManager *************************************************************************************************************************************************************************
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		Uri baseUri;
	    // dataITA rebuilds nascitaData as day/month/year from its last two characters, characters
	    // 5–6 and the first four; for example "19650312" becomes "12/03/1965".
	    String[] projection = new String[] { 
	    		"_id",
	    		"cognome || ' ' || nome as paz ",	    			    		
	    		"SUBSTR(nascitaData,-2) || '/' || SUBSTR(nascitaData,5,2)|| '/' || SUBSTR(nascitaData,1,4) as dataITA"

	    	};

	    // The encoded filter text is appended as a path segment of the filter URI.
	    if (mCurFilter != null) {
	        baseUri = Uri.withAppendedPath(MDB2000ContentProvider.PAZIENTI_FILTER_URI, Uri.encode(mCurFilter));
	        
	    } else {
	        baseUri = MDB2000ContentProvider.PAZIENTI_URI;
	    }

		
		// Rows are sorted by the same surname-then-name string shown as paz.
		CursorLoader cursorLoader = new CursorLoader(this,
				baseUri, projection, null, null,
				"cognome || ' ' || nome");
				
		 return cursorLoader;

	}

	/**
	 * Rebuilt on every load and read by MyCursorAdapter for fast scroll; it is null before the
	 * first load finishes.
	 */
	AlphabetIndexer alphaIndexer;
	
	/**
	 * The indexer is rebuilt over the new cursor's paz column so that fast-scroll sections match
	 * the rows shown. Its alphabet starts with a space before A to Z.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		adapter.swapCursor(data);
		
		
		//*** gestione array indexer ********************************************************
		
			// ci serve se istanziamo l'oggetto madre e il SectionIndexer
			
			alphaIndexer = new AlphabetIndexer(data, data.getColumnIndex("paz"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	    // This is called when the last Cursor provided to onLoadFinished()
	    // above is about to be closed.  We need to make sure we are no
	    // longer using it.
		adapter.swapCursor(null);
	}
	
	@Override
	  public boolean onQueryTextChange(String newText) {
	        // Called when the action bar search text has changed.  Update
	        // the search filter, and restart the loader to do a new query
	        // with this filter.
	        
	        String newFilter;      
	        
	        // stringa convertita in maiuscolo, senza spazi esterni (gli apici li raddoppia il provider)
	        newFilter = newText.toUpperCase(Locale.ITALIAN).trim();
	        
	        
	        if (mCurFilter == null && newFilter == null ) {
	            return false;
	        }
	        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
	            return false;
	        }
	    
	      mCurFilter = newFilter;
	      getLoaderManager().restartLoader(0, null, this);
	      return false;
	    }

	 @Override
     public boolean onQueryTextSubmit(String query) {

              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

          return true;
      }

	 
	 
	 /**
	  * Passes the SectionIndexer calls to the activity's current alphaIndexer, so the fast-scroll
	  * sections follow the most recently loaded cursor.
	  */
	 class MyCursorAdapter extends SimpleCursorAdapter implements SectionIndexer{
		 
		 public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		   super(context, layout, c, from, to,0);
		  }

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
		  
		 }
	 

	 
	 } // fine ACTIVITY
