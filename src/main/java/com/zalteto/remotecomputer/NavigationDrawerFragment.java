package com.zalteto.remotecomputer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Tiroir de navigation: réglages de la connexion (adresse ip de l'ordinateur...). Ouvert, il
 * couvre l'accueil; fermé, il est masqué.
 */
public class NavigationDrawerFragment extends Fragment {
    /** Vue racine du tiroir */
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        return scrollView;
    }

    public boolean isDrawerOpen() {
        return scrollView.getVisibility() == View.VISIBLE;
    }

    public void openDrawer() {
        scrollView.setVisibility(View.VISIBLE);
    }

    public void closeDrawer() {
        scrollView.setVisibility(View.GONE);
    }

    /** Emplacement de la bannière de publicité */
    public View getAdView() {
        return scrollView.findViewById(R.id.adView);
    }

    public ScrollView getScrollView() {
        return scrollView;
    }
}
