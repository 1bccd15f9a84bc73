/*
 * Runs the main reading screen: a toolbar whose drawer shows an expandable two-group catalog of
 * books, a menu that routes to search, bookmarks, notes, settings, ads and purchases, and a local
 * broadcast receiver tied to a VerseManager. The catalog lives in three collections (groupArray,
 * childArray, bookNameMap) that are filled by buildCatalog and read by the adapter made in
 * initCatalogUI. Rebuilding clears and refills those same instances, so the adapter only needs
 * notifyDataSetChanged. Settings screens report back through result launchers that reload verses
 * and set needReloadCatalog, which the drawer-open callback consumes. Each onStart runs a
 * background reachability probe and a text-to-speech check, and onDestroy unregisters the
 * receiver.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.util.Util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Activity that owns the catalog drawer and the VerseManager; the static app field points at the
 * instance whose onCreate ran last.
 */
public class MainNewActivity extends BaseActivity {

    /**
     * Request codes numbered 1 to 6; results in this class arrive through the
     * ActivityResultLauncher fields below rather than through these codes.
     */
    public static final int ACTIVITY_REQUEST_CODE_SEARCH = 1;//search
    public static final int ACTIVITY_REQUEST_CODE_SETTING = 2;//setting
    public static final int ACTIVITY_REQUEST_CODE_FONT_SETTING = 3;//setting
    public static final int ACTIVITY_REQUEST_CODE_BOOKMARK = 4;//bookmarks
    public static final int ACTIVITY_REQUEST_CODE_NOTE = 5;//note
    public static final int ACTIVITY_REQUEST_CODE_BIBLE_VERSION = 6;//version

    /**
     * Assigned in onCreate, so it refers to the most recently created instance of this activity.
     */
    public static MainNewActivity app;
    private VerseManager verseManager;
    private BroadcastReceiver messageReceiver;

    /**
     * Book id to display name, one line per Bible (two lines when the second Bible's names are
     * shown); rebuilt together with the catalog lists.
     */
    public Map<Integer, String> bookNameMap = new HashMap<Integer, String>();
    /**
     * Group headers in drawer order; initCatalog adds exactly two, the first for ids below the
     * split index and the second for the rest.
     */
    List<BookItem> groupArray = new ArrayList<BookItem>();
    /**
     * Parallel to groupArray: entry i holds the rows of group i, including detail rows inserted on
     * click, so its sizes change as rows expand and collapse.
     */
    List<List<BookItem>> childArray = new ArrayList<List<BookItem>>();

    /**
     * Set by the bible-version and speech setting results; the next drawer opening rebuilds the
     * catalog and clears it.
     */
    boolean needReloadCatalog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        //初始化config
        AudioLink.initBibleConfig(this);
        // Both configs are loaded before buildCatalog, which reads languages, book names and
        // chapter counts through AudioLink.
        AudioUtil.initConfig(this);

