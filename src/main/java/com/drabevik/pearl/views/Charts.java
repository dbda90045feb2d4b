/*
 * Builds a battery history screen: a header with a back title and a period switcher, a ChartView,
 * a TimeTray of time labels below it, and three toggle rows for level, temperature and voltage.
 * The constructor reads the saved series toggles and period from preferences and builds the views.
 * obtainData then loads 5-day and 24-hour stats on a background thread, thins them into TreeMaps
 * keyed by time since the first sample, computes averages and label arrays, and posts buildCharts
 * back through hNHandler. The period maps, averages, label arrays and the three active flags are
 * shared state that buildCharts, enableDisableFields, drawLines and the click handlers all read
 * and change, and toggles and the period are saved back to preferences.
 */
package com.drabevik.pearl.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.HN;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.drabevik.pearl.R;
import com.drabevik.pearl.service2.BatteryInfo;
import com.drabevik.pearl.service2.stats.StatInfo;
import com.drabevik.pearl.service2.stats.Stats;
import com.drabevik.pearl.utils.Fonts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Every clickable child (title, switcher and the three field rows) is routed to the single onClick
 * by view id; onHNMessage is required by HN.HNCallback but has an empty body.
 */
@SuppressLint({"ClickableViewAccessibility", "ViewConstructor"}) public class Charts extends RelativeLayout implements View.OnClickListener, HN.HNCallback{
    // Ids given with setId so onClick can tell click sources apart; ID_HEADER is also the BELOW
    // anchor for the scroll view and for the alert bubble.
    private final static int ID_TITLE = 1, ID_TIME_SWITCHER = 2, ID_FIELD_TEMPERATURE = 3,
                             ID_FIELD_BATTERY_LAVEL = 4, ID_FIELD_VOLTAGE = 5, ID_HEADER = 1234;

    // Preference keys for the three series toggles and the period; KEY_TIME_SWITCHER stores
    // isTimeDays, so true means the 5-day view.
    private final static String KEY_TEMPERATURE = "is_temp_active",
                               KEY_LEVEL = "is_level_active",
                               KEY_VOLTAGE = "is_voltage_active",
                               KEY_TIME_SWITCHER = "is_in_hour";


    // Length in milliseconds of the tray bounce; the update listener swaps the labels once a
    // quarter of it (250 ms) has passed, while the tray is squashed.
    private final static int TRAY_SCALE_ANIMATION_DURATION = 1000;

    private Controller controller;

    // Created with this view as callback; in this class it is only used to post buildCharts from
    // the loader thread.
    private HN hNHandler = new HN(this);

    private TextView timeSwitcher, textKeyVolt, textValueVolt,
    textKeyTemp, textValueTemp, textKeyLavel, textValueLavel;

    private ChartView chart;
    private TimeTray tray;
    // isTimeDays picks the day data (true) or the hour data (false); isInAnim blocks period
    // switching while the tray animates; isAleartShown keeps a second alert bubble from being
    // added while one is on screen.
    private boolean isBatteryLevelFieldActive, isTemperatureFieldActive, isVoltageFieldActive, isInAnim, isTimeDays, isAleartShown;
    private View temperatureField, levelField, voltField;

    // Each series is keyed by milliseconds since the first sample of its period, so its first key
    // is 0; the maps are assigned and filled on the loader thread.
    private TreeMap<Long, Float> mapTempDay, mapVoltDay, mapLevelDay, mapTempHour, mapVoltHour, mapLevelHour;
    // Integer means taken over every sample of the period, not only the kept ones; the final
    // division truncates.
    private int averageVoltDay, averageTempDay, averageLevelDay, averageVoltHour, averageTempHour, averageLevelHour;
    // Labels for the TimeTray, oldest first; each stays null when its stats list is null or empty.
    private String[] daysArr, hoursArr;
    private String hours_24, days_5;
    // Used as the padding between a field's key text and its coloured circle icon.
    private final int defaultMargin;

    private Res res;
    private final static int COLOR_HEADER_BACKGROUND = 0xff3D4450;

    public Charts(Controller controller){
        super(controller.getContext());

        res = controller.getRes();

        this.controller = controller;

        Res.setBG(this, new ColorDrawable(0xff21252d));

        // Read before loadContent, because the buildCharts call it starts reads the period flag
        // and the three series flags.
        defaultMargin = res.s(5);

        // Defaults show all three series and the 24-hour view when nothing has been saved yet.
        isBatteryLevelFieldActive = Prefs.get(getContext()).getBoolean(KEY_LEVEL, true);
        isTemperatureFieldActive = Prefs.get(getContext()).getBoolean(KEY_TEMPERATURE, true);
        isVoltageFieldActive = Prefs.get(getContext()).getBoolean(KEY_VOLTAGE, true);
        isTimeDays = Prefs.get(getContext()).getBoolean(KEY_TIME_SWITCHER, false);

        // Views exist once this returns, but the chart lines and values appear only later, after
        // the background load posts buildCharts.
        loadContent();
    }

