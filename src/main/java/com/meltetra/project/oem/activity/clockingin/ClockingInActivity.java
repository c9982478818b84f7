/*
 * Shows a live clock and date and opens the scan screen for clocking on or off. initView binds the
 * views. initData fills the weekday names that refreshClock needs, draws the time once and
 * registers a receiver that redraws it on each minute tick or clock change, and onDestroy
 * unregisters that receiver. The menu item opens CISettingsActivity.
 */
package com.meltetra.project.oem.activity.clockingin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.zxing.CaptureActivity;

import java.util.Calendar;

public class ClockingInActivity extends BaseActivity {
  private LinearLayout clockOnLayout;
  private LinearLayout clockOffLayout;
  private TextView midTimeView;
  private TextView midDateView;
  private SparseArray<String> weekdayNames;
  /**
   * refreshClock fills this with the month, the day of month and the weekday name, in that order.
   */
  private String dateFormat = "%s月%s日,星期%s";
  private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ((action.equals("android.intent.action.TIME_TICK")) || (action.equals("android.intent.action.TIME_SET")))
      {
        ClockingInActivity.this.refreshClock();
      }
    }
  };

  public ClockingInActivity() {
    super(R.layout.activity_main);
  }

  /**
   * Reads the field from a fresh Calendar on each call. Calendar's MONTH is zero based, so January
   * (0) shows as 1, and DAY_OF_WEEK is looked up in weekdayNames. Other fields, used here for hour
   * and minute, are padded, so 9 shows as "09".
   */
  private String formatCalendarField(int field)
  {
    Calendar cal = Calendar.getInstance();

    String value = "";
    switch (field)
    {
    case Calendar.DAY_OF_MONTH:
      value = String.valueOf(cal.get(field));
      break;
    case Calendar.MONTH:
      value = String.valueOf(1 + cal.get(field));
      break;
    case Calendar.DAY_OF_WEEK:
      int index = cal.get(field);
      // Clamped to the last key, 7, so the lookup stays within weekdayNames.
      if (index > 7) {
        index = 7;
      }
      value = this.weekdayNames.get(index);
      break;
    default:
      int result = cal.get(field);
      value = (result < 10) ? "0" + result : "" + result;
    }
    return value;
  }

  private void refreshClock()
  {
    // Called from initData and from the receiver, so weekdayNames must already be filled.
    this.midTimeView.setText(formatCalendarField(Calendar.HOUR_OF_DAY) + ":" + formatCalendarField(Calendar.MINUTE));
    this.midDateView.setText(String.format(this.dateFormat, new Object[] { formatCalendarField(Calendar.MONTH), formatCalendarField(Calendar.DAY_OF_MONTH), formatCalendarField(Calendar.DAY_OF_WEEK) }));
  }

  public int getTitleName()
  {
    return R.string.clocking_in;
  }

  public void initData()
  {
    // Keys 1 to 7 follow Calendar.DAY_OF_WEEK, where SUNDAY is 1.
    this.weekdayNames = new SparseArray();
    this.weekdayNames.put(1, "日");
    this.weekdayNames.put(2, "一");
    this.weekdayNames.put(3, "二");
    this.weekdayNames.put(4, "三");
    this.weekdayNames.put(5, "四");
    this.weekdayNames.put(6, "五");
    this.weekdayNames.put(7, "六");

    refreshClock();

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.TIME_TICK");
    IntentFilter filter2 = new IntentFilter();
    filter2.addAction("android.intent.action.TIME_SET");
    // The same receiver is registered under two filters; the single unregisterReceiver in
    // onDestroy removes both registrations.
    registerReceiver(this.timeChangeReceiver, filter);
    registerReceiver(this.timeChangeReceiver, filter2);
  }

  public void initView() {
    this.clockOnLayout = ((LinearLayout)findViewById(R.id.relativethree));
    this.clockOnLayout.setOnClickListener(this);

    this.clockOffLayout = ((LinearLayout)findViewById(R.id.relativefour));
    this.clockOffLayout.setOnClickListener(this);

    this.midTimeView = ((TextView)findViewById(R.id.mid_time));
    this.midDateView = ((TextView)findViewById(R.id.mid_date));
  }

  public void onClick(View view)
  {
    // whereFrom is 1 from the clock-on layout and 2 from the clock-off layout.
    switch (view.getId()) {
    case R.id.relativethree:
      Intent intent = new Intent(this, CaptureActivity.class);
      intent.putExtra("whereFrom", 1);
      startActivity(intent);
      break;
    case R.id.relativefour:
      Intent intent2 = new Intent(this, CaptureActivity.class);
      intent2.putExtra("whereFrom", 2);
      startActivity(intent2);
    }
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The drawable id doubles as the item id, which onOptionsItemSelected matches.
    MenuItem settingsItem = menu.add(0, R.drawable.image_settings_selector, 0, "刷新");
    settingsItem.setIcon(R.drawable.image_settings_selector);
    settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    return super.onCreateOptionsMenu(menu);
  }

  protected void onDestroy()
  {
    unregisterReceiver(this.timeChangeReceiver);
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) { case R.drawable.image_settings_selector:
      startActivity(new Intent(this, CISettingsActivity.class));
      return true; }
    return super.onOptionsItemSelected(item);
  }
}
