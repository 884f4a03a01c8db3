/*
 * Checks the Smart Sync alarm chain. granted() stores SmartSyncTimer2 as 3 and SmartSyncTimer as
 * 1. fire() asserts that exactly one alarm is pending, that it targets the expected receiver, and
 * that it is due inside a one-minute window ending at the expected delay, then fires it. The cycle
 * test follows sync on, off and on again. The cancel test schedules both sides directly and checks
 * that each cancelSync drops only its own alarm.
 */
package app.power.processor;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart Sync's cycle: sync on for SmartSyncTimer2's delay, off for SmartSyncTimer's, and so on. */
public class SmartSyncTest extends AppTestCase {
    private ShadowAlarmManager alarms;

    @Before
    public void granted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 20 minutes on, 10 minutes off
        prefs().edit().putBoolean("SmartSync", true).putInt("SmartSyncTimer2", 3).putInt("SmartSyncTimer", 1).commit();
    }

    /** Checks the one armed alarm's receiver and delay, then lets it fire. */
    private void fire(Class<?> receiver, long delay) throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, so a null peek right after proves no
        // second alarm was pending.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The window allows up to a minute of slack below the delay. For the 1200000 ms side, any
        // wait from 1140001 to 1200000 ms passes.
        assertTrue(wait + " ms", wait > delay - 60000 && wait <= delay);
        alarm.operation.send();
        // Idling the main looper lets the broadcast the alarm sends reach its receiver before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theOptimizerStartsTheCycleAndEachSideHandsOnToTheOther() throws Exception {
        // Sync starts off, so the on state seen after boot must come from the optimizer.
        ContentResolver.setMasterSyncAutomatically(false);
        boot();
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        // Firing the SmartSyncProcessor_Enable alarm, due 1200000 ms out, leaves sync off.
        fire(SmartSyncProcessor_Enable.class, 1200000);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        fire(SmartSyncProcessor_Disable.class, 600000);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        // Another alarm is pending after the second firing, so the cycle carries on.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelSyncDropsEachSidesAlarm() {
        new SmartSyncProcessor_Enable().scheduleSync(app);
        new SmartSyncProcessor_Disable().scheduleSync(app);
        new SmartSyncProcessor_Enable().cancelSync(app);
        // Each side is checked with its own number, and only the enable side's alarm is gone after
        // its cancel.
        assertFalse(armed(SmartSyncProcessor_Enable.class, 1110999));
        assertTrue(armed(SmartSyncProcessor_Disable.class, 1110998));
        new SmartSyncProcessor_Disable().cancelSync(app);
        assertFalse(armed(SmartSyncProcessor_Disable.class, 1110998));
    }
}