        //save object
        app = this;
        // Keeps the display from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle("1");
        toolbar.setSubtitle("1");
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer);
        // The reload is deferred to the moment the drawer opens, so several setting changes cost
        // one rebuild; the adapter cast relies on initCatalogUI having installed a CatalogAdapter
        // on menu_list.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_string, R.string.close_string){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(needReloadCatalog){
                    buildCatalog();
                    ExpandableListView listView = drawerView.findViewById(R.id.menu_list);
                    CatalogAdapter catalogAdapter = (CatalogAdapter) listView.getExpandableListAdapter();
                    catalogAdapter.notifyDataSetChanged();
                    needReloadCatalog = false;
                }
            }
        };
        drawerLayout.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState();
        View.OnClickListener drawerOpenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               drawerLayout.openDrawer(Gravity.START);
            }
        };
        // Indexes 0 and 1 cover the toolbar's first two children, so tapping them also opens the
        // drawer; this needs the toolbar to have at least two children at this point.
        for (int i = 0; i <=1;i++) {
            View view = toolbar.getChildAt(i);
            view.setOnClickListener(drawerOpenListener);
        }

        //show version number
        try {
            // Any failure here, such as a missing view or package lookup error, is swallowed and
            // leaves the version label as laid out.
            TextView tvVersion = findViewById(R.id.tvVersion);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("V" + packageInfo.versionName);
        } catch (Exception e) {
        }

        Util.isInstallFromGooglePlay(this);

        //展示广告
        boolean hasPaid = this.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("billing", false);

        // An ad fragment is added only when the build is not a debug build, nothing has been paid,
        // NO_ADS is off and no fragment tagged adFragmentTag exists yet; the tag check keeps a
        // restored fragment from being doubled after recreation.
        if (!Util.isAppDebug(this) && !hasPaid) {
            boolean isNoAds = Util.getBoolConfigValue("NO_ADS");

            //判断是否存在广告
            FragmentManager fragmentManager = getFragmentManager();
            Fragment adFragment = fragmentManager.findFragmentByTag("adFragmentTag");

            if (adFragment == null && !isNoAds) {
                // Created by class name; a null result means no ad fragment is added.
                Fragment fragment = (Fragment) Util.createNewObject("com.jalbeza.adsmodule.AdFragment");
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.main_frame, fragment, "adFragmentTag");
                    fragmentTransaction.commit();
                }
            }
        }

        // The lists must be filled before initCatalogUI hands them to the adapter.
        buildCatalog();
        initCatalogUI();

        //初始化verse
        verseManager = new VerseManager(this);

        //register broadcast
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Handles the three actions below; checkNetwork reports failure on the "com.jalbeza.audio"
        // action with status onError.
        messageReceiver = new BroadcastManager(this, verseManager);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbeza.audio");
        intentFilter.addAction("note");
        intentFilter.addAction("com.jalbeza.billing");
        localBroadcastManager.registerReceiver(messageReceiver, intentFilter);
    }

    /**
     * Picks text-to-speech when a Bible has no audio: if the first Bible's audio array is null its
     * code is used, otherwise a second Bible without audio is used. Example: first has audio,
     * second has none, so ttsCode becomes code2. If both have audio nothing is set. The first code
     * must be present in AudioLink.bibleMap.
     */
    void checkTTS(){
        boolean useTts = false;
        SharedPreferences sp = this.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String code1 = sp.getString("first_bible_code", null);
        String ttsCode = code1;

        JSONArray audioArray = AudioLink.bibleMap.get(code1).getAudioArray();
        if(audioArray == null){
            useTts = true;
        }

        //第一本有音频时, 检查第二本
        if (!useTts) {
            String code2 = sp.getString("second_bible_code", null);
            // A missing second code means a single Bible, so only the first decides.
            if (code2 != null && AudioLink.bibleMap.get(code2).getAudioArray() == null) {
                useTts = true;
                ttsCode = code2;
            }
        }

        if(useTts){
            //TTS模式, 检查合成引擎，并设置语速
            SpeakPlayService.bibleCode = ttsCode;
            SpeakPlayService.setSpeedAndPitch(this);
        }
    }

    /**
     * 检查网络
     */
    void checkNetwork(){
        //判断网络，提示网络错误
        Thread th = new Thread(){
            @Override
            public void run() {
                boolean isReachable = false;
                try {
                    // A failed name lookup throws into the same catch as a failed connect, so both
                    // end as unreachable.
                    InetAddress address = InetAddress.getByName("android.bibleapp.example");
                    // An app may not send a ping, and hosts keep their echo port closed, so the
                    // probe connects to the host's web port instead.
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, 80), 30000);
                        isReachable = true;
                    }
                } catch (Exception e) {
                    Log.e("bibleapp", "network unreachable!" ,e);
                }

                // The error is posted as a local broadcast on the application context, so the
                // receiver shows it instead of this worker thread touching views.
                if(!isReachable){
                    Intent intent = new Intent();
                    intent.setAction("com.jalbeza.audio");
                    intent.putExtra("status", "onError");
                    intent.putExtra("errorMessage", "network error, please check network!");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    localBroadcastManager.sendBroadcast(intent);

                }
            }
        };

        th.start();
    }

    /**
     * build catalog and naming
     */
    void buildCatalog(){
        // The collections are cleared in place rather than replaced, because the CatalogAdapter
        // keeps references to these same list objects.
        groupArray.clear();
        childArray.clear();
        bookNameMap.clear();

        //adapter new catalog
        boolean rtn = Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class, new Class[]{Context.class, List.class, List.class, Map.class}, new Object[]{MainNewActivity.this, groupArray, childArray, bookNameMap});

        // When the static initCatalog call through AudioUtil yields false, the local initCatalog
        // below fills the same three collections.
        if (!rtn) {
            //initialize old catalog
            initCatalog(this, groupArray, childArray, bookNameMap);
        }
    }

    /**
     * initialize catalog UI
     */
    void initCatalogUI(){
        // Wires the adapter to the shared lists and toggles a detail row under a book when it is
        // tapped.
        final ExpandableListView listView = findViewById(R.id.menu_list);
        // Null removes the default group expand arrow.
        listView.setGroupIndicator(null);

        final CatalogAdapter adapter = new CatalogAdapter(this, groupArray, childArray);
        listView.setAdapter(adapter);
        ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
                //点击展开子内容
                final BookItem item = childArray.get(groupPosition).get(childPosition); //clicked内容

                // Only type 0 rows (books) toggle; type 2 detail rows and any other type are left
                // to default handling.
                if(item.getItemType() != 0){
                    return false;
                }

                // An expanded book always has its detail row directly after it. Example: rows [A,
                // B]; tapping A at 0 gives [A, A-detail, B]; tapping A again removes index 1.
                if(item.isExpanded()){
                    childArray.get(groupPosition).remove(childPosition + 1);
                }else {
                    // The detail row is a copy of the book marked type 2, so it carries the same
                    // id and chapter count.
                    BookItem newItem = new BookItem(item);
                    newItem.setItemType(2);
                    childArray.get(groupPosition).add(childPosition+1, newItem);

                    //移动
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollBy(80, 300);
                        }
                    });
                }

                //change status
                item.setExpanded(!item.isExpanded());
                //update source
                adapter.notifyDataSetChanged();

                // False lets the list's own child-click handling continue.
                return false;
            }
        };

        //set listener
        listView.setOnChildClickListener(onChildClickListener);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = getResources().getConfiguration().orientation;
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {

        }

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

        }
    }

    /**
     * Visibility is recomputed each time the menu is prepared, so config changes show up on the
     * next opening without recreating the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //支持各种显示交互
        boolean noAds = Util.getBoolConfigValue("NO_ADS");

        if (noAds) {
            // The interstitial entry is hidden only when NO_ADS is set.
            menu.findItem(R.id.menu_interstitial).setVisible(false);
        } else {
            menu.findItem(R.id.menu_interstitial).setVisible(true);
        }

        boolean hasPay = Util.getBoolConfigValue("HAS_PAID");
        if (hasPay) {
            // The full-version entry is shown only when HAS_PAID is set.
            menu.findItem(R.id.menu_full).setVisible(true);
        } else {
            menu.findItem(R.id.menu_full).setVisible(false);
        }


        menu.findItem(R.id.privacy_policy).setVisible(true);

        // A null or empty billing list hides the purchase entry, which keeps clickIAP from running
        // without products.
        if (AudioLink.billingList != null && AudioLink.billingList.size() > 0) {
            menu.findItem(R.id.menu_iap).setVisible(true);
        } else {
            menu.findItem(R.id.menu_iap).setVisible(false);
        }

        boolean isShowBibleSetting = Util.getBoolConfigValue("MENU_BIBLE_SETTING");
        if (isShowBibleSetting) {
            menu.findItem(R.id.menu_bible_setting).setVisible(true);
        } else {
            menu.findItem(R.id.menu_bible_setting).setVisible(false);
        }

        menu.findItem(R.id.navigation_bible_version).setVisible(true);

        boolean hasTTS = Util.getBoolConfigValue("HAS_TTS");
        // HAS_TTS governs three entries together: engine store page, voice settings and system
        // speech settings.
        if (!hasTTS) {
            menu.findItem(R.id.menu_google_tts_engine).setVisible(false);
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        } else {
            menu.findItem(R.id.menu_google_tts_engine).setVisible(true);
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //通过MENU创建信息
        //设置
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids with no case fall through; the superclass result is returned for handled and
        // unhandled items alike.
        int id = item.getItemId();

        switch (id) {
            case R.id.navigation_search:
                //search
                clickSearch();
                break;
            case R.id.navigation_previous:
                //click previous
                VerseManager.goPrevious(this);
                break;
            case R.id.navigation_next:
                //click next
                VerseManager.goNext(this);
                break;
            case R.id.menu_bookmark:
                clickBookmarks();
                break;

            case R.id.menu_note:
                clickNotes();
                break;
            case R.id.navigation_bible_version:
                clickBibleVersion(item);
                break;
            case R.id.menu_audio_setting:
                clickSpeakSetting();
                break;
            case R.id.menu_google_tts_engine:
                clickGoogleSetting();
                break;
            case R.id.menu_tts_setting:
                clickEngineSetting();
                break;
            case R.id.menu_interstitial:
                clickInterstitial();
                break;
            case R.id.menu_iap:
                clickIAP();
                break;
            case R.id.menu_full:
                clickAdFree();
                break;
            case R.id.menu_bible_setting:
                clickBibleSetting();
                break;
            case R.id.menu_background:
                clickFontColorSetting();
                break;
            case R.id.menu_feedback:
                clickEmail();
                break;
            case R.id.privacy_policy:
                clickPrivacyPolicy();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    public void clickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        // The result comes back through searchLauncher, which can jump to a chosen verse.
        searchLauncher.launch(intent);
    }

    public void clickNotes() {
        // Started without a result launcher, so returning from notes triggers no reload here.
        startActivity(new Intent(this, NotesActivity.class));
    }

    public void clickBookmarks() {
        Intent intent = new Intent(this, BookmarksActivity.class);
        // Uses the search launcher so a picked bookmark jumps to its verse the same way a search
        // hit does.
        searchLauncher.launch(intent);
    }

    public void clickBibleVersion(MenuItem menuItem) {
        // With NEED_ENGLISH set the bilingual settings screen replaces the dialog.
        boolean isNeedEnglish = Util.getBoolConfigValue("NEED_ENGLISH");

        //选择具体Bible
        if (isNeedEnglish) {
            clickBibleSetting();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Bible Version");

            // The item index doubles as the Bible slot: 0 is first, 1 is second, and 2 (Cancel) is
            // filtered out by which < 2.
            final String[] msg = new String[]{"First Bible", "Second Bible", "Cancel"};

            builder.setItems(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which<2){
                        selectBibleVersion(which);
                    }
                }
            });
            builder.show();
        }

    }

    void selectBibleVersion(int currentIndex){
        // The slot number travels as the "index" extra; the screen's result reloads verses and
        // marks the catalog stale.
        Intent intent = new Intent(this, BibleVersionActivity.class);
        intent.putExtra("index", currentIndex);
        bibleVersionLauncher.launch(intent);
    }

    void clickInterstitial(){
        //获取全屏广告
        Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment",
                new Class[]{Context.class, Boolean.class}, new Object[]{this, true});
    }

    void clickFontColorSetting(){
        Intent intent = new Intent(this, FontColorSettingActivity.class);
        fontColorLauncher.launch(intent);
    }

    void clickTest(){
        Intent intent = new Intent(this, TestActivity.class);
        this.startActivity(intent);
    }

    void clickIAP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Experience App without Ads");
        // One slot per product plus Cancel at the end. Example: two products give an array of
        // length 3 with Cancel at index 2, so which 0 or 1 picks a product.
        final String[] titleArray = new String[AudioLink.billingList.size()+1];
        for (int i = 0; i < AudioLink.billingList.size(); i++) {
            titleArray[i] = AudioLink.billingList.get(i).get("title");
        }
        titleArray[AudioLink.billingList.size()] = "Cancel";

        builder.setItems(titleArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which < titleArray.length - 1) {
                    // The title list was built in billingList order, so which indexes the same
                    // product map.
                    final String product_id = AudioLink.billingList.get(which).get("product_id");
                    final String product_type = AudioLink.billingList.get(which).get("product_type");
                    //启动支付流程
                    Util.invokeStaticMethod("buy", "com.jalbeza.iabmodule.IABUtil",
                            new Class[]{Activity.class, String.class, String.class}, new Object[]{MainNewActivity.this, product_id, product_type});

                }
            }
        });
        builder.show();
    }

    void clickAdFree(){
        //跳转至Paid界面
        Util.goPaidVersion(this);
    }

    void clickGoogleSetting(){
        try {
            // The store scheme is tried first; when no app handles it, the same page opens over
            // the web link.
            Uri uri = Uri.parse("market://details?id=com.google.android.tts");
            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts");
            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mIntent);
        }
    }

    void clickEngineSetting(){
        try {
            Intent installIntent = new Intent();
            // Newer systems take the settings action string; older ones get an explicit component
            // for the speech settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                installIntent.setAction("com.android.settings.TTS_SETTINGS");
            } else {
                installIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName comp = new ComponentName("com.android.settings",
                        "com.android.settings.TextToSpeechSettings");
                installIntent.setComponent(comp);
            }
            // Started as a new task.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        } catch (Throwable e) {
            //不支持任何跳转
            Toast.makeText(this, "Please switch to Google TTS engine: Settings > Voice input & output > Text-to-speech settings > Default Engine", Toast.LENGTH_LONG).show();
        }
    }

    void clickSpeakSetting() {
        Intent intent = new Intent(this, VoiceSettingActivity.class);
        // Its result reloads verses and marks the catalog for rebuild.
        speakLauncher.launch(intent);
    }

    void clickBibleSetting() {
        Intent intent = new Intent(this, BilingualSettingActivity.class);
        // Shares bibleVersionLauncher, so changing the Bible pair reloads verses and the catalog
        // the same way.
        bibleVersionLauncher.launch(intent);
    }

    void clickEmail(){
        Util.sendEmail(this, "feedback@bibleapp.example", "[Android]Suggestions for Maori Bible", "");
    }

    void clickPrivacyPolicy(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bibleapp.example/bible/privacy_policy.html"));
        startActivity(intent);
    }

    public VerseManager getVerseManager() {
        return this.verseManager;
    }

    /**
     * Registered as field initializers, which run during construction, before the activity is
     * started as registration requires. Result code 100 reloads verses; then any extras are read
     * as a location, where a missing book, chapter or verse key reads as 0.
     */
    ActivityResultLauncher searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Intent data = result.getData();
            if (result.getResultCode() == 100) {
                verseManager.reloadVerse(getApplicationContext());
            }
            if (data != null && data.getExtras() != null) {
                int book = data.getExtras().getInt("book");
                int chapter = data.getExtras().getInt("chapter");
                int verse = data.getExtras().getInt("verse");

                String bibleCode = data.getExtras().getString("bibleCode");

                //1. select specified bible verse and active first verse
                VerseManager.needScrollVerseId = verse;
                VerseManager.needScrollBibleCode = bibleCode;
                VerseManager.selectChapter(getApplicationContext(), book, chapter);
            }
        }
    });
    /**
     * Runs on every return, cancelled or not; the catalog rebuild waits until the drawer next
     * opens.
     */
    ActivityResultLauncher bibleVersionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            verseManager.reloadVerse(getApplicationContext());
            //update next time reload catalog
            needReloadCatalog = true;
        }
    });
    ActivityResultLauncher fontColorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only display settings are reapplied; the verse text is not reloaded.
            verseManager.updateUISetting();
        }
    });
    ActivityResultLauncher speakLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Speech settings can change which Bibles apply, so both verses and catalog are
            // refreshed.
            verseManager.reloadVerse(getApplicationContext());
            //update next time reload catalog
            needReloadCatalog = true;
        }
    });



    /**
     * 整理目录信息
     */
    void initCatalog(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray, Map<Integer, String> bookNameMap) {
        //按照旧约, 新约
        BookItem item1stGroup = new BookItem();
        // Group titles use the build-config value when set, otherwise the English default, plus a
        // second line when the _SECOND value is set. Example: OLD_TESTAMENT unset and
        // OLD_TESTAMENT_SECOND set to S gives "Old Testament\nS".
        StringBuilder sb = new StringBuilder();
        Object obOldTestTitle = Util.getBuildConfigValue("OLD_TESTAMENT");
        Object obOldTestTitle2 = Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");
        if(obOldTestTitle == null){
            sb.append("Old Testament");
        }else{
            sb.append((String)obOldTestTitle);
        }

        if(obOldTestTitle2 != null){
            sb.append("\n").append((String)obOldTestTitle2);
        }
        item1stGroup.setName(sb.toString());
        groupArray.add(item1stGroup);

        BookItem item2ndGroup = new BookItem();
        sb = new StringBuilder();
        Object obNewTestTitle = Util.getBuildConfigValue("NEW_TESTAMENT");
        Object obNewTestTitle2 = Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");
        if(obNewTestTitle == null){
            sb.append("New Testament");
        }else{
            sb.append((String)obNewTestTitle);
        }
        if(obNewTestTitle2 != null){
            sb.append("\n").append((String)obNewTestTitle2);
        }
        item2ndGroup.setName(sb.toString());
        // This append happens after setName, so the stored title holds the second line once.
        if(obNewTestTitle2 != null){
            sb.append("\n").append((String)obNewTestTitle2);
        }
        groupArray.add(item2ndGroup);

        List<BookItem> books1stGroup = new ArrayList<BookItem>(); //旧约类
        List<BookItem> books2ndGroup = new ArrayList<BookItem>(); //新约类

        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // The first Bible code is required here: its language, names, chapter counts and book
        // numbers drive every row.
        String code1 = sp.getString("first_bible_code", null);
        String language1 = AudioLink.getLanguage(code1);  //获取语言
        String[] book1NameArray = AudioLink.getBookNameArray(code1);
        List<String> bookNameList1 = Arrays.asList(book1NameArray);

        String code2 = sp.getString("second_bible_code", null);
        String language2 = null;
        List<String> bookNameList2 = null;
        String[] book2NameArray = null;
        if(code2 != null) {
            language2 = AudioLink.getLanguage(code2);  //获取语言
            if(language2 != null){
                //语言不同时才显示第二本的书名
                if(!language1.equalsIgnoreCase(language2)){
                    book2NameArray = AudioLink.getBookNameArray(code2);
                    if(book2NameArray != null) {
                        bookNameList2 = Arrays.asList(book2NameArray);
                    }
                }
            }
        }

        // Chapter arrays are indexed by the same position i as the first Bible's name list.
        int[] b1Chapter = AudioLink.getChapterCountArray(code1);

        int[] b2Chapter = null;
        if(code2 != null) {
            b2Chapter = AudioLink.getChapterCountArray(code2);
        }

        //分割旧约新约
        int SPLIT_INDEX = 40;
        if(BibleConfig.useBookNumber){
            //百约版按照book number分类
            SPLIT_INDEX = 470;
        }

        int[] arrayBookId = AudioLink.getBookNumberArray(code1);

        for(int i=0; i<bookNameList1.size();i++){
            BookItem item = new BookItem();
            if(BibleConfig.useBookNumber) {
                item.setId(arrayBookId[i]);
            }else {
                item.setId(i + 1);
            }

            //设置最大的chapter
            if(b2Chapter == null){
                item.setChapters(b1Chapter[i]);
            }else {
                // Each book takes the larger chapter count of the two Bibles. Example: 50 and 49
                // give 50, so every chapter in either Bible can be reached.
                item.setChapters(b1Chapter[i] > b2Chapter[i] ? b1Chapter[i] : b2Chapter[i]);
            }

            //设置标题为两个Bible的标题
            StringBuilder title = new StringBuilder(bookNameList1.get(i));
            // bookNameList2 stays null when languages match or names are missing, so the title
            // keeps one line.
            if(code2 != null && bookNameList2 != null) {
                title.append("\n" + bookNameList2.get(i));
            }
            item.setName(title.toString());

            item.setItemType(0); //数据类型
            if(item.getId() < SPLIT_INDEX) {
                books1stGroup.add(item);
            }else{
                books2ndGroup.add(item);
            }

            // Keyed by id, so a repeated id keeps the name of the later book.
            bookNameMap.put(item.getId(), item.getName());
        }
        // For group items the chapters field holds the number of books in the group.
        item1stGroup.setChapters(books1stGroup.size());
        item2ndGroup.setChapters(books2ndGroup.size());

        // Added in the same order as the group headers so index i lines up in both lists.
        childArray.add(books1stGroup);
        childArray.add(books2ndGroup);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle b = intent.getExtras();

        // Both keys must be present; an intent with only one of them changes nothing.
        if(b!=null && b.containsKey("book_id") && b.containsKey("chapter_id")) {
            VerseManager.selectChapter(this, b.getInt("book_id"), b.getInt("chapter_id"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both checks run on every start, including a return from another screen.
        checkNetwork();
        checkTTS();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver holds this activity, so it is removed even while audio plays; a new start
        // registers its own.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denial of it prompts the user to enable storage
        // permission in system settings.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            Toast.makeText(this, "Please enable storage permission in Android Setting.", Toast.LENGTH_LONG).show();
        }
    }
}
