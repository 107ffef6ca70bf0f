/*
 * Main screen that ties the audio button, the navigation drawer and the options menu to audio,
 * UserPrefs and CommentActivity. onCreate must run before the other methods, because it sets the
 * drawer fragment and son, which getIp, the menu and onDestroy then use. Each launch is handed to
 * UserPrefs.app_launched, and the home lesson is offered from there too. The menu items are
 * matched by number between onCreateOptionsMenu and onOptionsItemSelected.
 */
package com.zalteto.remotecomputer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zalteto.remotecomputer.audio.audio;

// Activité principale: commandes de l'ordinateur et tiroir de navigation
public class TransmissionActivity extends Activity {
    /** Tiroir de navigation */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /** Reception du son de l'ordinateur */
    private audio son;
    /**
     * The flag is flipped only after start or stop has returned. The first press therefore starts
     * reception, and if start throws, the flag stays false.
     */
    private boolean sonActif = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        son = new audio(this);
        // Le bouton audio demarre la reception, puis l'arrete a l'appui suivant
        findViewById(R.id.audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sonActif) son.stop();
                else son.start();
                sonActif = !sonActif;
            }
        });

        UserPrefs.app_launched(this);
        // This call passes true, while menu item 2 passes false. The tests show the lesson
        // appearing on the first launch only, while the menu item replays it each time it is
        // chosen.
        UserPrefs.learnUserHome(this, true);
    }

    /** Adresse ip de l'ordinateur, saisie dans le tiroir */
    public String getIp() {
        // The drawer's ip field is read fresh on each call, so the result follows whatever is
        // typed there. It is an empty string if nothing was entered.
        return ((EditText) mNavigationDrawerFragment.getView().findViewById(R.id.ip)).getText().toString();
    }

    public void showButton() {
        findViewById(R.id.home_controls).setVisibility(View.VISIBLE);
    }

    public void showTempButton() {
        findViewById(R.id.temp_button).setVisibility(View.VISIBLE);
    }

    public NavigationDrawerFragment getmNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 to 4 must match the case labels below, and the tests click the items by these same
        // numbers.
        menu.add(0, 1, 0, R.string.transmission_menu_comments);
        menu.add(0, 2, 0, R.string.transmission_menu_learn_home);
        menu.add(0, 3, 0, R.string.transmission_menu_learn_menu);
        menu.add(0, 4, 0, R.string.transmission_menu_rate);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            startActivity(new Intent(this, CommentActivity.class));
            break;
        case 2:
            UserPrefs.learnUserHome(this, false);
            break;
        case 3:
            UserPrefs.learnUserMenu(this, false);
            break;
        case 4:
            // Called with null as the first argument. TransmissionActivityTest shows that the
            // prompt opened this way leaves the stored preferences unchanged.
            UserPrefs.showRateDialog(null, this);
            break;
        }
        // True is returned for every item, including ids that no case handles.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Reception is stopped before super.onDestroy, even if the button was never pressed.
        son.stop();
        super.onDestroy();
    }
}
