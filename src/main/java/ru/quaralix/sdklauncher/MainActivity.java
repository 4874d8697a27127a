/*
 * Launcher screen that opens one of several installed apps, either by button or automatically
 * after a delay. The choice follows a start mode stored as a digit in the file cbl at the external
 * storage root. Modes 1, 2 and 3 select the handy, FR and RMK package groups, each found by
 * probing launch intents for fixed package names, and mode 0 turns autostart off. onCreate wires
 * the views and click handlers, onResume re-reads the mode and adjusts visibility, and onStart
 * schedules the autostart. Firmware checks go out through callSystemApp, and their results come
 * back through SystemServiceResponseReceiver and ObservableObject into update(), which shows them
 * and can trigger installation.
 */
package ru.quaralix.sdklauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.quaralix.common.wso.SystemServiceResponseReceiver;

public class MainActivity extends AppCompatActivity implements Observer {
    /**
     * Set to this in onCreate before anything uses it. The package lookups and click handlers all
     * go through it, so none of them may run before onCreate.
     */
    private MainActivity m_instance = null;
    /**
     * Order matters here: packageFrName returns the first entry that has a launch intent, so
     * earlier names win when several of them are installed.
     */
    private static final List<String> allowedFrPackages = Arrays.asList(
            "ru.quaralix.cachboxtouch",
            "ru.quaralix.apsnycashboxtouchmars7",
            "ru.quaralix.apsnycashboxtouchmars5k",
            "ru.quaralix.dnrcashboxtouchmars5k",
            "ru.quaralix.dnrcashboxtouchmars7",
            "ru.quaralix.cashboxtouch570",
            "ru.quaralix.cachboxtouchmhr02f",
            "ru.quaralix.cachboxtouchneva570",
            "ru.quaralix.cachboxtouchmhr03f",
            "ru.quaralix.cashboxtouch390",
            "ru.quaralix.cachboxtouchneva",
            "ru.quaralix.cashboxtouchvolga",
            "ru.quaralix.cashboxtouchtzpro",
            "ru.quaralix.cashboxtouchxac",
            "ru.quaralix.cashboxtouchtalpha",
            "ru.quaralix.cachboxtoucha90paymob",
            "ru.quaralix.cachboxtouchpardus570",
            "ru.quaralix.cashboxtouchmanul390",
            "ru.quaralix.cashboxtouchlmob",
            "ru.limon.bank",
            "ru.quaralix.armeniacashboxtouchmars5k",
            "ru.quaralix.armeniacashboxtouchmars5ka90",
            "ru.quaralix.armeniacashboxtouchmars7",
            "ru.quaralix.cashboxtouchcs10",
            "ru.quaralix.cashboxtouchplatasfcs10",
            "ru.quaralix.cashboxtouchaposa9"
    );
    private Button btnStartFr_;
    private Button btnStartHandy_;
    private Button btnStartRmk_;
    private Button btnStartAnoter1_;
    private Button btnAutoStartFr_;
    private Button btnAutoStartHandy_;
    private Button btnAutoStartRmk_;
    private Button btnAutoStartNone_;
    private Button btnCheckOta_;
    private TextView lbCurrentState_;
    private TextView lbLoading_;
    private ImageView imgLogoUmka;
    private ImageView imgLogoQuaralix;
    private ImageView imgSts_;
    /**
     * Makes only the first autostart of this activity instance wait 9000 ms; later onStart calls
     * wait 1000 ms.
     */
    private boolean firstStart = true;
    private int stsClickCounter = 0;
    /**
     * 0 means no autostart, 1 handy, 2 FR and 3 RMK, loaded from the cbl file by readSettings. Any
     * other value still launches FR through packageName, but the label then shows only its prefix.
     */
    private int currentStartMode = 0;
    /**
     * Static, so the receiver is registered once per process even when the activity is recreated.
     */
    private static boolean receiverRegistered = false;
    private String packageFdroidName = "org.fdroid.fdroid";
    private String packageTesterName = "ru.quaralix.fnandroidtest";
    /**
     * Mode 0 and any unknown mode fall through to the FR package; startNeva returns before it gets
     * here when the mode is 0.
     */
    private String packageName(){
        if (currentStartMode == 1){
            return packageHandyName();
        }
        else if (currentStartMode == 2){
            return packageFrName();
        }
        else if (currentStartMode == 3){
            return packageRmkName();
        }
        return packageFrName();
    }
    /**
     * Returns "" when neither a listed package nor the tester package is launchable;
     * btnStartAnoter1_ checks for that empty result.
     */
    private String packageFrName(){
        String packageFrName_ = "";
        for (String packageName: allowedFrPackages){
            Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                packageFrName_ = packageName;
                break;
            }
        }
        // The tester package is only a fallback, consulted when no listed package is launchable.
        if (packageFrName_.length() == 0){
            Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageTesterName);
            if (intent != null) {
                packageFrName_ = packageTesterName;
            }
        }
        return packageFrName_;
    }

    /**
     * Kept between calls and never cleared, so when no candidate is found the name from an earlier
     * call is returned.
     */
    private String packageHandyName_ = "";
    /**
     * Every candidate is probed and each hit overwrites the field, so the last installed name in
     * this sequence wins: with both the first and the last installed, the last one is returned.
     */
    private String packageHandyName(){
        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.androidutmctrlneva570");
        if (intent != null) {
            packageHandyName_ = "ru.quaralix.androidutmctrlneva570";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("org.ru.quaralix");
        if (intent != null) {
            packageHandyName_ = "org.ru.quaralix";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.handy.phone6");
        if (intent != null) {
            packageHandyName_ = "ru.quaralix.handy.phone6";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("org.ru.ahandytelpo");
        if (intent != null) {
            packageHandyName_ = "org.ru.ahandytelpo";
        }
        return packageHandyName_;
    }

    private String packageRmkName_ = "";
    /**
     * Same scheme as packageHandyName: all candidates are probed, later hits overwrite earlier
     * ones, and the previous result survives when none is found.
     */
    private String packageRmkName(){
        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchonly");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxtouchonly";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.umasrh390");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.umasrh390";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.umasrh90paymob");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.umasrh90paymob";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmk570");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmk570";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmk390");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmk390";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkneva");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmkneva";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkvolga");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmkvolga";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmktzpro");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmktzpro";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkxac");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmkxac";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkalpha");
        if (intent != null) {
            packageRmkName_ = "ru.quaralix.cachboxrmkalpha";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.intheflowoflife.myposoid");
        if (intent != null) {
            packageRmkName_ = "ru.intheflowoflife.myposoid";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.lifepay.ui");
        if (intent != null) {
            packageRmkName_ = "com.lifepay.ui";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.android.litebox");
        if (intent != null) {
            packageRmkName_ = "ru.android.litebox";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.android.mtskassa");
        if (intent != null) {
            packageRmkName_ = "ru.android.mtskassa";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.spectrum.suarm");
        if (intent != null) {
            packageRmkName_ = "com.spectrum.suarm";
        }
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.bifit.cashdesk.mobile");
        if (intent != null) {
            packageRmkName_ = "com.bifit.cashdesk.mobile";
        }
        return packageRmkName_;
    }
    /**
     * Runs on every onStart, so coming back to this activity launches the chosen app again, this
     * time after the shorter delay.
     */
    protected void startNeva() {
        if (currentStartMode == 0){
            return;
        }
        // Skips scheduling when the target package has no resolvable activity.
        if (!checkPackage(packageName())){
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The package is resolved again when the runnable fires, so a mode change during
                // the delay affects which app opens.
                Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }, firstStart ? 9000 : 1000);
        // Cleared after the first post, so later launches in this instance use 1000 ms; a
        // recreated activity starts again at 9000 ms.
        firstStart = false;
    }
    @Override
    protected void onStart() {
        super.onStart();
        startNeva();
    }
    /**
     * Reads the cbl file into currentStartMode and refreshes the mode label. It needs
     * lbCurrentState_ to be bound, so it can only run after setContentView.
     */
    private void readSettings(){
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, "cbl");
        if (file.exists()){
            //Read text from file
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                // Lines are joined without separators, so a file holding "2" followed by a newline
                // yields "2".
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
            }
            catch (IOException e) {
            }
            String strContent = text.toString();
            // An empty file leaves currentStartMode unchanged; otherwise the whole content must
            // parse as an integer.
            if (strContent.length() > 0) {
                currentStartMode = new Integer(strContent);
            }
        }
        else{
            // When no cbl file exists yet and the tester package is installed, mode 2 is written
            // and used, so the FR group autostarts from then on.
            if (checkPackage("ru.quaralix.fnandroidtest")){
                saveSettings("2");
                currentStartMode = 2;
            }
        }
        // The label texts are in Russian, one for each mode from 0 to 3; any other mode shows only
        // the prefix.
        lbCurrentState_.setText(
                    "ТЕКУЩИЙ РЕЖИМ: " +
                            (currentStartMode == 0 ? "БЕЗ АВТОСТАРТА" :
                            (currentStartMode == 1 ? "АВТОСТАРТ ТЕРМИНАЛА" :
                            (currentStartMode == 2 ? "АВТОСТАРТ ККТ" :
                            (currentStartMode == 3 ? "АВТОСТАРТ РМК" : "")))));
    }
    /**
     * True when at least one activity resolves for an intent limited to the given package; callers
     * use it to confirm a target is installed before launching it.
     */
    private boolean checkPackage(String uri)
    {
        PackageManager pm = getPackageManager();
        Intent intent =new Intent().setPackage(uri);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        return (activities != null && activities.size() >= 1);
    }

    /**
     * Overwrites the cbl file with the given text, since append is false. Any exception is
     * swallowed, so a failed write leaves the previous mode in place.
     */
    public static void saveSettings(String stringToSave){
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            FileOutputStream fOut = new FileOutputStream(path + "/cbl", false);

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut));
            bw.write(stringToSave);

            //flush and close the bufferedWriter
            bw.close();

            fOut.close();

        } catch (Exception e) {
            e.toString();
        }
    }
    /**
     * Switches the screen to the settings view: the launch buttons are hidden and the mode label
     * and the four autostart buttons are shown.
     */
    private void showSetingsButtons(){
        btnStartFr_.setVisibility(Button.INVISIBLE);
        btnStartHandy_.setVisibility(Button.INVISIBLE);
        btnStartRmk_.setVisibility(Button.INVISIBLE);
        btnStartAnoter1_.setVisibility(Button.INVISIBLE);
        lbCurrentState_.setVisibility(Button.VISIBLE);
        btnAutoStartFr_.setVisibility(Button.VISIBLE);
        btnAutoStartHandy_.setVisibility(Button.VISIBLE);
        btnAutoStartRmk_.setVisibility(Button.VISIBLE);
        btnAutoStartNone_.setVisibility(Button.VISIBLE);
        btnCheckOta_.setVisibility(Button.INVISIBLE);
    }
    /**
     * Reverse of showSetingsButtons; the OTA button stays hidden in both views.
     */
    private void hideSetingsButtons(){
        btnStartFr_.setVisibility(Button.VISIBLE);
        btnStartHandy_.setVisibility(Button.VISIBLE);
        btnStartRmk_.setVisibility(Button.VISIBLE);
        btnStartAnoter1_.setVisibility(Button.VISIBLE);
        lbCurrentState_.setVisibility(Button.INVISIBLE);
        btnAutoStartFr_.setVisibility(Button.INVISIBLE);
        btnAutoStartHandy_.setVisibility(Button.INVISIBLE);
        btnAutoStartRmk_.setVisibility(Button.INVISIBLE);
        btnAutoStartNone_.setVisibility(Button.INVISIBLE);
        btnCheckOta_.setVisibility(Button.INVISIBLE);
    }
    /**
     * Called from onCreate and from each onResume, so a mode changed on disk is picked up whenever
     * the activity returns to the foreground.
     */
    private void checkSettings(){
        readSettings();
        hideSetingsButtons();

        // With autostart on, the launch buttons are hidden and the loading text and logos are
        // shown instead.
        if (currentStartMode != 0){
            btnStartFr_.setVisibility(Button.INVISIBLE);
            btnStartHandy_.setVisibility(Button.INVISIBLE);
            btnStartRmk_.setVisibility(Button.INVISIBLE);
            btnStartAnoter1_.setVisibility(Button.INVISIBLE);
            lbLoading_.setVisibility(Button.VISIBLE);
            imgLogoQuaralix.setVisibility(Button.VISIBLE);
            imgLogoUmka.setVisibility(Button.VISIBLE);
        }
        else{
            lbLoading_.setVisibility(Button.INVISIBLE);
            imgLogoQuaralix.setVisibility(Button.INVISIBLE);
            imgLogoUmka.setVisibility(Button.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the addObserver in onCreate, so a destroyed activity no longer receives status
        // texts.
        ObservableObject.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSettings();
    }
    /**
     * Opens the package named in packageFdroidName when it has a resolvable activity; otherwise it
     * does nothing.
     */
    private void startFdroid(){
        if (!checkPackage(packageFdroidName)) {
            return;
        }
        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFdroidName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    /**
     * Registers on the application context so the receiver outlives this activity; the static flag
     * makes repeat calls return at once.
     */
    public static void registerSystemAppReceiver(Context context) {
        if (receiverRegistered) {
            return;
        }
        // register broadcast receiver to receive result
        IntentFilter intentFilter = new IntentFilter(
                "org.wso2.iot.system.service.MESSAGE_PROCESSED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        SystemServiceResponseReceiver receiver = new SystemServiceResponseReceiver();
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
        receiverRegistered = true;
    }
    /**
     * Shows each text from ObservableObject in the mode label. A disabled OTA button marks a check
     * started from btnCheckOta_, so an "OS UPDATE: OK" arriving then triggers the install
     * operation. The enabled state is tested before it is reset below; swapping the order would
     * lose that signal. For example, "OS UPDATE: NO" re-enables the button, while "OS is up to
     * date" leaves it disabled.
     */
    @Override
    public void update(Observable observable, Object data) {
        lbCurrentState_.setText((String)data);
        if (!btnCheckOta_.isEnabled() &&
            data != null && data.equals("OS UPDATE: OK")){
            callSystemApp(m_instance, "wso-ota-do-install", "", "");
        }
        if (data != null){
            if (((String)data).contains("OS UPDATE:")) {
                btnCheckOta_.setEnabled(true);
            }
            else{
                btnCheckOta_.setEnabled(false);
            }
        }
    }
    /**
     * Creates an explicit intent from the implicit intent
     *
     * @param context        context of the caller.
     * @param implicitIntent implicit intent.
     * @return explicit intent.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Returns null unless exactly one service matches the implicit intent; with zero or
        // several matches the caller keeps its own intent.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Make sure only one match was found
        Intent explicitIntent = null;
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // Copies the original intent so its action and extras are kept, then pins the matched
            // component.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    /**
     * calls System Service with given operations.
     *
     * @param operation operation
     * @param command   command
     * @param appUri    appUri for App operations
     */
    public static void callSystemApp(Context context, String operation, String command, String appUri) {
        if (command.equals("null")){
        }
        // The operation travels as the "operation" extra, the same name the receiver reads from
        // the reply.
        Intent callSystemAppService = new Intent(
                "org.wso2.iot.system.service.START_SERVICE");
        Intent explicitCallIntent = createExplicitFromImplicitIntent(context,
                callSystemAppService);
        if (explicitCallIntent != null) {
            callSystemAppService = explicitCallIntent;
        }
        callSystemAppService.putExtra("operation", operation);
        // The package is set on whichever intent is used, the explicit copy or the implicit
        // original.
        callSystemAppService.setPackage("org.wso2.iot.agent");
        if(appUri!=null) {
            callSystemAppService.putExtra("appUri", appUri);
        }
        // With a null context nothing is started.
        if (context != null) {
            context.startServiceAsUser(callSystemAppService, android.os.Process.myUserHandle());
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first, since the package lookups used below dereference m_instance.
        m_instance = this;

        // Registered here and removed in onDestroy.
        ObservableObject.getInstance().addObserver(this);

        registerSystemAppReceiver(m_instance);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // начальный вид экрана

        setContentView(R.layout.activity_main);

        btnStartFr_ = (Button) findViewById(R.id.btnStartFr);
        btnStartHandy_ = (Button) findViewById(R.id.btnStartHandy);
        btnStartRmk_ = (Button) findViewById(R.id.btnStartRmk);
        btnStartAnoter1_ = (Button) findViewById(R.id.btnStartAnother1);
        btnAutoStartFr_ = (Button)findViewById(R.id.btnSetDefaultFr);
        btnAutoStartHandy_ = (Button)findViewById(R.id.btnSetDefaultHandy);
        btnAutoStartRmk_ = (Button)findViewById(R.id.btnSetDefaultRmk);
        btnAutoStartNone_ = (Button)findViewById(R.id.btnSetDefaultNone);
        btnCheckOta_= (Button)findViewById(R.id.btnCheckOta);

        lbLoading_ = (TextView)findViewById(R.id.lbLoad);
        imgLogoUmka = (ImageView)findViewById(R.id.imgLogoUmka);
        imgLogoQuaralix = (ImageView)findViewById(R.id.imgLogoQuaralix);

        lbCurrentState_ = (TextView)findViewById(R.id.lbCurrentMode);
        imgSts_ = (ImageView)findViewById(R.id.imgSts);
        {
            // Each branch rescans all RMK candidates through packageRmkName(). The first matching
            // substring sets the caption; otherwise the layout's text stays.
            if (packageRmkName().toLowerCase().contains("litebox")) {
                btnStartRmk_.setText("LiteBox");
            }
            else if (packageRmkName().toLowerCase().contains("umasrh")) {
                btnStartRmk_.setText("Транспорт");
            }
            else if (packageRmkName().toLowerCase().contains("mtskassa")) {
                btnStartRmk_.setText("МТС касса");
            }
            else if (packageRmkName().toLowerCase().contains("lifepay")) {
                btnStartRmk_.setText("LifePay");
            }
            else if (packageRmkName().toLowerCase().contains("mypos")) {
                btnStartRmk_.setText("MyPOS");
            }
        }
        {
            if (packageHandyName().toLowerCase().contains("androidutmctrl")) {
                btnStartHandy_.setText("УТМ");
            }
        }
        // Runs before the listeners are set, and onResume calls it again right after.
        checkSettings();
        btnStartFr_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (m_instance == null) {
                    return;
                }
                // packageFrName() is evaluated twice here, once to check the package and once to
                // launch it.
                if (!checkPackage(packageFrName())){
                    return;
                }
                Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFrName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        btnStartHandy_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!checkPackage(packageHandyName())){
                    return;
                }
                Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageHandyName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        btnStartRmk_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (m_instance == null) {
                    return;
                }
                // When no RMK package is launchable, the package in packageFdroidName is opened
                // instead.
                if (checkPackage(packageRmkName())) {
                    Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageRmkName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                else{
                    startFdroid();
                }
            }
        });

        btnStartAnoter1_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (m_instance == null) {
                    return;
                }
                // With no FR package, or only the tester fallback, this button opens the package
                // in packageFdroidName; otherwise it launches a fixed third-party package if that
                // is installed.
                if (packageFrName().length() == 0 ||
                    packageFrName().equals(packageTesterName)){
                    startFdroid();
                    return;
                }

                Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market");
                if (intent != null) {
                    // setFlags replaces all flags with NEW_TASK, unlike the addFlags calls
                    // elsewhere.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    m_instance.startActivity(intent);
                }


            }
        });

        btnAutoStartFr_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Writes mode 2, then reads it back so currentStartMode and the label update at
                // once. The launch buttons are shown again, and the loading view follows only on
                // the next checkSettings.
                saveSettings("2");
                readSettings();
                hideSetingsButtons();
            }
        });

        btnAutoStartHandy_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Same sequence as above, for mode 1.
                saveSettings("1");
                readSettings();
                hideSetingsButtons();
            }
        });

        btnAutoStartRmk_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Same sequence as above, for mode 3.
                saveSettings("3");
                readSettings();
                hideSetingsButtons();
            }
        });

        btnAutoStartNone_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Mode 0 turns autostart off; startNeva then returns without scheduling anything.
                saveSettings("0");
                readSettings();
                hideSetingsButtons();
            }
        });

        btnCheckOta_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Disabled first, because update() uses the disabled state to recognise this
                // pending check and install when the result is "OS UPDATE: OK".
                btnCheckOta_.setEnabled(false);
                callSystemApp(m_instance, "UPGRADE_FIRMWARE", "", "");
            }
        });

        // Tapping this image is the only path here into the settings view.
        imgSts_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showSetingsButtons();
            }
        });
    }
}
