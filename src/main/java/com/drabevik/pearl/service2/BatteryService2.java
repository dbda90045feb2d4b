/*
 * Runs as an MPService that owns a BatteryTracker and reacts to each battery update it reports
 * through onUpdateBatteryStats. Each update is pushed to registered Messenger clients, the
 * foreground notification, a wearable, every installed home screen widget and, when enabled, a
 * charge-complete sound. Clients send toggle messages for the temperature unit, the notification
 * and sounds. Each choice is kept in SharedPreferences and echoed back as a state message. Start
 * intents carrying the UPDATE_WIDGETS command refresh specific widget ids, and a periodic
 * WorkManager job is kept enqueued alongside the service.
 */
package com.drabevik.pearl.service2;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.Prefs;
import com.drabevik.DataProvider;
import com.drabevik.Sounds;
import com.drabevik.mpservice.MPService;
import com.drabevik.pearl.service2.stats.Stats;
import com.drabevik.pearl.widgets.WidgetProviderBase;
import com.drabevik.pearl.work.BGWork;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BatteryService2 extends MPService {

    /**
     * Message codes for two directions: NEW_DATA, NOTIFICATION_STATE and SOUND_STATE go to
     * clients, the R_ codes come from clients and UPDATE_WIDGETS is a start-intent command. Values
     * repeat across groups, so a value's meaning depends on where it is used.
     */
    public static final int NEW_DATA                = 1;
    public static final int R_TOGGLE_METRIC         = 1;
    public static final int R_TOGGLE_NOTIFICATION   = 2;
    public static final int R_TOGGLE_SOUNDS         = 3;
    public static final int NOTIFICATION_STATE      = 2;
    public static final int SOUND_STATE             = 4;
    public static final int UPDATE_WIDGETS          = 3;
    public static final int NOTIFICATION_ID         = 1;

    public static final String INTENT_COMMAND   = "cmd";
    public static final String INTENT_PROVIDER  = "prv";
    public static final String INTENT_IDS       = "ids";
    private static final String WORK_NAME       = "work";

    private static final String PREF_METRIC         = "metric";
    /**
     * Stored preference keys must stay exactly as written, or values saved earlier would no longer
     * be found.
     */
    private static final String PREF_NOTIFICATION   = "notificaiton";
    private static final String PREF_SOUNDS         = "sounds";

    /**
     * Minimum gap in milliseconds between two charge sounds, that is five minutes.
     */
    private static final long TIME_OFFSET           = 300000;


    private BatteryTracker tracker;
    private DataProvider provider;
    /**
     * isPlayed blocks a repeat sound until the charger is unplugged. notificationVisible records
     * whether foreground mode was started, so it is only ended when needed.
     */
    private boolean inMetric, notificationVisible, hasSounds, isPlayed;
    private Stats stats;
    /**
     * Time of the last sound; it starts at 0, so the first check in isPlayedLongAgo passes.
     */
    private long timeOfStart;
    private Sounds sound;


//=====================================================================================================================
// SERVICE BASE

    public static final Intent getServiceIntent(Context ctx){
        return new Intent(ctx, BatteryService2.class);
    }

    @Override
    public void onCreate(Context ctx) {
        // The provider and the metric flag are set up before tracking starts, because updates use
        // both. The KEEP policy leaves an already scheduled job in place, and any WorkManager
        // failure is ignored.
        super.onCreate(ctx);

        provider = new DataProvider(ctx);
        inMetric = getInMetric();
        stats = new Stats(ctx);
        tracker = new BatteryTracker();
        tracker.startTracking(this);
        sound = new Sounds();
        hasSounds = hasSounds();
        if (hasSounds) {
            sound.init(ctx, false);
        }

        try {
            WorkManager.getInstance(getCtx())
                    .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, getPeriodicWorkRequest());
        } catch (Exception ignored) {}
    }

    private PeriodicWorkRequest getPeriodicWorkRequest() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        return new PeriodicWorkRequest.Builder(BGWork.class,
                15, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public boolean onRegisterClient(Message msg) {
        // Current data goes only to the new client and only when registration succeeded.
        // Notification and sound states are sent whatever the outcome.
        boolean regis = super.onRegisterClient(msg);

        if (regis) {
            BatteryInfo inf = null;
            if (tracker != null) {
                inf = tracker.getInfo(inMetric);
            }
            if (inf != null) {
                sendInfoToClients(msg.replyTo, inf);
            }
        }

        sendNotificationState(msg.replyTo);
        sendSoundState(msg.replyTo);

        return regis;
    }

    @Override
    public void onHandleClientMessage(Message msg) {
        // Message codes not listed are ignored.
        switch (msg.what) {
            case R_TOGGLE_METRIC:
                toggleMetric();
                break;
            case R_TOGGLE_NOTIFICATION:
                toggleNotification(msg.replyTo);
                break;
            case R_TOGGLE_SOUNDS:
                toggleSounds(msg.replyTo);
                break;
        }
    }

    @Override
    protected int onHandleStart(Intent intent, int startId) {
        // The base class result is returned unchanged; the intent's command is handled afterwards.
        int ret = super.onHandleStart(intent, startId);

        handleCommand(intent);

        return ret;
    }

    private void handleCommand(Intent intent){
        if (intent == null) {
            return;
        }

        // A missing command reads as -1, which matches no case.
        int scom = intent.getIntExtra(INTENT_COMMAND, -1);
        switch (scom){
            case UPDATE_WIDGETS:
                onUpdateWidgets(intent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        tracker.stopTracking();
        // Ends foreground mode only if it was started, then releases the sound, provider and stats
        // resources before the base teardown.
        removeNotification();
        if (sound != null) {
            sound.release();
        }
        if (provider != null) {
            provider.onDestroy();
        }
        if (stats != null) {
            stats.onDestroy();
        }
        super.onDestroy();
    }

    @Nullable
    public Notification getCurrentNotification() {
        // Returns null when notifications are turned off in preferences, even if one is still
        // shown.
        if (!hasNotification()) {
            return null;
        }
        //noinspection DataFlowIssue
        return provider.getNotification(getCtx(), tracker.getInfo(inMetric));
    }


    /**
     * Statistics are recorded only when first is true. toggleMetric passes false, so a unit change
     * refreshes the display without adding a stats entry.
     */
    public void onUpdateBatteryStats(boolean first) {
        BatteryInfo info = tracker.getInfo(inMetric);
        if (info != null) {
            updateData(info);
            if (first && stats != null) {
                stats.addStats(info);
            }
        }
    }



//=====================================================================================================================
// THE MAIN WORKER

    private void updateData(BatteryInfo info) {
        // A null reply broadcasts to every registered client.
        sendInfoToClients(null, info);
        if (hasNotification()) {
            updateNotificationWithData(info);
        }

        // Unplugging clears the latch, so the next full charge while plugged in can play again.
        if (!isBatteryPlugged(info)) {
            isPlayed = false;
        }


        // Plays only when sounds are on, the battery is full and plugged in, five minutes have
        // passed since the last sound, and it has not yet played in this plug session. For
        // example, replugging a full battery two minutes after a sound waits until the five
        // minutes are up.
        if (hasSounds && isBatteryCharged(info) && isPlayedLongAgo() && !isPlayed) {
            playSound();
        }

        updateAllWidgets(info);
    }

    private boolean isPlayedLongAgo() {
        return (System.currentTimeMillis() > timeOfStart + TIME_OFFSET);
    }

    private void playSound() {
        if (sound == null) {
            return;
        }
        sound.play();
        timeOfStart = System.currentTimeMillis();
        isPlayed = true;
    }

    private void sendInfoToClients(Messenger reply, BatteryInfo info) {
        Bundle data = new Bundle();
        // Clients must read the data under the same Bundle key "i".
        data.putParcelable("i", info);
        if (reply != null) {
            sendMessage(reply, NEW_DATA, data);
        } else {
            sendMessage(NEW_DATA, data);
        }
    }



//=====================================================================================================================
// PREF / RESOURCES ACCESS

    private SharedPreferences getPrefs() {
        return Prefs.get(getCtx(), "sv_pr_");
    }

    @Override
    public Context getCtx() {
        return super.getCtx();
    }

    private boolean getInMetric() {
        // -1 means no value was ever saved; a default is then derived from the locale and stored
        // once.
        int metric = getPrefs().getInt(PREF_METRIC, -1);
        if (metric == -1) {
            metric = inDefaultMetric() ? 1 : 0;
            saveInMetric(metric == 1);
        }
        return (metric == 1);
    }

    private void saveInMetric(boolean metric) {
        // Updates the live field as well as the stored value, so later getInfo calls use the new
        // unit.
        inMetric = metric;
        SharedPreferences.Editor sed = getPrefs().edit();
        sed.putInt(PREF_METRIC, metric ? 1 : 0);
        Prefs.commit(sed, true);
    }

    @SuppressWarnings("deprecation")
    private boolean inDefaultMetric() {
        boolean ret;
        // On API 28 and later the ICU measurement system decides; older versions compare the
        // locale's country code against a fixed list.
        if (Build.VERSION.SDK_INT >= 28) {
            ret = LocaleData.getMeasurementSystem(ULocale.getDefault()) != LocaleData.MeasurementSystem.US;
        } else {
            String country = Locale.getDefault().getCountry();
            ret = !(country.equals("US") || country.equals("KY") || country.equals("PW")
                    || country.equals("LR") || country.equals("BS") || country.equals("BZ")
                    || country.equals("MM"));
        }
        return ret;
    }



//=====================================================================================================================
// MODE MANAGEMENT

    private void toggleMetric() {
        // Re-reads the tracker in the new unit and pushes the result, without a stats entry.
        saveInMetric(!inMetric);
        onUpdateBatteryStats(false);
    }

    private void toggleNotification(Messenger reply) {
        // The stored flag is flipped first, so the hasNotification calls below see the new state.
        // Both branches re-enqueue the periodic work, which replaces the current schedule.
        setHasNotification(!hasNotification());

        if (hasNotification()) {
            updateBGWorkWithNotification();
            updateNotificationWithData(tracker.getInfo(inMetric));
        } else {
            removeNotification();
            updateBGWorkWithNotification();
        }

        sendNotificationState(reply);
    }

    private void toggleSounds(Messenger reply) {
        // The new setting is stored, then the player is set up or released to match.
        hasSounds = !hasSounds;
        setHasSounds(hasSounds);
        if (hasSounds) {
            sound.init(getCtx(), true);
        } else {
            sound.release();
        }

        sendSoundState(reply);
    }

    private boolean isBatteryCharged(BatteryInfo info) {
        // A FULL status alone is not enough; a charger must also be connected.
        return info != null && info.status == BatteryManager.BATTERY_STATUS_FULL && isBatteryPlugged(info);
    }

    private boolean isBatteryPlugged(BatteryInfo info) {
        boolean ret = false;

        // Wireless counts only when EnvInfo reports 17 or higher, and dock only on API 33 and
        // later. An unplugged source, or any other source, returns false.
        if ((EnvInfo.getOSVersion() >= 17 && info.source == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            ret = true;
        } else if (info.source == BatteryManager.BATTERY_PLUGGED_USB
                || info.source == BatteryManager.BATTERY_PLUGGED_AC) {
            ret = true;
        } else if (Build.VERSION.SDK_INT >= 33 && info.source == BatteryManager.BATTERY_PLUGGED_DOCK) {
            ret = true;
        }

        return ret;
    }

    private void setHasSounds(boolean hasSounds) {
        this.hasSounds = hasSounds;
        SharedPreferences.Editor sed = getPrefs().edit();
        sed.putBoolean(PREF_SOUNDS, hasSounds);
        Prefs.commit(sed, true);
    }

    private boolean hasSounds() {
        return getPrefs().getBoolean(PREF_SOUNDS, false);
    }

    private void sendNotificationState(Messenger reply) {
        // arg1 carries 1 for on and 0 for off; the same shape is used for the sound state.
        Message msg = Message.obtain(null, NOTIFICATION_STATE, (hasNotification() ? 1 : 0), 0);
        sendMessage(reply, msg);
    }

    private void sendSoundState(Messenger reply) {
        Message msg = Message.obtain(null, SOUND_STATE, (hasSounds ? 1 : 0), 0);
        sendMessage(reply, msg);
    }

    public boolean hasNotification() {
        // Defaults to true, so the notification is on until a user turns it off.
        return getPrefs().getBoolean(PREF_NOTIFICATION, true);
    }

    private void setHasNotification(boolean hasNotification) {
        SharedPreferences.Editor sed = getPrefs().edit();
        sed.putBoolean(PREF_NOTIFICATION, hasNotification);
        Prefs.commit(sed, true);
    }

    private void updateNotificationWithData(BatteryInfo info) {
        // A null notification skips foreground mode, but the wearable still gets any non-null
        // info.
        Notification note = provider.getNotification(getCtx(), info);
        if (note != null) {
            updateNotification(note);
        }

        if (info != null) {
            provider.sendDataToWearable(info, getCtx());
        }
    }

    private void updateNotification(@NonNull Notification note){
        // Marking the notification visible lets removeNotification know that foreground mode must
        // be ended.
        notificationVisible = true;
        beginForeground(NOTIFICATION_ID, note, true);
    }

    @SuppressWarnings("deprecation")
    private void removeNotification(){
        if (!notificationVisible) {
            return;
        }

        notificationVisible = false;
        endForeground(NOTIFICATION_ID);
    }

    private void updateBGWorkWithNotification() {
        try {
            // CANCEL_AND_REENQUEUE drops the current schedule and starts a new one, unlike KEEP in
            // onCreate.
            WorkManager.getInstance(getCtx()).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, getPeriodicWorkRequest());
        } catch (Exception ignored) {}
    }

    // WIDGETS

    private void onUpdateWidgets(Intent intent) {
        // Returns silently on a missing provider name, an unknown provider class, no widget ids or
        // no battery info.
        String providerName = intent.getStringExtra(INTENT_PROVIDER);
        if (providerName == null) {
            return;
        }

        Class<? extends WidgetProviderBase> providerClass = getProviderFromString(providerName);
        if (providerClass == null) {
            return;
        }

        int[] ids = intent.getIntArrayExtra(INTENT_IDS);
        if (ids == null || ids.length == 0) {
            return;
        }

        BatteryInfo inf = null;
        if (tracker != null) {
            inf = tracker.getInfo(inMetric);
        }
        if (inf == null) {
            return;
        }

        updateWidgetsWithProvider(providerClass, ids, inf);
    }

    private Class<? extends WidgetProviderBase> getProviderFromString(@NonNull String class_name) {
        @SuppressWarnings("DataFlowIssue")
        Class<? extends WidgetProviderBase>[] arr = provider != null ? provider.getWidgetProviders() : null;

        Class<? extends WidgetProviderBase> res = null;
        if (arr != null) {
            for (Class<? extends WidgetProviderBase> p : arr) {
                if (p.getName().equals(class_name)) {
                    res = p;
                    break;
                }
            }
        }

        return res;
    }

    private void updateWidgetsWithProvider(Class<? extends WidgetProviderBase> providerClass,
                                           @NonNull int[] ids, BatteryInfo info) {
        AppWidgetManager man = AppWidgetManager.getInstance(getCtx());
        // A separate RemoteViews is built for each widget id.
        for (int id : ids) {
            RemoteViews view = provider.getWidget(getCtx(), providerClass, info);
            if (view != null) {
                man.updateAppWidget(id, view);
            }
        }
    }

    private void updateAllWidgets(BatteryInfo info) {
        // Asks the widget manager for the installed ids of each known provider class and skips
        // classes with no widgets.
        Class<? extends WidgetProviderBase>[] arr = provider.getWidgetProviders();

        if (arr == null) {
            return;
        }

        AppWidgetManager man = AppWidgetManager.getInstance(getCtx());

        for (Class<? extends WidgetProviderBase> a : arr) {
            int[] ids = man.getAppWidgetIds(new ComponentName(getCtx(), a));
            if (ids == null || ids.length == 0) {
                continue;
            }

            updateWidgetsWithProvider(a, ids, info);
        }
    }

}
