/*
 * Hosts the main screen: a toolbar, a navigation drawer and one container that shows either the
 * matches web page or the profile pager. onCreate binds the views, wires the toolbar and drawer
 * listener, puts the matches fragment in the container and then starts AdActivity on top, so the
 * ad screen is seen first and closing it returns here. Drawer selections swap the container
 * content and then close the drawer.
 */
package com.gardevex.app.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gardevex.app.R;
import com.gardevex.app.ui.screens.pager.PagerFragment;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    private NavigationView navigationView;
    private Toolbar toolbar;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setupToolbar();
        setupUI();
        startActivity(new Intent(this, AdActivity.class));
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // An empty title keeps the toolbar from showing the activity label.
        setTitle("");
        navigationView.setNavigationItemSelectedListener(this);
    }

    private void setupUI() {
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // The savedInstanceState is not checked, so a recreated activity also builds a new matches
        // fragment and replaces the restored one.
        trx.replace(R.id.container, new MatchesFragment(), "matches");
        trx.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer shut does the default run, and
        // since no transaction is added to the back stack that leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Picking an item, even the one already shown, always builds a fresh fragment; any other
        // item id changes nothing but still closes the drawer.
        if (item.getItemId() == R.id.nav_macthes) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.replace(R.id.container, new MatchesFragment(),"matches");
            trx.commit();
        } else if (item.getItemId() == R.id.nav_hot_or_not) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.replace(R.id.container, new PagerFragment(), "pager");
            trx.commit();
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
