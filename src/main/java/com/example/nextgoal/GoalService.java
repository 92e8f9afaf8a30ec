/*
 * An IntentService that a repeating alarm starts; each run happens on the service's worker thread,
 * so blocking network calls are fine here. When the network is up, it loads the records saved last
 * time, fetches the current matches with the stored credentials, and keeps those that pass the
 * power and optional Betfair filters. It saves the kept list for the next run, removes any whose
 * id and score match a saved record, and, if anything is left, sends an ordered broadcast that
 * carries a ready-built notification. setServiceAlarm and isServiceAlarmOn share one PendingIntent
 * to turn the polling on and off and to check its state.
 */
package com.example.nextgoal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.Utils.GoalFetcher;
import com.example.Utils.RecordJSONSerializer;
import com.example.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Получение данных с сайта о событиях
 */
public class GoalService extends IntentService {
    private static final String TAG = "GoalService";

    /**
     * Интервал запуска сервиса
     */
    private static final String PREF_POLL_INTERVAL = "selected_time_interval";

    /**
     * Action of the broadcast whose extras hold the built notification.
     */
    public static final String ACTION_SHOW_NOTIFICATION =
            "com.example.nextgoal.SHOW_NOTIFICATION";
    /**
     * Only receivers holding this permission get the broadcast.
     */
    public static final String PERM_PRIVATE =
            "com.example.nextgoal.PRIVATE";

    public static final String PREF_SOUND_NOTIFICATION = "notification_sound";
    /**
     * Same preference keys as RecordJSONSerializer uses.
     */
    public static final String PREF_ONLY_BETFAIR_CHECK = "onlyBetfairCheck";
    public static final String PREF_MIN_POWER = "values_of_power";

    // Файл для хранения сформированных записей записи
    private static final String FILENAME = "nextgoal.json";


    public GoalService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Проверка подключения к сети
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires both the background-data setting and an active network; otherwise the run does
        // nothing.
        boolean isNetworkAvailable = cm.getBackgroundDataSetting() &&
                cm.getActiveNetworkInfo() != null;

        if (isNetworkAvailable) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean checkBetfair = pref.getBoolean(PREF_ONLY_BETFAIR_CHECK, false);
            int minPower = pref.getInt(PREF_MIN_POWER, 0);
            boolean soundNotification = pref.getBoolean(PREF_SOUND_NOTIFICATION, false);
            String login = pref.getString(AuthorizationFragment.PREF_LOGIN, "");
            String password = pref.getString(AuthorizationFragment.PREF_PASSWORD, "");

            RecordJSONSerializer jsonSerializer = new RecordJSONSerializer(this, FILENAME);

            // Список предыдущих записей сохраненных в файле
            List<Record> oldRecords;
            try {
                // Must be read before saveNotifRecords below overwrites the same file. A failed
                // load counts as having no previous records.
                oldRecords = jsonSerializer.loadNotifRecords();
            } catch (Exception e) {
                oldRecords = new ArrayList<>();
                Log.e(TAG, "Error loading records: ", e);
            }


            // Загружаем данные с сайта и сортируем их в список для пользователя
            List<Record> records = new GoalFetcher(login, password).fetchItems();
            // Нет авторизации - обрабатывать нечего
            if (records == null) return;

            // A failed fetch gives an empty list rather than null, so the run continues and saves
            // an empty list; after that, every match counts as new on the next run.
            List<Record> sortRecords = new ArrayList<>();
            // Filled with the same records as sortRecords, then reduced below to those not seen
            // before.
            List<Record> notifRecords = new ArrayList<>();

            // Отбираем записи по мощности и, при необходимости, по наличию на Betfair
            for (Record record : records) {
                String pow = record.getPower();
                if (checkBetfair) {
                    // With Betfair checking on, a record also needs betfair "in". With a minimum
                    // of 4, "U/N" and "3" are skipped and "7" is kept.
                    if (pow.equals("U/N") || Integer.valueOf(pow) < minPower ||
                            !record.getBetfair().equals("in")) continue;
                    sortRecords.add(record);
                    notifRecords.add(record);
                }
                else {
                    if (pow.equals("U/N") || Integer.valueOf(pow) < minPower) continue;
                    sortRecords.add(record);
                    notifRecords.add(record);
                }
            }


