/*
 * Form for writing a new comment or editing a local draft. The result is saved through
 * DBAdapter_Comment as unpublished, so CommentActivity's next synchronisation uploads it. onCreate
 * prefills the nickname from the device account name, then overwrites the fields from the intent
 * when edition is true; a non-zero id extra turns the save into an update. onClick validates the
 * form, writes the row with the current time and device version, returns RESULT_OK and finishes.
 */
package com.zalteto.remotecomputer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalteto.HospitalMapGoogleSide.model.DBAdapter_Comment;

import java.sql.Timestamp;
import java.util.regex.Pattern;

// Activité gérant la la soumission d'un commentaire à envoyer sur le serveur
public class NewCommentActivity extends Activity implements View.OnClickListener {
    /** Titre */
    EditText title;
    /** Description*/
    EditText description;
    /** Nickname */
    EditText pseudonyme;
    /** Bouton de validation */
    ImageButton next;
    /** DBAdapter */
    DBAdapter_Comment db;
    /** Identifiant du commentaire edite, 0 pour un nouveau */
    private int id = 0;
    
   @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcomment);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		title = (EditText) this.findViewById(R.id.newCommentTitle);
		description = (EditText) this.findViewById(R.id.newCommentDescrip);
		pseudonyme = (EditText) this.findViewById(R.id.newCommentPseudo);
		// Uses the part before @ of the first account name that looks like an email; with no such
		// account, getEmail returns an empty string and the field starts blank.
		pseudonyme.setText(getEmail(getApplicationContext()).split("@")[0]);
		
		next = (ImageButton) this.findViewById(R.id.newCommentNext);
		next.setOnClickListener(this);
		
		db = new DBAdapter_Comment(this);
        db.open();
		
		Bundle extra = getIntent().getExtras();
		// Extras are absent when the activity is started without them; in that case, or when
		// edition is false, id stays 0 and the form is blank apart from the nickname.
		if (extra!=null && extra.getBoolean("edition")) {
			// Getting intent
			id = extra.getInt("id");
			title.setText(extra.getString("title"));
			description.setText(extra.getString("description"));
			pseudonyme.setText(extra.getString("pseudonyme"));
		}
	}
   
   @Override
    protected void onDestroy() {
    	db.close();
    	
    	super.onDestroy();
    }

	@Override
	public void onClick(View view) {
		// Title and nickname go to not-null columns, so both are required; the description may be
		// empty.
		if (title.getText().toString().equals("") || pseudonyme.getText().toString().equals("")) {
			Toast.makeText(NewCommentActivity.this, R.string.new_comment_activity_error_nopseudo_no_title, Toast.LENGTH_LONG).show();
			return;
		}
		// An id of 0 inserts a new draft; any other id updates that row, refreshing its date and
		// marking it unpublished again. The version text combines Build.VERSION.CODENAME and
		// RELEASE.
		if (id== 0)
			db.insertComment(title.getText().toString(), description.getText().toString(), new Timestamp(System.currentTimeMillis()).toString(), pseudonyme.getText().toString(), "android "+Build.VERSION.CODENAME+" ("+Build.VERSION.RELEASE+")", "false");
		else db.update(id,title.getText().toString(), description.getText().toString(), new Timestamp(System.currentTimeMillis()).toString(), pseudonyme.getText().toString(), "android "+Build.VERSION.CODENAME+" ("+Build.VERSION.RELEASE+")", "false");
	
		// CommentActivity rebuilds itself only on RESULT_OK for request code 10013.
		setResult(Activity.RESULT_OK);
		
		finish();
	}
	
	/**
	 * Returns the first account name that matches Patterns.EMAIL_ADDRESS, in the order
	 * AccountManager lists accounts, or an empty string when none matches.
	 */
	public static String getEmail(Context context) {
	    Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
	    Account[] accounts = AccountManager.get(context).getAccounts();
	    for (Account account : accounts) {
	      if (emailPattern.matcher(account.name).matches()) {
	        return account.name;
	      }
	    }
	    return "";
	 }
}
