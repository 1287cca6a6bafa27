/*
 * Hosts the app's single activity and routes all navigation through OnAction. Each fragment sends
 * a Bundle whose integer "action" selects what happens: swap a fragment into the main container,
 * set the title, hide the right pane or restart the activity. On the tablet layout a second
 * right-hand container shows a language list while the back stack is empty. A back-stack listener,
 * and the restore branch of onCreate, derive menuType from the top back-stack entry's name.
 * invalidateOptionsMenu then makes onCreateOptionsMenu inflate the matching menu and toggle the
 * custom action-bar button. onCreate also sizes list items from the screen and initialises the
 * shared TravelInterpreter singleton once per process.
 */
package info.telsavo.TravelInterpreter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.DataLoader;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.IConstants;

import java.io.File;
import java.util.Locale;

/**
 * Implements every fragment's OnActionListener so that all of them funnel into the one OnAction
 * method below.
 */
public class Main extends FragmentActivity implements IConstants, FragmentStart.OnActionListener, FragmentLangSelect.OnActionListener, FragmentInfo.OnActionListener, FragmentLangAll.OnActionListener, FragmentThemes.OnActionListener, FragmentGroups.OnActionListener, FragmentPhrases.OnActionListener, FragmentPhrasesFav.OnActionListener, FragmentSearch.OnActionListener, FragmentPhraseView.OnActionListener, FragmentPhraseLearn.OnActionListener, FragmentPhraseLang.OnActionListener, FragmentSync.OnActionListener, FragmentSettings.OnActionListener, FragmentReg.OnActionListener {

    /**
     * True only when the inflated layout contains fragmentContainerRight; every use of
     * rightContainer outside hideRightFragment sits behind this flag.
     */
    private boolean isTablet;
    private View rightContainer;
    /**
     * Written by OnAction action 1, the back-stack listener and the restore branch of onCreate,
     * and read only in onCreateOptionsMenu. Each write is followed by invalidateOptionsMenu so the
     * menu is rebuilt from the new value.
     */
    private int menuType;
    private TextView actionBarView;
    private View btnPhraseLang;
    /**
     * Set in onSaveInstanceState and never cleared on this instance; onDestroy uses it to decide
     * whether to destroy the shared data loader.
     */
    private boolean isRotate;

    /**
     * Dispatches by the clicked view's tag string; a tag matching none of the five values does
     * nothing.
     */
    private View.OnClickListener btnABClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = v.getTag().toString();