    private void loadContent(){
        final int padding = res.s(16);

        // Cached so the switcher can swap its label without another resource lookup.
        hours_24 = getContext().getString(R.string.hours24);
        days_5 = getContext().getString(R.string.days5);

        // The header holds the title on the left and the switcher on the right; its id is what the
        // scroll view and the alert are laid out below.
        RelativeLayout header = new RelativeLayout(getContext());
        header.setId(ID_HEADER);
        Res.setBG(header, new ColorDrawable(COLOR_HEADER_BACKGROUND));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        header.setLayoutParams(lp);
        addView(header);

        TextView title = new TextView(getContext());
        title.setId(ID_TITLE);
        title.setOnClickListener(this);
        title.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.arrow_back),null,null, null);
        title.setCompoundDrawablePadding(res.s(5));
        title.setText(getContext().getString(R.string.charts));
        title.setTextColor(Color.WHITE);
        title.setTypeface(Fonts.getRobotoRegular(getContext()));
        res.ts(title, 21);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        title.setLayoutParams(lp);
        header.addView(title);

        // The pressed state is added first and the {0} entry after it, so the pressed colour wins
        // while pressed and the transparent drawable covers every other state, because the first
        // matching entry is used.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff2a2f38));
        sld.addState(new int[]{0}, new ColorDrawable(0));
        Res.setBG(title, sld);
        title.setPadding(padding, padding, padding, padding);

        timeSwitcher = new TextView(getContext());
        timeSwitcher.setId(ID_TIME_SWITCHER);
        timeSwitcher.setOnClickListener(this);
        timeSwitcher.setPadding(padding, padding, padding, padding);
        timeSwitcher.setTextColor(0xffABB1BC);
        timeSwitcher.setTypeface(Fonts.getRobotoRegular(getContext()));
        timeSwitcher.setGravity(Gravity.CENTER_VERTICAL);
        res.ts(timeSwitcher, 21);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        timeSwitcher.setLayoutParams(lp);
        header.addView(timeSwitcher);
        timeSwitcher.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.time_switch),null,null, null);
        timeSwitcher.setCompoundDrawablePadding(padding / 2);
        sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff2a2f38));
        sld.addState(new int[]{0}, new ColorDrawable(0));
        Res.setBG(timeSwitcher, sld);

        // The scroll view fills everything under the header and gets a single vertical
        // LinearLayout, since a ScrollView hosts only one direct child.
        ScrollView scrollView = new ScrollView(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, header.getId());
        scrollView.setLayoutParams(lp);
        addView(scrollView);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(layout);

        // The same res.s(240) value is given to the ChartView and used as its layout height.
        chart = new ChartView(getContext(), res.s(240), res, controller.getMetric());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, res.s(240));
        chart.setLayoutParams(llp);
        layout.addView(chart);

        // The tray sits right under the chart and shows the period's time labels; buildCharts and
        // onTimeSwitcherClick refresh it.
        tray = new TimeTray(getContext(), res);
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, res.s(30));
        llp.topMargin = res.s(2);
        tray.setLayoutParams(llp);
        layout.addView(tray);

        Res.setBG(tray, new ColorDrawable(0xff2f343e));

        Typeface robotoReg = Fonts.getRobotoRegular(getContext());

        // Key and value views are kept as fields because the toggle handlers swap the key's circle
        // icon and setFieldValues fills the value text later.
        textKeyLavel = new TextView(getContext());
        textKeyLavel.setText(getContext().getString(R.string.label_level));
        textKeyLavel.setTypeface(robotoReg);
        textKeyLavel.setTextColor(Color.WHITE);
        res.ts(textKeyLavel, 20);

        textValueLavel = new TextView(getContext());
        textValueLavel.setTypeface(robotoReg);
        textValueLavel.setTextColor(0xffABB1BC);
        res.ts(textValueLavel, 16);

        // Rows are added top to bottom in the order level, temperature, voltage.
        levelField = createField(ID_FIELD_BATTERY_LAVEL, textKeyLavel, textValueLavel);
        layout.addView(levelField);

        textKeyTemp = new TextView(getContext());
        textKeyTemp.setText(getContext().getString(R.string.label_temp));
        textKeyTemp.setTypeface(robotoReg);
        textKeyTemp.setTextColor(Color.WHITE);
        res.ts(textKeyTemp, 20);

        textValueTemp = new TextView(getContext());
        textValueTemp.setTypeface(robotoReg);
        textValueTemp.setTextColor(0xffABB1BC);
        res.ts(textValueTemp, 16);

        temperatureField = createField(ID_FIELD_TEMPERATURE, textKeyTemp, textValueTemp);
        layout.addView(temperatureField);

        textKeyVolt = new TextView(getContext());
        textKeyVolt.setText(getContext().getString(R.string.label_voltage));
        textKeyVolt.setTypeface(robotoReg);
        textKeyVolt.setTextColor(Color.WHITE);
        res.ts(textKeyVolt, 20);

        textValueVolt = new TextView(getContext());
        textValueVolt.setTypeface(robotoReg);
        textValueVolt.setTextColor(0xffABB1BC);
        res.ts(textValueVolt, 16);

        voltField = createField(ID_FIELD_VOLTAGE, textKeyVolt, textValueVolt);
        layout.addView(voltField);

        // Started last, after every view exists, because the posted buildCharts touches
        // timeSwitcher, tray, chart and all three rows.
        obtainData();
    }

    // Runs on the posted runnable after obtainData finishes. A saved day view with no day labels
    // falls back to the hour view. The order matters: enableDisableFields first disables rows and
    // clears flags for series with fewer than two points, then drawLines re-enables and draws the
    // series that have data.
    private void buildCharts(){
        if(isTimeDays && (daysArr == null || daysArr.length < 1))
            isTimeDays = false;

        timeSwitcher.setText(isTimeDays ? days_5 : hours_24);

        // When the chosen label array is null the tray is not refreshed and keeps whatever it
        // showed before.
        if(isTimeDays){
            if(daysArr != null)
                tray.refresh(daysArr);
        }else{
            if(hoursArr != null)
                tray.refresh(hoursArr);
        }

        setFieldValues();
        enableDisableFields(isTimeDays ? mapLevelDay : mapLevelHour,
                            isTimeDays ? mapTempDay  : mapTempHour,
                            isTimeDays ? mapVoltDay  : mapVoltHour);

        drawLines(isTimeDays ? mapLevelDay : mapLevelHour,
                  isTimeDays ? mapTempDay  : mapTempHour,
                  isTimeDays ? mapVoltDay  : mapVoltHour);

        // Passes false here; only onTimeSwitcherClick passes the canSelectField result.
        chart.refreshCharts(false);
    }

    // All loading and aggregation run on a new thread and write into the shared fields; only
    // buildCharts is posted back to touch views.
    private void obtainData(){
        new Thread(new Runnable() {
            @SuppressLint("SimpleDateFormat") @Override
            public void run() {
                mapLevelDay = new TreeMap<>();
                mapTempDay = new TreeMap<>();
                mapVoltDay = new TreeMap<>();

                // Falls back to day-month-year order if getDateFormatOrder throws; the returned
                // char array is turned into a String to search it.
                String dateOrder = "dMy";
                try{
                    dateOrder = new String(DateFormat.getDateFormatOrder(getContext()));
                }catch(Exception ignored){}

                int mIndex = dateOrder.indexOf("M");
                int dIndex = dateOrder.indexOf("d");

                // Locales that put the day first get "dd/MM", the rest get "MM/dd"; for example an
                // order of "Mdy" gives dIndex 1 and mIndex 0, so "MM/dd" is used.
                boolean correctlyOrderedDateElements = dIndex < mIndex;

                SimpleDateFormat fmt = new SimpleDateFormat(correctlyOrderedDateElements ? "dd/MM" : "MM/dd");
                ArrayList<String> timeArr = new ArrayList<>();
                long dateToAddDay = 0;

                // The day labels are capped at five.
                int arrLenDay = 5;
                ArrayList<StatInfo> arrD = Stats.getStats(getContext(), Stats.INTERVAL_5D, controller.getMetric());
                if(arrD != null && arrD.size() > 0){
                    long firstDay = arrD.get(0).time;
                    for(int i = 0; i < arrD.size(); i++){
                        final long newDate = arrD.get(i).time;
                        // A sample is kept only if it is more than 15 minutes after the last kept
                        // one, and dateToAddDay starts at 0, so the first sample is always kept.
                        // With samples at 0, 10, 16 and 20 minutes, 0 and 16 are kept, since 20 is
                        // not past 16 + 15.
                        if(newDate > dateToAddDay + (15 * 60 * 1000)){
                            dateToAddDay = newDate;
                            mapLevelDay.put(newDate - firstDay, (float)(arrD.get(i)).level);
                            mapTempDay.put(newDate - firstDay, (float)(arrD.get(i)).temp);
                            mapVoltDay.put(newDate - firstDay, (float)(arrD.get(i)).volt);
                        }
                        // Summed for every sample, kept or not, so the averages use the full list.
                        averageLevelDay += (arrD.get(i)).level;
                        averageTempDay += (arrD.get(i)).temp;
                        averageVoltDay += (arrD.get(i)).volt;
                    }

                    averageLevelDay /= arrD.size();
                    averageTempDay /= arrD.size();
                    averageVoltDay /= arrD.size();

                    long startDate = arrD.get(0).time;
                    long endDate = arrD.get(arrD.size() - 1).time;
                    // Whole days between the first and last sample, truncated; a span of 3.5 days
                    // gives 2 days? No, it gives 3.
                    int newestDay = (int)((endDate - startDate) / (1440L * 60L * 1000L));

                    // With a span of five or more days the five labels run from endDate minus 4
                    // days up to endDate; a span of 2 days gives three labels: endDate minus 2
                    // days, minus 1 day, and endDate itself.
                    if(newestDay >= arrLenDay)
                        for(int i = arrLenDay - 1; i >= 0; i--){
                            Date dd = new Date(endDate - 1440L * 60L * 1000L * i);
                            timeArr.add(fmt.format(dd));
                        }
                    else
                        for(int i = newestDay; i >= 0; i--){
                            Date dd = new Date(endDate - 1440L * 60L * 1000L * i);
                            timeArr.add(fmt.format(dd));
                        }

                    // The sized array is filled by toArray and then assigned, so daysArr holds the
                    // labels oldest first.
                    daysArr = new String[timeArr.size()];
                    daysArr = timeArr.toArray(daysArr);
                }

                // The default step of 5 hours is kept when the span is 18 to 25 hours;
                // dateToAddHour starts at 0 so the first hourly sample is always kept.
                int stepHour = 5;
                long dateToAddHour = 0l;
                boolean isAutoMod = true;
                ArrayList<StatInfo> arrH = Stats.getStats(getContext(), Stats.INTERVAL_24H, controller.getMetric());
                timeArr = new ArrayList<>();
                mapLevelHour = new TreeMap<>();
                mapTempHour = new TreeMap<>();
                mapVoltHour = new TreeMap<>();

                if(arrH != null && arrH.size() > 0){
                    long firstHour = arrH.get(0).time;
                    for(int i = 0; i < arrH.size(); i++){
                        final long newDate = arrH.get(i).time;

                        // Same thinning as the day data but with a 5-minute gap: samples at 0, 3
                        // and 6 minutes keep 0 and 6.
                        if(newDate > dateToAddHour + (60 * 5 * 1000)){
                            dateToAddHour = newDate;
                            mapLevelHour.put(newDate - firstHour, (float)(arrH.get(i)).level);
                            mapTempHour.put(newDate - firstHour, (float)(arrH.get(i)).temp);
                            mapVoltHour.put(newDate - firstHour, (float)(arrH.get(i)).volt);
                        }
                        averageLevelHour += (arrH.get(i)).level;
                        averageTempHour += (arrH.get(i)).temp;
                        averageVoltHour += (arrH.get(i)).volt;
                    }

                    averageLevelHour /= arrH.size();
                    averageTempHour /= arrH.size();
                    averageVoltHour /= arrH.size();

                    long startDate = arrH.get(0).time;
                    long endDate = arrH.get(arrH.size() - 1).time;
                    // Whole hours between the first and last sample, truncated.
                    int newestHour = (int)((endDate - startDate) / (60l * 60l * 1000l));

                    // label step in hours, by the length of the covered period
                    if(newestHour > 25){
                        // Steps by span: over 25 hours gives 6, 18 to 25 keeps 5, 12 to 17 gives
                        // 4, 6 to 11 gives 3, under 6 gives 1.
                        stepHour = 6;
                    } else if(newestHour < 18 && newestHour >= 12){
                        stepHour = 4;
                    } else if(newestHour < 12 && newestHour >= 6){
                        stepHour = 3;
                    } else if(newestHour < 6){
                        stepHour = 1;
                    }

                    // Labels count back from newestHour hours before endDate in steps of stepHour.
                    // With 20 hours and a step of 5, i runs 20, 15, 10, 5, 0 and reaches 0, so
                    // isAutoMod becomes false. With 14 hours and a step of 4, i runs 14, 10, 6, 2
                    // and never hits 0, so the endDate label is appended afterwards.
                    for(int i = newestHour; i >= 0; i -= stepHour){
                        // The pattern follows the device's 24-hour setting: an hour with ":00" in
                        // 24-hour mode, otherwise the hour with its am/pm marker.
                        CharSequence date = DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "kk:00" : "h aa", endDate - (60l * 60l * 1000l) * i);
                        timeArr.add(date.toString());
                        if(i == 0)
                            isAutoMod = false;
                    }

                    if(isAutoMod)
                        timeArr.add(DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "kk:00" : "h aa", endDate).toString());

                    hoursArr = new String[timeArr.size()];
                    hoursArr = timeArr.toArray(hoursArr);
                }

                // View work must run on the thread that owns the views, so buildCharts is posted
                // instead of being called from the loader thread.
                hNHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildCharts();
                    }
                });
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    private View createField(int ID, TextView key, TextView value){
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff2a2f38));
        sld.addState(new int[]{0}, new ColorDrawable(0));

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setId(ID);
        Res.setBG(layout, sld);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        key.setLayoutParams(lp);
        key.setPadding(res.s(15),res.s(15),0,res.s(15));
        layout.addView(key);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        value.setLayoutParams(lp);
        value.setPadding(0,res.s(15),res.s(15),res.s(15));
        layout.addView(value);

        View line = new View(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, res.s(2));
        lp.addRule(ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(lp);
        layout.addView(line);
        Res.setBG(line, new ColorDrawable(0xff2a2f38));


        layout.setOnClickListener(this);
        return layout;
    }

    // For each series, a null map or one with fewer than two points disables the row, dims it to
    // 0.3 alpha and clears its active flag without saving it. The method never re-enables a row,
    // which is left to drawLines. An inactive series then has its value text hidden and its chart
    // line removed, and the key's circle is drawn full or empty to match the flag. A flag cleared
    // here stays false after a period switch, so drawLines re-enables the row but draws it only
    // after the user taps it on again.
    private void enableDisableFields(TreeMap<Long, Float> mapLevel, TreeMap<Long, Float> mapTemp, TreeMap<Long, Float> mapVolt){
        if(mapLevel == null){
            levelField.setEnabled(false);
            levelField.setAlpha(0.3f);
            isBatteryLevelFieldActive = false;
        }else if(mapLevel.size() <= 1){
            levelField.setEnabled(false);
            levelField.setAlpha(0.3f);
            isBatteryLevelFieldActive = false;
        }

        if(isBatteryLevelFieldActive && mapLevel != null){
            if(mapLevel != null && mapLevel.size() <= 1){
                textValueLavel.setVisibility(View.INVISIBLE);
                chart.hideLevel();
            }
        }else{
            textValueLavel.setVisibility(View.INVISIBLE);
            chart.hideLevel();
        }

        if(textKeyLavel != null){
            textKeyLavel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(isBatteryLevelFieldActive ? R.drawable.chart_circle_green_full : R.drawable.chart_circle_green_empty), null, null, null);
            textKeyLavel.setCompoundDrawablePadding(defaultMargin);
        }


        if(mapTemp == null){
            temperatureField.setEnabled(false);
            temperatureField.setAlpha(0.3f);
            isTemperatureFieldActive = false;
        } else if(mapTemp.size() <= 1){
            temperatureField.setEnabled(false);
            temperatureField.setAlpha(0.3f);
            isTemperatureFieldActive = false;
        }

        if(isTemperatureFieldActive && mapTemp != null) {
            if(mapTemp != null && mapTemp.size() <= 1){
                textValueTemp.setVisibility(View.INVISIBLE);
                chart.hideTemp();
            }
        }else{
            textValueTemp.setVisibility(View.INVISIBLE);
            chart.hideTemp();
        }

        if(textKeyTemp != null){
            textKeyTemp.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(isTemperatureFieldActive ? R.drawable.chart_circle_red_full : R.drawable.chart_circle_red_empty), null, null, null);
            textKeyTemp.setCompoundDrawablePadding(defaultMargin);
        }


        if(mapVolt == null){
            voltField.setEnabled(false);
            voltField.setAlpha(0.3f);
            isVoltageFieldActive = false;
        } else if(mapVolt.size() <= 1){
            voltField.setEnabled(false);
            voltField.setAlpha(0.3f);
            isVoltageFieldActive = false;
        }

        if(isVoltageFieldActive && mapVolt != null) {
            if(mapVolt != null && mapVolt.size() <= 1){
                textValueVolt.setVisibility(View.INVISIBLE);
                chart.hideVolt();
            }
        }else{
            textValueVolt.setVisibility(View.INVISIBLE);
            chart.hideVolt();
        }

        if(textKeyVolt != null){
            textKeyVolt.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(isVoltageFieldActive ? R.drawable.chart_circle_blue_full : R.drawable.chart_circle_blue_empty), null, null, null);
            textKeyVolt.setCompoundDrawablePadding(defaultMargin);
        }
    }

    // Rows with at least two points are enabled at full alpha; their line is drawn and the value
    // shown only if the series is active, so an enabled but inactive row stays empty until tapped.
    private void drawLines(TreeMap<Long, Float> mapLevel, TreeMap<Long, Float> mapTemp, TreeMap<Long, Float> mapVolt){
        //level
        if(mapLevel != null && mapLevel.size() > 1){
            levelField.setEnabled(true);
            levelField.setAlpha(1);

            if(isBatteryLevelFieldActive){
                chart.drawLevel(mapLevel);
                textValueLavel.setVisibility(View.VISIBLE);
            }
        }
        //temp
        if(mapTemp != null && mapTemp.size() > 1){
            temperatureField.setEnabled(true);
            temperatureField.setAlpha(1);

            if(isTemperatureFieldActive){
                chart.drawTemp(mapTemp);
                textValueTemp.setVisibility(View.VISIBLE);
            }
        }
        //volt
        if(mapVolt != null && mapVolt.size() > 1){
            voltField.setEnabled(true);
            voltField.setAlpha(1);

            if(isVoltageFieldActive){
                chart.drawVolt(mapVolt);
                textValueVolt.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The three field cases call the matching press handler first and then read the flag it
        // may have changed: draw the period's map if the series is active, hide it if not. If the
        // press was refused because it was the last active series, the flag stays true and the
        // line is drawn again.
        switch(v.getId()){
            case ID_TITLE:
                controller.hideCharts();
                break;

            case ID_TIME_SWITCHER:
                onTimeSwitcherClick();
                break;


            case ID_FIELD_BATTERY_LAVEL:
                onLevelFieldPress();

                if(isBatteryLevelFieldActive){
                    chart.drawLevel(isTimeDays ? mapLevelDay : mapLevelHour);
                }else{
                    chart.hideLevel();
                }
                break;

            case ID_FIELD_TEMPERATURE:
                onTemperatureFieldPress();

                if(isTemperatureFieldActive){
                    chart.drawTemp(isTimeDays ? mapTempDay : mapTempHour);
                }else{
                    chart.hideTemp();
                }
                break;

            case ID_FIELD_VOLTAGE:
                onVoltageFieldPress();

                if(isVoltageFieldActive){
                    chart.drawVolt(isTimeDays ? mapVoltDay : mapVoltHour);
                }else{
                    chart.hideVolt();
                }
                break;
        }
    }

    // Ignored while the tray animation runs. A null day label array or one with at most one label
    // shows the alert instead of switching, so switching needs a span of at least one whole day.
    // An alert already on screen stops another one from being shown.
    private void onTimeSwitcherClick(){
        if(isInAnim)
            return;

        if(daysArr != null){
            if(daysArr.length <= 1){
                if(isAleartShown)
                    return;
                showAleart();
                return;
            }

            if(isTimeDays){
                isTimeDays = false;

                if(hours_24 != null)
                    timeSwitcher.setText(hours_24);
            }else{
                isTimeDays = true;

                if(days_5 != null)
                    timeSwitcher.setText(days_5);
            }

            // Same refresh order as buildCharts for the new period: values, then disable pass,
            // then draw pass.
            setFieldValues();
            enableDisableFields(isTimeDays ? mapLevelDay : mapLevelHour,
                                isTimeDays ? mapTempDay	 : mapTempHour,
                                isTimeDays ? mapVoltDay  : mapVoltHour);

            drawLines(isTimeDays ? mapLevelDay : mapLevelHour,
                      isTimeDays ? mapTempDay  : mapTempHour,
                      isTimeDays ? mapVoltDay  : mapVoltHour);

            // Computed after drawLines so it sees the row states and value visibility for the new
            // period.
            boolean isResetSelect = canSelectField();
            chart.refreshCharts(isResetSelect);

            // The tray is squashed to zero height and back with a bounce, and the labels are
            // swapped while it is flat.
            ObjectAnimator headerAN = ObjectAnimator.ofFloat(tray, "scaleY", 1, 0, 1);
            headerAN.setDuration(TRAY_SCALE_ANIMATION_DURATION);
            headerAN.setInterpolator(new BounceInterpolator());
            headerAN.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Setting the flag on start and clearing it on end makes onTimeSwitcherClick
                    // return early for the full second.
                    isInAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isInAnim = false;
                }
            });

            headerAN.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Fires on every frame after 250 ms, so the tray is refreshed repeatedly with
                    // the same labels until the animation ends.
                    if(animation.getCurrentPlayTime() > (TRAY_SCALE_ANIMATION_DURATION / 4)){
                        tray.refresh(isTimeDays ? daysArr : hoursArr);
                    }
                }
            });

            headerAN.start();

            // Persisted only after a successful switch; alert paths return before this.
            SharedPreferences.Editor edit = Prefs.get(getContext()).edit();
            edit.putBoolean(KEY_TIME_SWITCHER, isTimeDays);
            Prefs.commit(edit, true);
        }else{
            if(isAleartShown)
                return;
            showAleart();
        }
    }

    // Shows the averages of the current period: level as a number followed by "%", temperature
    // formatted by BatteryInfo with the controller's metric, and voltage formatted by BatteryInfo.
    private void setFieldValues(){
        if(textValueLavel != null)
            textValueLavel.setText((isTimeDays ? averageLevelDay : averageLevelHour) + "%");
        if(textValueTemp != null)
            textValueTemp.setText(BatteryInfo.getTempString(isTimeDays ? averageTempDay : averageTempHour, controller.getMetric()));
        if(textValueVolt != null)
            textValueVolt.setText(BatteryInfo.getVoltString(isTimeDays ? averageVoltDay : averageVoltHour));
    }

    // True only when all three series are inactive and at least one row is enabled with its value
    // hidden; with any series active it returns false.
    private boolean canSelectField(){
        if(!isVoltageFieldActive && !isTemperatureFieldActive && !isBatteryLevelFieldActive)
            if(canSelectVolt() || canSelectTemp() || canSelectLevel())
                return true;

        return false;
    }

    // A row counts as selectable when it is enabled but its value text is hidden, meaning it has
    // data but is not drawn.
    private boolean canSelectLevel(){
        return levelField.isEnabled() && textValueLavel.getVisibility() == View.INVISIBLE;
    }

    private boolean canSelectTemp(){
        return temperatureField.isEnabled() && textValueTemp.getVisibility() == View.INVISIBLE;
    }

    private boolean canSelectVolt(){
        return voltField.isEnabled() && textValueVolt.getVisibility() == View.INVISIBLE;
    }

    /**
     * there is no more data for selected period
     */
    @SuppressWarnings("deprecation")
    private void showAleart(){
        final TextView tv = new TextView(getContext());
        tv.setText(getContext().getString(R.string.warning_no_data));
        res.ts(tv, 14);
        tv.setTypeface(Fonts.getRobotoRegular(getContext()));

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(BELOW, ID_HEADER);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = res.s(5);
        lp.rightMargin = res.s(5);
        tv.setLayoutParams(lp);

        tv.setPadding(res.s(5), res.s(5), res.s(5), res.s(5));
        addView(tv);

        float cPX = res.s(5);

        final ShapeDrawable sdMin = new ShapeDrawable(new RoundRectShape(
                new float[]{cPX, cPX, cPX, cPX,
                        cPX, cPX, cPX, cPX}, null, null));

        sdMin.getPaint().setColor(0xff3D4450);

        Res.setBG(tv, sdMin);

        AnimatorSet shownALERT = new AnimatorSet();
        shownALERT.setDuration(250);
        shownALERT.playTogether(ObjectAnimator.ofFloat(tv, "alpha", new float[]{0, 1}),
                ObjectAnimator.ofFloat(tv, "scaleX", new float[]{0, 1}),
                ObjectAnimator.ofFloat(tv, "scaleY", new float[]{0, 1}));
        shownALERT.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAleartShown = true;
            }
        });
        shownALERT.start();

        // Posted on this view, so the hide runs on the UI thread 2500 ms after the show started.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(tv != null){
                    AnimatorSet hideMenu = new AnimatorSet();
                    hideMenu.setDuration(250);

                    ObjectAnimator hideAnimatorMin1 = ObjectAnimator.ofFloat(tv, "alpha", new float[]{0});
                    // The fade starts 100 ms after the shrink, so the bubble shrinks before it
                    // disappears.
                    hideAnimatorMin1.setStartDelay(100);
                    ObjectAnimator hideAnimatorMin2 = ObjectAnimator.ofFloat(tv, "scaleX", new float[]{0});
                    ObjectAnimator hideAnimatorMin3 = ObjectAnimator.ofFloat(tv, "scaleY", new float[]{0});

                    hideMenu.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The flag is cleared and the view removed only when the hide ends, so
                            // the next alert can appear only after the bubble is gone.
                            isAleartShown = false;
                            removeView(tv);
                        }
                    });

                    hideMenu.playTogether(hideAnimatorMin1, hideAnimatorMin2, hideAnimatorMin3);

                    hideMenu.start();
                }
            }
        }, 2500);
    }

    // Toggles the voltage series and saves the new flag. Turning it off is refused when it is the
    // only active series, so at least one series always stays on. Turning it on shows the value,
    // fills the blue circle and calls chart.setCanSelect(false). The chart line itself is drawn or
    // hidden by onClick afterwards.
    private void onVoltageFieldPress(){
        if(textKeyVolt != null){
            if(textValueVolt != null){
                if(isVoltageFieldActive){
                    if(!isTemperatureFieldActive && !isBatteryLevelFieldActive)
                        return;

                    textValueVolt.setVisibility(View.INVISIBLE);
                    textKeyVolt.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.chart_circle_blue_empty), null, null, null);
                    isVoltageFieldActive = false;
                }else{
                    textValueVolt.setVisibility(View.VISIBLE);
                    textKeyVolt.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.chart_circle_blue_full), null, null, null);
                    isVoltageFieldActive = true;
                    chart.setCanSelect(false);
                }

                textKeyVolt.setCompoundDrawablePadding(defaultMargin);

                SharedPreferences.Editor edit = Prefs.get(getContext()).edit();
                edit.putBoolean(KEY_VOLTAGE, isVoltageFieldActive);
                Prefs.commit(edit, true);
            }
        }
    }

    // Same toggle as for voltage but for temperature: it refuses to turn off the last active
    // series, switches the red circle and value visibility, and saves KEY_TEMPERATURE.
    private void onTemperatureFieldPress(){
        if(textKeyTemp != null){
            if(textValueTemp != null){
                if(isTemperatureFieldActive){
                    if(!isBatteryLevelFieldActive && !isVoltageFieldActive)
                        return;

                    textValueTemp.setVisibility(View.INVISIBLE);
                    textKeyTemp.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.chart_circle_red_empty), null, null, null);
                    isTemperatureFieldActive = false;
                }else{
                    textValueTemp.setVisibility(View.VISIBLE);
                    textKeyTemp.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.chart_circle_red_full), null, null, null);
                    isTemperatureFieldActive = true;
                    chart.setCanSelect(false);
                }

                textKeyTemp.setCompoundDrawablePadding(defaultMargin);

                SharedPreferences.Editor edit = Prefs.get(getContext()).edit();
                edit.putBoolean(KEY_TEMPERATURE, isTemperatureFieldActive);
                Prefs.commit(edit, true);
            }
        }
    }

    // Same toggle as for voltage but for level: it refuses to turn off the last active series,
    // switches the green circle and value visibility, and saves KEY_LEVEL.
    private void onLevelFieldPress(){
        if(textKeyLavel != null){
            if(textValueLavel != null){
                if(isBatteryLevelFieldActive){
                    if(!isTemperatureFieldActive && !isVoltageFieldActive)
                        return;

                    textValueLavel.setVisibility(View.INVISIBLE);
                    textKeyLavel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.chart_circle_green_empty), null, null, null);
                    isBatteryLevelFieldActive = false;
                }else{
                    textValueLavel.setVisibility(View.VISIBLE);
                    textKeyLavel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.chart_circle_green_full), null, null, null);
                    isBatteryLevelFieldActive = true;
                    chart.setCanSelect(false);
                }

                textKeyLavel.setCompoundDrawablePadding(defaultMargin);

                SharedPreferences.Editor edit = Prefs.get(getContext()).edit();
                edit.putBoolean(KEY_LEVEL, isBatteryLevelFieldActive);
                Prefs.commit(edit, true);
            }
        }
    }

    // Empty because this class only posts runnables through hNHandler and sends no messages.
    @Override
    public void onHNMessage(Message m, int mID) {

    }

    // Always hides the charts through the controller and returns true, reporting the back press as
    // handled.
    public boolean onBackPressed() {
        controller.hideCharts();
        return true;
    }
}