            // Сохраняем полученные данные в файл
            try {
                // The serializer applies its own minimum-power filter again; a failed save only
                // logs, and the next run then compares against the older file.
                jsonSerializer.saveNotifRecords(sortRecords);
            } catch (Exception e) {
                Log.e(TAG, "Error saving records: ", e);
            }

            for (Record sortRecord : sortRecords) {
                String id = sortRecord.getId();
                String score = sortRecord.getScore();
                for (Record oldRecord : oldRecords) {
                    // A record counts as already seen only when both id and score match; for id
                    // 12, an old "0-0" and a new "1-0" still notify. remove compares by identity
                    // because Record has no equals, and that works here since both lists hold the
                    // same instances.
                    if (oldRecord.getId().equals(id) && oldRecord.getScore().equals(score)) {
                        notifRecords.remove(sortRecord);
                    }
                }
            }


            Resources resources = getResources();
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra(MainFragment.EXTRA_LOGIN, login);
            i.putExtra(MainFragment.EXTRA_PASSWORD, password);

            // Tapping the notification opens MainActivity with the stored login and password as
            // extras.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

            // Формируем уведомление
            if (!notifRecords.isEmpty()) {
                int notifRecordsCount = notifRecords.size();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_ball_white)
                        .setContentIntent(pi)
                        .setAutoCancel(true);

                // Если всего одна событие, то ставим такое уведомление
                if (notifRecordsCount == 1) {
                    // A single event shows as "home : away - power" under the one-event title.
                    builder.setTicker(resources.getString(R
                            .string.new_event_title))
                            .setContentTitle(resources.getString(R
                                    .string.new_event_title))
                            .setContentText(notifRecords.get(0).getHome()
                                    + " : " + notifRecords.get(0).getAway() + " - "
                                    + notifRecords.get(0).getPower());

                }
                // Если больше одного сообщения кидаем такое уведомление
                else {
                    // Используем стиль Inbox для уведомления, выводит более чем одну строку.
                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    // The count goes directly in front of the resource string, e.g. 3 followed by
                    // that string.
                    style.setBigContentTitle(
                            notifRecordsCount + resources.getString(R.string.new_events_foreground_title));

                    for (Record notifRecord : notifRecords) {
                        String home = notifRecord.getHome();
                        String away = notifRecord.getAway();
                        String power = notifRecord.getPower();
                        // One inbox line per new event, in the same format as the single-event
                        // text.
                        style.addLine(home + " : " + away + " - " + power);
                    }

                    builder.setStyle(style);
                }

                // The default sound is added only when the user has enabled it.
                if (soundNotification) builder.setDefaults(Notification.DEFAULT_SOUND);
                Log.d(TAG, i.getStringExtra(MainFragment.EXTRA_LOGIN));
                Notification notification = builder.build();
                // Request code 0 is passed to receivers along with the notification.
                showBackgroundNotification(0, notification);
            }
        }
    }


    public static void setServiceAlarm(Context context, boolean isOn) {
        SharedPreferences prefTime = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string in minutes; "5" gives 5 * 60 * 1000 = 300000 ms. A
        // non-numeric value throws NumberFormatException.
        int pollInterval = Integer.valueOf(prefTime.getString(PREF_POLL_INTERVAL, "5"));

        Intent i = new Intent(context, GoalService.class);
        // Same intent and request code 0 as in isServiceAlarmOn, so that method finds this exact
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);

        // Формируем AlarmMaganer для запуска сервиса
        AlarmManager alarmManager = (AlarmManager)context
                .getSystemService(Context.ALARM_SERVICE);

        // The first run fires right away; RTC alarms follow wall-clock time and do not wake a
        // sleeping device.
        if (isOn) {
            // Будильник отсчитывается по системному времени
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    pollInterval * 60 * 1000, pendingIntent);
        }
        else {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not just the alarm, is what makes
            // isServiceAlarmOn return false afterwards.
            pendingIntent.cancel();
        }
    }


    // Проверка на запущенный сервис
    public static boolean isServiceAlarmOn(Context context) {
        Intent i = new Intent(context, GoalService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_NO_CREATE);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this reports
        // whether polling was turned on and not cancelled since.
        return pendingIntent != null;
    }


    // Метод посылающий broadcast
    void showBackgroundNotification(int requestCode, Notification notification) {
        // Receivers read the "REQUEST_CODE" and "NOTIFICATION" extras by these exact keys.
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);

        // The ordered broadcast starts with result RESULT_OK, so an earlier receiver can change
        // that code before later receivers see it.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }
 }
