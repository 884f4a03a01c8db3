package exa.pro.ubs.r;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric on the rooted phone's stand-in (stubs/): every test starts with
 * cpu0's files as stubs/device has them, an empty su log and root granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";
    protected Application app;
    protected MainUI main;
    private ActivityController<MainUI> mainController;
    protected File standIn;
    private PausedExecutorService background;
    private final List<ServiceController<? extends Service>> runningServices = new ArrayList<ServiceController<? extends Service>>();
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void resetDevice() throws IOException {
        String dir = System.getenv("DEVICE_STANDIN");
        assertNotNull("DEVICE_STANDIN is unset: run the tests through stubs/jvm/bin/java", dir);
        standIn = new File(dir);
        File[] files = new File("stubs/device/cpu0/cpufreq").listFiles();
        for (File file : files) {
            Files.copy(file.toPath(), new File(CPUFREQ + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        new File(standIn, "su.log").delete();
        new File(standIn, "su-denied").delete();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackground() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        background.shutdownNow();
        for (ServiceController<? extends Service> service : runningServices) {
            service.destroy();
        }
        TimeZone.setDefault(timeZone);
    }

    /** Makes it that hour of the day on the phone's clock. */
    protected void atHour(int hour) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offsetHours = hour - now.get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone(offsetHours * 3600000, "Phone"));
    }

    protected void denyRoot() throws IOException {
        new File(standIn, "su-denied").createNewFile();
    }

    protected void grantRoot() {
        new File(standIn, "su-denied").delete();
    }

    /** The command lines that reached the root shell. */
    protected List<String> suLog() throws IOException {
        File log = new File(standIn, "su.log");
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    protected String cpu(String name) throws IOException {
        return Files.readAllLines(new File(CPUFREQ + name).toPath(), StandardCharsets.UTF_8).get(0).trim();
    }

    protected void setCpu(String name, String value) throws IOException {
        Files.write(new File(CPUFREQ + name).toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8));
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
    }

    /** Sends the sticky battery state that the app's receivers and screens read. */
    protected void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        ShadowLooper.idleMainLooper();
    }

    /** Plugs in (AC) or unplugs at 60 %, then runs the services that the app started. */
    protected List<String> plug(boolean in) throws ClassNotFoundException {
        battery(60, in ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendBroadcast(new Intent(in ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        return runStartedServices();
    }

    /** Turns the screen off, or on with the user unlocking. */
    protected void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_USER_PRESENT : Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the background tasks and the main looper until neither has work left. */
    protected void settle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the app from the launcher, behind the first run (the agreement stored, the phone-state
     * permission granted), then taps the views with the given ids in turn.
     */
    protected MainUI open(int... taps) {
        prefs().edit().putBoolean("EulaAgreed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mainController = Robolectric.buildActivity(MainUI.class).setup();
        main = mainController.get();
        settle();
        for (int id : taps) {
            tap(id);
        }
        return main;
    }

    protected void tap(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /** Taps a view twice before the screen has changed, as a quick double tap does. */
    protected void doubleTap(int id) {
        main.findViewById(id).performClick();
        main.findViewById(id).performClick();
        settle();
    }

    /**
     * The back key. Android's Activity.onBackPressed pops the screens' back stack first, which
     * Robolectric's stand-in for it skips, so the pop is done here.
     */
    protected void back() {
        if (!main.getFragmentManager().popBackStackImmediate()) {
            main.onBackPressed();
        }
        settle();
    }

    /** Turns a switch on the screen shown on or off, as the user does. */
    protected void turn(int switchId, boolean on) {
        ((Switch) main.findViewById(switchId)).setChecked(on);
        settle();
    }

    /** Whether the one-shot alarm of that SmartSync receiver is still armed. */
    protected boolean armed(Class<?> receiver, int requestCode) {
        return PendingIntent.getBroadcast(app, requestCode, new Intent(app, receiver),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT) != null;
    }

    /** The user leaves MainUI for a while (another app, the screen off) and comes back. */
    protected void leaveAndReturn() {
        mainController.pause().resume();
        settle();
    }

    /** The screen in MainUI's fragmentHolder. */
    protected Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    /** The phone boots: BOOT_COMPLETED reaches the app, which starts its services. */
    protected List<String> boot() throws ClassNotFoundException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        return runStartedServices();
    }

    /** Starts the services that the app asked for, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    protected List<String> runStartedServices() throws ClassNotFoundException {
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            started.add(service.getSimpleName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                runningServices.add(Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1));
            }
        }
        return started;
    }
}
