/*
 * Drives MainActivity under Robolectric with a fake package manager, a saved mode file and a
 * paused main looper. The tests check its screen, its start buttons, its delayed auto-start and
 * its OS update exchange with a system service. Each test installs launcher activities, writes or
 * reads the mode file, and builds the activity. It then clicks views or sends broadcasts and reads
 * back view state, started activities and started services. setUp clears static flags, shared
 * observers and the mode file, so no test sees what an earlier one left behind. Time-dependent
 * checks move the main looper's clock forward instead of waiting.
 */
package ru.quaralix.sdklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.quaralix.common.wso.SystemServiceResponseReceiver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Packages the activity is expected to launch or fall back to; tests make them resolvable by
     * registering them as launcher activities through install.
     */
    private static final String FR = "ru.quaralix.cachboxtouch";
    private static final String TESTER = "ru.quaralix.fnandroidtest";
    private static final String FDROID = "org.fdroid.fdroid";
    private static final String UTM = "ru.quaralix.androidutmctrlneva570";
    private static final String LITEBOX = "ru.android.litebox";
    private static final String TEAMVIEWER = "com.teamviewer.quicksupport.market";
    /**
     * Action the tests broadcast to reach the activity's receiver, with operation, status and
     * payload extras.
     */
    private static final String PROCESSED = "org.wso2.iot.system.service.MESSAGE_PROCESSED";

    /**
     * Mode file on external storage holding one digit; settingsImageChoosesAutoStartMode shows
     * which digit each settings button writes.
     */
    private final File cbl = new File(Environment.getExternalStorageDirectory(), "cbl");

    @Before
    public void setUp() throws Exception {
        // static state lives across tests in one Robolectric run
        java.lang.reflect.Field registered = MainActivity.class.getDeclaredField("receiverRegistered");
        // The field is static, so set ignores its target and null is passed; false is written back
        // before every test.
        registered.setAccessible(true);
        registered.set(null, false);
        // Observers added by activities of earlier tests stay on the singleton, so all of them are
        // removed to keep them from receiving later updateValue calls.
        ObservableObject.getInstance().deleteObservers();
        // With the file gone each test starts with no saved mode unless it calls saveMode;
        // launchShowsStartScreen expects that to read as no auto-start.
        cbl.delete();
    }

    /**
     * Registers an activity named packageName plus ".Main" with an ACTION_MAIN and
     * CATEGORY_LAUNCHER filter, so launch-intent lookups for that package resolve; the activity
     * itself is added only if not already present.
     */
    static void install(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void saveMode(String mode) throws Exception {
        // Files.write with no options creates the file if absent and replaces any earlier content.
        Files.write(cbl.toPath(), mode.getBytes(StandardCharsets.UTF_8));
    }

    private String savedMode() throws Exception {
        // Throws NoSuchFileException if nothing wrote the file.
        return new String(Files.readAllBytes(cbl.toPath()), StandardCharsets.UTF_8);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next recorded activity start, so each call consumes one; returns null when nothing
     * was started, otherwise the package of the intent's component.
     */
    private static String nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    private static void assertClickStarts(MainActivity activity, int id, String packageName) {
        click(activity, id);
        assertEquals(packageName, nextStarted(activity));
    }

    /**
     * Robolectric queues the broadcast on the paused main looper; idle runs the receiver before
     * the caller's assertions.
     */
    private static void broadcast(String operation, String status, String payload) {
        Intent intent = new Intent(PROCESSED);
        intent.putExtra("operation", operation);
        intent.putExtra("status", status);
        intent.putExtra("payload", payload);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsStartScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Only the fullscreen bit is masked out, since other window flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[]{R.id.btnStartFr, R.id.btnStartHandy, R.id.btnStartRmk, R.id.btnStartAnother1, R.id.imgSts}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        // The settings buttons, the update button, the loading label and both logo images start
        // hidden.
        for (int id : new int[]{R.id.btnSetDefaultFr, R.id.btnSetDefaultHandy, R.id.btnSetDefaultRmk,
                R.id.btnSetDefaultNone, R.id.btnCheckOta, R.id.lbLoad, R.id.imgLogoUmka, R.id.imgLogoQuaralix}) {
            assertEquals(View.INVISIBLE, visibility(activity, id));
        }
        assertEquals("ТЕКУЩИЙ РЕЖИМ: БЕЗ АВТОСТАРТА", text(activity, R.id.lbCurrentMode));
        assertEquals("РМК", text(activity, R.id.btnStartRmk));
        assertEquals("ТЕРМИНАЛ", text(activity, R.id.btnStartHandy));
    }

    @Test
    public void launchRenamesButtonsAndShowsLogosForAutoStartMode() throws Exception {
        // the last installed of the list names the cashier workplace
        String[][] renames = {{"ru.quaralix.umasrh390", "Транспорт"}, {"ru.intheflowoflife.myposoid", "MyPOS"},
                {"com.lifepay.ui", "LifePay"}, {LITEBOX, "LiteBox"}, {"ru.android.mtskassa", "МТС касса"}};
        // UTM is installed once before the loop and mode "3" is saved, so every activity built
        // below starts in that auto-start mode.
        install(UTM);
        saveMode("3");
        // Each pass adds one package on top of the earlier ones, so the label expected is that of
        // the latest in list order; after the third pass three are installed and the button must
        // read the third row's label.
        for (String[] rename : renames) {
            install(rename[0]);
            assertEquals(rename[1], text(Robolectric.setupActivity(MainActivity.class), R.id.btnStartRmk));
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("УТМ", text(activity, R.id.btnStartHandy));
        assertEquals("ТЕКУЩИЙ РЕЖИМ: АВТОСТАРТ РМК", text(activity, R.id.lbCurrentMode));
        // In an auto-start mode the loading label and both logo images show and the FR start
        // button hides.
        for (int id : new int[]{R.id.lbLoad, R.id.imgLogoUmka, R.id.imgLogoQuaralix}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        assertEquals(View.INVISIBLE, visibility(activity, R.id.btnStartFr));
    }

    @Test
    public void startButtonsLaunchInstalledApps() {
        install(FR);
        install(UTM);
        install(LITEBOX);
        install(TEAMVIEWER);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // One target per button is installed, so each click must start exactly that package.
        assertClickStarts(activity, R.id.btnStartFr, FR);
        assertClickStarts(activity, R.id.btnStartHandy, UTM);
        assertClickStarts(activity, R.id.btnStartRmk, LITEBOX);
        assertClickStarts(activity, R.id.btnStartAnother1, TEAMVIEWER);
    }

    @Test
    public void startButtonsFallBackOrStartNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With nothing installed no button starts anything.
        for (int id : new int[]{R.id.btnStartFr, R.id.btnStartHandy, R.id.btnStartRmk, R.id.btnStartAnother1}) {
            assertClickStarts(activity, id, null);
        }

        // These are installed after the activity was built, yet clicks find them, so lookup
        // happens at click time; the FR button falls back to TESTER, and the RMK and fourth
        // buttons both fall back to FDROID.
        install(TESTER);
        install(FDROID);
        install(TEAMVIEWER);
        assertClickStarts(activity, R.id.btnStartFr, TESTER);
        assertClickStarts(activity, R.id.btnStartRmk, FDROID);
        assertClickStarts(activity, R.id.btnStartAnother1, FDROID);
    }

    @Test
    public void settingsImageChoosesAutoStartMode() throws Exception {
        // The controller is kept so the same instance can be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Each row holds a settings button, the digit it must write to cbl, and the label suffix
        // expected after a resume.
        Object[][] modes = {{R.id.btnSetDefaultFr, "2", "АВТОСТАРТ ККТ"}, {R.id.btnSetDefaultHandy, "1", "АВТОСТАРТ ТЕРМИНАЛА"},
                {R.id.btnSetDefaultRmk, "3", "АВТОСТАРТ РМК"}, {R.id.btnSetDefaultNone, "0", "БЕЗ АВТОСТАРТА"}};
        for (Object[] mode : modes) {
            // Tapping imgSts shows the current-mode label and the mode buttons and hides the start
            // buttons.
            click(activity, R.id.imgSts);
            assertEquals(View.VISIBLE, visibility(activity, R.id.lbCurrentMode));
            assertEquals(View.VISIBLE, visibility(activity, (Integer) mode[0]));
            assertEquals(View.INVISIBLE, visibility(activity, R.id.btnStartFr));

            // Choosing a mode writes its digit and returns to the start screen, hiding the mode
            // buttons again.
            click(activity, (Integer) mode[0]);
            assertEquals(mode[1], savedMode());
            assertEquals(View.VISIBLE, visibility(activity, R.id.btnStartFr));
            assertEquals(View.INVISIBLE, visibility(activity, (Integer) mode[0]));

            // The label is read only after pause and resume, so it must be right on the resume
            // path.
            controller.pause().resume();
            assertEquals("ТЕКУЩИЙ РЕЖИМ: " + mode[2], text(activity, R.id.lbCurrentMode));
        }

        // the chosen mode holds at once, for the label and the next start
        install(UTM);
        click(activity, R.id.imgSts);
        click(activity, R.id.btnSetDefaultHandy);
        assertEquals("ТЕКУЩИЙ РЕЖИМ: АВТОСТАРТ ТЕРМИНАЛА", text(activity, R.id.lbCurrentMode));
        // After a full stop and restart, 9 seconds covers the auto-start delay that
        // autoStartLaunchesSavedModesApp pins down.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(UTM, nextStarted(activity));
    }

    @Test
    public void autoStartLaunchesSavedModesApp() throws Exception {
        install(UTM);
        saveMode("1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // At 8900 ms nothing has started and 100 ms later UTM has, so the auto-start fires 9000 ms
        // after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertNull(nextStarted(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(UTM, nextStarted(activity));

        // The earlier start was already consumed, so this one comes from the restart and arrives
        // within 1 second rather than after the full delay.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UTM, nextStarted(activity));
    }

    @Test
    public void autoStartNeedsModeAndApp() throws Exception {
        install(UTM);
        // Each pass builds a fresh activity; neither mode "0" nor mode "3" with only UTM installed
        // starts anything within 10 seconds.
        for (String mode : new String[]{"0", "3"}) {
            saveMode(mode);
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(nextStarted(activity));
        }
    }

    @Test
    public void firstRunWithTesterSavesCashRegisterMode() throws Exception {
        install(TESTER);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // With no cbl file and TESTER installed, the activity saves "2" itself during setup and
        // then auto-starts TESTER like a saved mode.
        assertEquals("2", savedMode());
        assertEquals("ТЕКУЩИЙ РЕЖИМ: АВТОСТАРТ ККТ", text(activity, R.id.lbCurrentMode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(TESTER, nextStarted(activity));
    }

    @Test
    public void osUpdateAsksSystemServiceAndShowsItsAnswer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Application application = RuntimeEnvironment.getApplication();

        click(activity, R.id.btnCheckOta);
        // The button is disabled while the request is pending; the started service targets the
        // agent package with the UPGRADE_FIRMWARE operation.
        assertFalse(activity.findViewById(R.id.btnCheckOta).isEnabled());
        Intent upgrade = shadowOf(application).getNextStartedService();
        assertEquals("org.wso2.iot.agent", upgrade.getPackage());
        assertEquals("UPGRADE_FIRMWARE", upgrade.getStringExtra("operation"));

        // Status "10001" with payload "1", arriving while the button is disabled, shows OK, starts
        // a second service with the install operation and re-enables the button.
        broadcast("UPGRADE_FIRMWARE", "10001", "1");
        assertEquals("OS UPDATE: OK", text(activity, R.id.lbCurrentMode));
        assertEquals("wso-ota-do-install", shadowOf(application).getNextStartedService().getStringExtra("operation"));
        assertTrue(activity.findViewById(R.id.btnCheckOta).isEnabled());

        // A later "4004" shows its fixed text and leaves the button disabled.
        broadcast("UPGRADE_FIRMWARE", "4004", null);
        assertEquals("OS is up to date", text(activity, R.id.lbCurrentMode));
        assertFalse(activity.findViewById(R.id.btnCheckOta).isEnabled());
    }

    @Test
    public void receiverTurnsEachStatusIntoText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each row is status, payload and expected label: "10001" turns payload "1" into OK and
        // "0" into NO, "4004" and "4005" give fixed text, and "10002" and "500" show the payload
        // itself.
        String[][] answers = {
                {"10001", "1", "OS UPDATE: OK"}, {"10001", "0", "OS UPDATE: NO"}, {"10002", "42%", "42%"},
                {"4004", null, "OS is up to date"}, {"4005", null, "Error downloading update metadata"},
                {"500", "failed", "failed"}};
        for (String[] answer : answers) {
            broadcast("UPGRADE_FIRMWARE", answer[0], answer[1]);
            assertEquals(answer[2], text(activity, R.id.lbCurrentMode));
            // For "10001" the static firmwareExists flag must follow the payload, true for "1" and
            // false for "0".
            if (answer[0].equals("10001")) {
                assertEquals(answer[1].equals("1"), SystemServiceResponseReceiver.firmwareExists());
            }
        }
        // an OK while the button is enabled asks for no install
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The null and REBOOT operations are sent before a "500" with no payload; only the final
        // label is asserted, and it must read "failed".
        broadcast(null, "4004", null);
        broadcast("REBOOT", "4004", null);
        broadcast("UPGRADE_FIRMWARE", "500", null);
        assertEquals("failed", text(activity, R.id.lbCurrentMode));
    }
}