            if(tag.equals("phraseLang")) {
                displayAnotherLang();
            } else if(tag.equals("fav")) {
                displayFavorite();
            } else if(tag.equals("learn")) {
                displayLearn();
            } else if(tag.equals("settings")) {
                displaySettings();
            } else if(tag.equals("info")) {
                displayInfo();
            }
        }

    };

    /**
     * Reuses the data bundle of the FragmentPhraseView found by tag and adds action 7, so
     * FragmentPhraseLang opens with the same arguments. The button that calls this is visible only
     * when menuType is 2, that is, when FragmentPhraseView is the top back-stack entry.
     */
    private void displayAnotherLang() {
        FragmentPhraseView fragment = (FragmentPhraseView)getSupportFragmentManager().findFragmentByTag("FragmentPhraseView");
        Bundle bundle = fragment.getData();
        bundle.putInt("action", 7);
        OnAction(bundle);
    }

    /**
     * Takes the FragmentThemes data bundle and re-sends it as action 8, which opens
     * FragmentPhrasesFav. A FragmentThemes with that tag must be attached, or the getData call
     * fails.
     */
    private void displayFavorite() {
        FragmentThemes fragment = (FragmentThemes)getSupportFragmentManager().findFragmentByTag("FragmentThemes");
        Bundle bundle = fragment.getData();
        bundle.putInt("action", 8);
        OnAction(bundle);
    }

    /**
     * Info and settings need no data, so a fresh Bundle carries only the action code.
     */
    private void displayInfo() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 13);
        OnAction(bundle);
    }

    private void displayLearn() {
        FragmentThemes fragment = (FragmentThemes)getSupportFragmentManager().findFragmentByTag("FragmentThemes");
        Bundle bundle = fragment.getData();
        bundle.putInt("action", 9);
        OnAction(bundle);
    }

    private void displaySettings() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 14);
        OnAction(bundle);
    }

    /**
     * Does nothing on a phone, where rightContainer is null. On a tablet it hides the right pane
     * and removes the up arrow.
     */
    @SuppressLint("NewApi")
    private void hideRightFragment() {
        if(rightContainer != null) {
            rightContainer.setVisibility(View.GONE);

            if(getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Posts the update to the UI thread, so the title is set there whichever thread calls OnAction
     * with action 0.
     */
    private void setAbTitle(final String title) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                actionBarView.setText(title);
            }

        });
    }

    @Override
    @SuppressLint("NewApi")
    public void OnAction(Bundle bundle) {
        // A bundle without an "action" key yields 0 and is handled as a title update.
        int action = bundle.getInt("action");

        if(action == 0) {
            setAbTitle(bundle.getString("title"));
        } else if(action == 1) {
            // Action 1 is the language list. The main list gets filter 1 on a tablet and 0 on a
            // phone. It replaces the main container without a back-stack entry, so it becomes the
            // root screen.
            Bundle rightBundle = new Bundle();
            rightBundle.putInt("filter", isTablet ? 1 : 0);

            FragmentLangAll fragment = new FragmentLangAll();
            fragment.setArguments(rightBundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentLangAll");
            transaction.commitAllowingStateLoss();

            // On a tablet a second FragmentLangAll with filter 2 is added to the right pane and
            // the pane is made visible. menuType 1 selects the language menu in both branches.
            if(isTablet) {
                menuType = 1;
                invalidateOptionsMenu();

                rightContainer.setVisibility(View.VISIBLE);

                rightBundle = new Bundle();
                rightBundle.putInt("filter", 2);

                fragment = new FragmentLangAll();
                fragment.setArguments(rightBundle);

                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragmentContainerRight, fragment, "FragmentLangAllRight");
                transaction.commit();
            } else {
                menuType = 1;
                invalidateOptionsMenu();
            }
        } else if(action == 10) {
            hideRightFragment();
        } else if(action == 2) {
            // Actions 2 to 9, 11 and 13 to 16 follow one pattern: a new fragment replaces the main
            // container and is pushed with a back-stack name equal to its tag. The back-stack
            // listener matches those names to choose menuType. Actions 2 to 9 pass the incoming
            // bundle on as arguments, including its "action" key; the others pass none.
            FragmentThemes fragment = new FragmentThemes();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentThemes");
            transaction.addToBackStack("FragmentThemes");
            transaction.commit();
        } else if(action == 3) {
            FragmentGroups fragment = new FragmentGroups();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentGroups");
            transaction.addToBackStack("FragmentGroups");
            transaction.commit();
        } else if(action == 4) {
            FragmentPhrases fragment = new FragmentPhrases();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag and back-stack name are spelled "FragmentPrases", so any lookup by tag must
            // use that exact spelling.
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentPrases");
            transaction.addToBackStack("FragmentPrases");
            transaction.commit();
        } else if(action == 5) {
            FragmentPhraseView fragment = new FragmentPhraseView();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentPhraseView");
            transaction.addToBackStack("FragmentPhraseView");
            transaction.commit();
        } else if(action == 6) {
            FragmentSearch fragment = new FragmentSearch();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentSearch");
            transaction.addToBackStack("FragmentSearch");
            transaction.commit();
        } else if(action == 7) {
            FragmentPhraseLang fragment = new FragmentPhraseLang();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentPhraseLang");
            transaction.addToBackStack("FragmentPhraseLang");
            transaction.commit();
        } else if(action == 8) {
            FragmentPhrasesFav fragment = new FragmentPhrasesFav();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentPhrasesFav");
            transaction.addToBackStack("FragmentPhrasesFav");
            transaction.commit();
        } else if(action == 14) {
            FragmentSettings fragment = new FragmentSettings();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentSettings");
            transaction.addToBackStack("FragmentSettings");
            transaction.commit();
        } else if(action == 11) {
            FragmentLangSelect fragment = new FragmentLangSelect();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentLangSelect");
            transaction.addToBackStack("FragmentLangSelect");
            transaction.commit();
        } else if(action == 15) {
            FragmentSync fragment = new FragmentSync();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentSync");
            transaction.addToBackStack("FragmentSync");
            transaction.commit();
        } else if(action == 16) {
            FragmentReg fragment = new FragmentReg();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentReg");
            transaction.addToBackStack("FragmentReg");
            transaction.commit();
        } else if(action == 13) {
            FragmentInfo fragment = new FragmentInfo();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentInfo");
            transaction.addToBackStack("FragmentInfo");
            transaction.commit();
        } else if(action == 9) {
            FragmentPhraseLearn fragment = new FragmentPhraseLearn();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, "FragmentPhraseLearn");
            transaction.addToBackStack("FragmentPhraseLearn");
            transaction.commit();
        } else if(action == 12) {
            // Action 12 starts a fresh Main with CLEAR_TOP and NEW_TASK plus a "restart" extra,
            // then finishes this instance. The new onCreate re-reads the stored locale.
            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("restart", true);
            startActivity(intent);
            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        // The interface language picked in FragmentLangSelect, applied before any resource is read.
        String userLocale = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).getString("user_locale", null);
        if(userLocale != null) {
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = new Locale(userLocale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }

        setContentView(R.layout.main);

        rightContainer = findViewById(R.id.fragmentContainerRight);

        // The right container exists only in the tablet layout
        if(rightContainer != null) {
            isTablet = true;
        } else {
            // Phones are locked to portrait; only the tablet layout may rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int itemHeight30 = 0;
        int itemHeight80 = 0;
        int itemTextSize = 0;

        // Item sizes come from the screen with integer division. On a 1280×800 landscape tablet:
        // itemHeight80 = 1280/2/6 = 106, itemHeight30 = 1280/2/7 = 91, itemTextSize = 800/2 = 400.
        // On a 720-wide phone: 720/6 = 120 for both heights, and 720/4*3 = 540.
        if(isTablet) {
            if(width > height) {
                itemHeight80 = width / 2 / 6;
                itemHeight30 = width / 2 / 7;
                itemTextSize = height / 2;
            } else {
                itemHeight80 = width / 6;
                itemHeight30 = width / 10;
                itemTextSize = width / 4 * 3;
            }
        } else {
            itemHeight80 = width / 6;
            itemHeight30 = itemHeight80;
            itemTextSize = width / 4 * 3;
        }

        // The singleton keeps its path across activity instances, so init runs only once per
        // process; recreated activities reuse the existing setup.
        if(TravelInterpreter.getInstance().getPath() == null) {
            String obbName = "";

            // Checks the version numbers in array order for a main OBB file in the OBB directory.
            // The first match's bare file name is kept; if none exists, the name stays empty.
            int[] versions = getResources().getIntArray(R.array.version);

            for(int i = 0; i < versions.length; i++) {
                String obb = String.format(Locale.ENGLISH, "%s/main.%d.%s.obb", getObbDir(), versions[i], getPackageName());

                if(new File(obb).exists()) {
                    obbName = String.format(Locale.ENGLISH, "main.%d.%s.obb", versions[i], getPackageName());

                    break;
                }
            }

            TravelInterpreter.getInstance().init(getFilesDir().getPath() + "/", obbName, "V6s(wz", Typeface.createFromAsset(getAssets(), "fonts/FreeSansBold.ttf"), itemHeight80, itemHeight30, itemTextSize, isTablet, new DataLoader());
        }

        // Unlike init, the database paths are set on every onCreate, and both end with a slash.
        DatabaseHelper.setPath(getFilesDir().getPath() + "/", getObbDir().getPath() + "/");

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @SuppressLint("NewApi")
            @Override
            public void onBackStackChanged() {
                int stackCount = getSupportFragmentManager().getBackStackEntryCount();
                // Mapping from the top back-stack entry: an empty stack gives 1,
                // FragmentPhraseView gives 2, FragmentThemes gives 3, and FragmentPhrasesFav gives
                // 4 only if allowShowLearnIcon is true. Every other case leaves 0.
                menuType = 0;

                if(stackCount == 0) {
                    menuType = 1;
                } else {
                    FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(stackCount - 1);
                    String name = entry.getName();

                    if(name.equals("FragmentPhraseView")) {
                        menuType = 2;
                    } else if(name.equals("FragmentThemes")) {
                        menuType = 3;
                    } else if(name.equals("FragmentPhrasesFav")) {
                        FragmentPhrasesFav fragment = (FragmentPhrasesFav)getSupportFragmentManager().findFragmentByTag("FragmentPhrasesFav");

                        if(fragment.allowShowLearnIcon()) {
                            menuType = 4;
                        }
                    }
                }

                invalidateOptionsMenu();

                ActionBar actionBar = getActionBar();

                // The up arrow appears whenever at least one entry is on the back stack.
                if(actionBar != null) {
                    if(stackCount == 0) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                }

                // The right pane shows only at the root screen; pushing any entry hides it and
                // popping back to zero restores it.
                if(isTablet) {
                    rightContainer.setVisibility(stackCount == 0 ? View.VISIBLE : View.GONE);
                }
            }

        });

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the ActionBar takes it as its custom view. Its title
        // TextView receives setAbTitle text, and its phrase-language button is tagged for
        // btnABClick.
        View actionBar = layoutInflater.inflate(R.layout.action_bar, null);
        actionBarView = (TextView)actionBar.findViewById(R.id.title);
        btnPhraseLang = actionBar.findViewById(R.id.btnPhraseLang);
        btnPhraseLang.setOnClickListener(btnABClick);

        ActionBar ab = getActionBar();

        if(ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            // Platform versions without ActionBar.setIcon(int) throw NoSuchMethodError; catching
            // it keeps the default icon instead of crashing.
            try {
                ab.setIcon(R.drawable.ic_ab);
            } catch(NoSuchMethodError e) {
                // ignore
            }

            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(actionBar, new ActionBar.LayoutParams(Gravity.CENTER));
        }

        // On a fresh start FragmentStart is added without a back-stack entry, so the stack count
        // begins at 0. On recreation the fragment manager restores the fragments.
        if(savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentContainer, new FragmentStart(), "FragmentStart");
            transaction.commit();
        } else {
            // On a tablet, pane visibility, the up arrow and menuType are recomputed here with the
            // same rules as the back-stack listener. On a phone menuType stays at its initial 0
            // until the back stack next changes.
            if(isTablet) {
                int stackCount = getSupportFragmentManager().getBackStackEntryCount();
                rightContainer.setVisibility(stackCount == 0 ? View.VISIBLE : View.GONE);

                if(ab != null) {
                    if(stackCount == 0) {
                        ab.setDisplayHomeAsUpEnabled(false);
                    } else {
                        ab.setDisplayHomeAsUpEnabled(true);
                    }
                }

                menuType = 0;

                if(stackCount == 0) {
                    menuType = 1;
                } else {
                    FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(stackCount - 1);
                    String name = entry.getName();

                    if(name.equals("FragmentPhraseView")) {
                        menuType = 2;
                    } else if(name.equals("FragmentThemes")) {
                        menuType = 3;
                    } else if(name.equals("FragmentPhrasesFav")) {
                        FragmentPhrasesFav fragment = (FragmentPhrasesFav)getSupportFragmentManager().findFragmentByTag("FragmentPhrasesFav");

                        if(fragment.allowShowLearnIcon()) {
                            menuType = 4;
                        }
                    }
                }

                invalidateOptionsMenu();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu types: 1 is the language menu, 3 is themes, 4 is favourites. Type 2 and 0 inflate
        // nothing. Returning true still displays the menu, even when it is empty.
        // The phrase-language button is shown only over the phrase pages.
        btnPhraseLang.setVisibility(menuType == 2 ? View.VISIBLE : View.GONE);

        switch(menuType) {
            case 1:
                getMenuInflater().inflate(R.menu.menu_lang, menu);
                break;

            case 2:
                break;

            case 3:
                getMenuInflater().inflate(R.menu.menu_themes, menu);
                break;

            case 4:
                getMenuInflater().inflate(R.menu.menu_fav, menu);
                break;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The shared data loader is destroyed only if no state save preceded this destroy. After a
        // save it is kept for the recreated activity, since the singleton is not re-initialised.
        if(!isRotate) {
            TravelInterpreter.getInstance().getDataLoader().destroy();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back: popping the stack fires the back-stack listener, which updates the
        // menu, pane and up arrow.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_fav:
                displayFavorite();
                break;

            case R.id.menu_info:
                displayInfo();
                break;

            case R.id.menu_learn:
                displayLearn();
                break;

            case R.id.menu_default_lang:
                displaySettings();
                break;
        }

        // Returning false means the item is not reported as consumed here, so the framework may
        // still offer it to the attached fragments.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("rotate", true);
        // Marks that state was saved, so the following onDestroy keeps the data loader alive.
        isRotate = true;
    }

}
