/*
 * Shows the locally stored comments in a StackView, lets the user add, edit or delete them, and
 * synchronises them with the comment web service. onCreate opens DBAdapter_Comment, builds a
 * CommentAdapter over its cursor, and starts a background loop that calls launchSynchronisation
 * every half hour; the options menu can also trigger it. Each synchronisation runs on its own
 * thread. It uploads and deletes unpublished rows, stores the comments the server returns, and
 * reports through handler, where messages 1, 2 and 3 mean new data, nothing new, and failure.
 * Saved edits, deletions and new data all call recreate() so the screen is rebuilt from the
 * database.
 */
package com.zalteto.remotecomputer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.StackView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteto.HospitalMapGoogleSide.model.Comment;
import com.zalteto.HospitalMapGoogleSide.model.CommentController;
import com.zalteto.HospitalMapGoogleSide.model.ContainerComment;
import com.zalteto.HospitalMapGoogleSide.model.DBAdapter_Comment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

// Activité prnicipale: liste des enregistrements 
public class CommentActivity extends Activity {
	
	private void logMessage(String message) {
		 Log.e("message comment", message);
	 }
	
	/**
	 * Used by getView to show stored timestamps to the second, dropping their fractional part.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Row limit passed to getCommentsList when an adapter binds; the spinner overwrites it, and 0
	 * would mean no limit.
	 */
	public static int MAX_COMMENT_COUNT = 10; // Le nombrer de commentaire affiches au debut
	
	/**
	 * Sent to the server in the id field of the request Comment, as the maximum number of comments
	 * to return.
	 */
	public static int MAX_MAX_COMMENT_COUNT = 500; // La limite du nombre de commentaire possible
	
	/**
	 * In milliseconds: 1,800,000 ms is 30 minutes, the time the periodic loop sleeps between runs.
	 */
	public static int TIME_TO_WAIT_SYNCHRONIZE = 1800000; // 1/2 heure entre chaque synchro avec les sites web
    /** Vue principale, pile de commentaires */
    StackView commentView;
    /** Bouton new */
    Button telus;
    /** DBAdapter */
    DBAdapter_Comment db;
    /** Curseur de DB */
    Cursor cur;
    /**
     * A new instance is created whenever the display limit changes, because only its constructor
     * re-queries the cursor.
     */
    CommentAdapter adapter;
    
    /** Map vue --> position, utilisee pour le context menu */
    Hashtable<View, Integer> positionByView;
    /** Map position --> vue, utilisee pour getView */
    Hashtable<Integer, View> viewByPosition;
    
    /** Position de l'element du context menu */
    int contextMenuPosition = 0;
    
    /** Thread de synchronisation periodique, arrete dans onDestroy */
    Thread periodicSynchronisation;
    
    /**
     * Created once per activity and shared by the periodic loop and by menu-triggered
     * synchronisations.
     */
    final CommentController commentController = new CommentController();

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there; the
     * synchronisation threads post numeric results here instead of touching views themselves.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				Toast.makeText(CommentActivity.this, R.string.comment_activity_synchro_finished_new_update_received, Toast.LENGTH_LONG).show();
				// recreate() rebuilds the activity so a fresh adapter reads the rows just
				// inserted.
				recreate();
			} else if (msg.what==2) {
				Toast.makeText(CommentActivity.this, R.string.comment_activity_synchro_finished_nothing_received, Toast.LENGTH_LONG).show();
			} else if (msg.what==3) {
				Toast.makeText(CommentActivity.this, R.string.comment_activity_synchro_failled, Toast.LENGTH_LONG).show();
			}
		}
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_manage);
        // Keeps the screen on and hides the status bar while this activity is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	
    	// Loops until onDestroy interrupts it, starting one sync per period. launchSynchronisation
    	// runs on its own thread, so this loop only schedules. An interrupt is logged and ends it.
    	periodicSynchronisation = new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (;;) {
					logMessage("Synchronisation demarree");
					launchSynchronisation();
					try {
						Thread.sleep(TIME_TO_WAIT_SYNCHRONIZE);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
        // Recuperation des vues
        commentView = (StackView) this.findViewById(R.id.commentStack);
        telus = (Button) this.findViewById(R.id.telus);
        
        positionByView = new Hashtable<View, Integer>();
        viewByPosition = new Hashtable<Integer, View>();
        
        // Listener pour gerer le nombre de commentaires affiches
        Spinner sp = (Spinner) this.findViewById(R.id.max_display);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The spinner position indexes the nombre_image string array, and that entry is
				// parsed as the new limit. A new adapter is then bound because re-querying happens
				// only in its constructor.
				MAX_COMMENT_COUNT = Integer.parseInt(getResources().getStringArray(R.array.nombre_image)[position]); 
				adapter = new CommentAdapter();
	            commentView.setAdapter(adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
        
        telus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommentActivity.this, NewCommentActivity.class);
				intent.putExtra("edition", false);
				// Request code 10013 is the one onActivityResult reacts to; edition false makes
				// the editor insert a new row.
				startActivityForResult(intent, 10013);
			}
		});
        
        db = new DBAdapter_Comment(this);
        // The database must be open before the adapter is built, because its constructor queries
        // db.
        db.open();
        
        adapter = new CommentAdapter();
        commentView.setAdapter(adapter);
        // Started only now, because the synchronisation reads the database opened above.
        periodicSynchronisation.start();
    }

    /**
     * Adapter gerant l'affichage des commentaires sur l'activité principale
     *
     */
    public class CommentAdapter extends BaseAdapter {
    	
    	public CommentAdapter() {
    		// Binding in the constructor makes cur ready before the StackView first calls
    		// getCount.
    		DataBind();
    	}
    	
    	public void DataBind(){
    		notifyDataSetInvalidated();
    		// cur is shared by every adapter instance and by the context menu handlers, so the
    		// previous query's cursor is closed before being replaced.
    		if (cur != null) cur.close();
             // The empty filter lists drafts and published comments together, newest first, up to
             // MAX_COMMENT_COUNT rows.
             cur = db.getCommentsList("", MAX_COMMENT_COUNT);
             notifyDataSetChanged();
         }

		@Override
		public int getCount() {
            return cur.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by cursor position; the handlers re-read the row with
			// cur.moveToPosition.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view==null) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view=inflater.inflate(R.layout.comment_item, null, false);
	            
				// Registering the activity as listener makes a long press on this view call
				// onCreateContextMenu with the view itself.
				view.setOnCreateContextMenuListener(CommentActivity.this);
			}
				
			if (cur.moveToPosition(position)) {
				TextView nomV = (TextView) view.findViewById(R.id.pseudoComment);
				TextView titreV = (TextView) view.findViewById(R.id.titreComment);
				TextView descV = (TextView) view.findViewById(R.id.descriptionComment);
				TextView dateV = (TextView) view.findViewById(R.id.dateComment);
				TextView versionV = (TextView) view.findViewById(R.id.androidVersionComment);
				
				// Column indexes follow the projection in getCommentsList: 0 _id, 1 title, 2
				// description, 3 date, 4 pseudonyme, 5 android_version, 6 publie.
				nomV.setText(cur.getString(4));
				titreV.setText(cur.getString(1));
				descV.setText(cur.getString(2));
				// The stored text is parsed back with Timestamp.valueOf, then reformatted to whole
				// seconds.
				dateV.setText(dateFormat.format(Timestamp.valueOf(cur.getString(3))));
				versionV.setText(cur.getString(5));
				
				// Pour le context menu
				if (positionByView.containsKey(view)) viewByPosition.remove(positionByView.get(view));
				if (viewByPosition.containsKey(position)) {
					positionByView.remove(viewByPosition.get(position));
					viewByPosition.remove(position);
				}
				positionByView.put(view, position);
				viewByPosition.put(position, view);
			}
			
			return view;
		}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode==10013 && resultCode==Activity.RESULT_OK) {
    		// Rebuilds the activity so the adapter re-reads the row the editor saved; a cancelled
    		// editor leaves the screen as it was.
    		recreate();
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Ids 100 and 101 are matched in onOptionsItemSelected; the context menu uses its own id
    	// 100 separately.
    	menu.add(0, 100, 0,R.string.comment_activity_menu_synchronize);
    	menu.add(0, 101, 0,R.string.comment_activity_menu_delete_all);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 100:
    		Toast.makeText(this, R.string.comment_activity_menu_synchro_started, Toast.LENGTH_SHORT).show();
    		// Returns at once; the outcome arrives later as a toast through handler.
    		launchSynchronisation();
    		break;
    	case 101:
    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	    ad.setTitle(R.string.comment_activity_menu_delete_all_confirmation);
    	    ad.setMessage(R.string.comment_activity_menu_delete_all_confirmation_message); 
    	    ad.setNegativeButton(R.string.comment_activity_menu_delete_all_confirmation_option_no, new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int which) {
    	        }
    	    });
    	    ad.setPositiveButton(R.string.comment_activity_menu_delete_all_confirmation_option_yes, new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int which) {
    	    		// Removes unsent drafts as well as downloaded comments.
    	    		db.Truncate();
    	    		Toast.makeText(CommentActivity.this, R.string.comment_activity_menu_delete_all_all_deleted, Toast.LENGTH_SHORT).show();
    	    		recreate();
    	        }
    	    });
    	    ad.show(); 
    		break;
    	}
    	return true;
    }
    
    /**
     * Starts a one-off thread that first checks that the server answers with a 3-second connect
     * timeout, then uploads and downloads.
     */
    public void launchSynchronisation() {
    	Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean flag = false;
				if (isOnline(3000)) {
					Cursor cur = null;
					try {
						
						// First sending datas
						cur = db.getCommentsList("false", 0);
						// One Comment object is refilled and reused for every row.
						Comment comm = new Comment();
						while(cur.moveToNext()) {
							comm.setTitle(cur.getString(1));
							comm.setDescription(cur.getString(2));
							// The stored text is converted to epoch milliseconds for the service.
							comm.setDate(Timestamp.valueOf(cur.getString(3)).getTime());
							comm.setPseudonyme(cur.getString(4));
							comm.setAndroid_version(cur.getString(5));
							commentController.create(comm);
							
							
							db.deleteComment(cur.getLong(0));
						}
						
						logMessage("Succesfull sending comments to online servers ...");
					} catch (Exception e) {
						Log.e("error posting comments", "Erreur... " + e.getMessage()+" \n " + e.getLocalizedMessage());
						// The failure is reported, but the download below still runs.
						handler.sendEmptyMessage(3);
					} finally {
						// Only close() is guarded by the if; cur = null runs in every case.
						if (cur!=null)cur.close();cur=null;
					}
					
					try {
						
						// Then receiving datas
						cur = db.getCommentsList("true", 1);
						
						long date = 0;
						if (cur.moveToNext()) {
							date = Timestamp.valueOf(cur.getString(3)).getTime();
						}
						
						Comment params = new Comment();
						params.setDate(date);
						params.setId(MAX_MAX_COMMENT_COUNT); //Set max
						ContainerComment res = commentController.getAllComments(params);
						// Each received comment is stored as published with its millisecond date
						// turned back into Timestamp text; flag records that at least one arrived.
						for (Comment comment : res.getcomment_list()) {
							db.insertComment(comment.getTitle(), comment.getDescription(), new java.sql.Timestamp(comment.getDate()).toString(), comment.getPseudonyme(), comment.getAndroid_version(), "true");
							flag = true;
						}
						
						logMessage("Succesfull receiving comments from online servers ...");
					} catch (Exception e) {
						Log.e("error getting comments", "Erreur... " + e.getMessage()+" \n " + e.getLocalizedMessage());
						handler.sendEmptyMessage(3);
					} finally {
						if (cur!=null)cur.close();cur=null;
					}
					
					
					// flag reflects only the download, so a failure message from the upload can be
					// followed by message 1 or 2 here.
					if (flag) handler.sendEmptyMessage(1);
					else handler.sendEmptyMessage(2);
				} else {
					logMessage("Failled to synchronize comments with online servers: No internet access...");
					handler.sendEmptyMessage(3);
				}
			}
		});
    	t.start();
    }
    
    /**
     * Reports online only when an active network is connected and rootUrl then answers with
     * exactly HTTP 200; any other code or an IOException yields false. timeout is applied to
     * connecting only.
     */
    public boolean isOnline(int timeout) {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
        	try {
	            URL url = new URL(CommentController.rootUrl);
	            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
	            urlc.setConnectTimeout(timeout);
	            urlc.connect();
	            if (urlc.getResponseCode() == 200) {        //getResponseCode returns a 3 digit code (200 == OK)
	                urlc.disconnect();
	                return true;
	            } else {
	                urlc.disconnect();
	                return false;
	            }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false; 
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.comment_activity_context_menu_title);
        menu.add(0, 100, 0, R.string.comment_activity_context_menu_edit);
        menu.add(0, 200, 1, R.string.comment_activity_context_menu_delete);
        
        // Records which cursor row the long-pressed view shows; onContextItemSelected uses it once
        // an item is picked.
        contextMenuPosition = positionByView.get(v); 
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case 100: //edit
			cur.moveToPosition(contextMenuPosition);
			// Only unpublished drafts (publie "false") can be edited; downloaded comments get the
			// toast instead.
			if (cur.getString(6).equalsIgnoreCase("false")) {
				Intent intent = new Intent(this, NewCommentActivity.class);
				intent.putExtra("edition", true);
				// The id makes the editor update this row instead of inserting a new one.
				intent.putExtra("id", cur.getInt(0));
				intent.putExtra("title", cur.getString(1));
				intent.putExtra("description", cur.getString(2));
				intent.putExtra("pseudonyme", cur.getString(4));
				intent.putExtra("publie", cur.getString(6));
				startActivityForResult(intent, 10013);
			} else Toast.makeText(this, R.string.comment_activity_contextmenu_deletion_impossible, Toast.LENGTH_LONG).show();
			
			break;
		case 200://supp
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	    ad.setTitle(R.string.comment_activity_context_delete_one_confirmation);
    	    ad.setMessage(R.string.comment_activity_context_delete_one_confirmation_message); 
    	    ad.setNegativeButton(R.string.comment_activity_menu_delete_all_confirmation_option_no, new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int which) {
    	        }
    	    });
    	    ad.setPositiveButton(R.string.comment_activity_menu_delete_all_confirmation_option_yes, new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int which) {
    	        	// Moves the shared cursor again, because getView may have moved it while the
    	        	// dialog was open.
    	        	cur.moveToPosition(contextMenuPosition);
    	        	db.deleteComment(cur.getInt(0));
    	        	Toast.makeText(CommentActivity.this, R.string.comment_activity_contextmenu_deletion_completed, Toast.LENGTH_SHORT).show();
					recreate();
    	        }
    	    });
    	    ad.show();
			break;

		default:
			break;
		}
    	return true;
    }

	@Override
    protected void onDestroy() {
    	// Interrupting wakes the periodic loop from its sleep so its thread returns; a
    	// synchronisation thread already running is not stopped.
    	periodicSynchronisation.interrupt();
    	cur.close();
    	db.close();
    	
    	super.onDestroy();
    }
}
