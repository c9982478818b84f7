/*
 * Lets the user edit clock-in reminder settings: three periods, each with an on-duty window, an
 * off-duty window and a tick for each, plus workdays and a reminder rate. initView fills the views
 * from the AttendanceConfig singleton, and onClick opens pickers that write back into those views,
 * which hold all working state until saving. On back the user either leaves or saves;
 * validateAndSave checks the windows, builds the request data and hands it to submitSettings,
 * which posts it. SaveResponseListener copies that same data into AttendanceConfig only when the
 * server answers with result 1, then closes the screen.
 */
package com.meltetra.project.oem.activity.clockingin;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.StringRequest;
import com.ralsaria.framework2.core.BaseRequestActivity;
import com.ralsaria.framework2.utils.DialogUtils;
import com.ralsaria.framework2.utils.HashUtils;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.CwaModel;
import com.meltetra.project.oem.service.CwaNotifiyService;
import com.meltetra.project.oem.utils.AttendanceConfig;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.UserConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CISettingsActivity extends BaseRequestActivity {
  private TextView onStartTime1;
  private TextView onEndTime1;
  private CheckBox onDuty1CheckBox;
  private TextView offStartTime1;
  private TextView offEndTime1;
  private CheckBox offDuty1CheckBox;
  private TextView onStartTime2;
  private TextView onEndTime2;
  private CheckBox onDuty2CheckBox;
  private TextView offStartTime2;
  private TextView offEndTime2;
  private CheckBox offDuty2CheckBox;
  private TextView onStartTime3;
  private TextView onEndTime3;
  private CheckBox onDuty3CheckBox;
  private TextView offStartTime3;
  private TextView offEndTime3;
  private CheckBox offDuty3CheckBox;
  private TextView workdayText;
  /**
   * Day names ordered by AttendanceConfig day number, so index k holds day k + 1;
   * workdayChecked[k] is that day's tick in the workday dialog.
   */
  private String[] workdayNames;
  private boolean[] workdayChecked;
  private TextView rateText;
  /**
   * Kept from the last getRates call so the item listener can map the chosen index back to its
   * text.
   */
  private String[] rateOptions;

  public CISettingsActivity() {
    super(R.layout.set);
  }

  /**
   * Pads to two digits so times read like 08:05: 7 gives "07" and 12 gives "12". The zero padding
   * is what lets validateAndSave order times with plain string comparison.
   */
  private String formatTwoDigits(int number) {
    return number < 10 ? "0" + number : "" + number;
  }

  /**
   * Wraps the settings in an envelope holding the user name, K, V, the data and CreateTime in
   * seconds, then sends the whole envelope as JSON in one POST form field named data. The progress
   * dialog opened here is dismissed in SaveResponseListener.onResponse, and settingsMap goes to
   * that listener so the cache receives exactly what was sent.
   */
  private void submitSettings(Map<String, Object> settingsMap) {
    String strUrl = ServerUrlBuilder.getURLBy14132() + "/index.php/plugins/interface/attendance/setremind";

    // K is the unix time in seconds, V the hash of the login name plus the first six digits of K
    String time = String.valueOf(System.currentTimeMillis() / 1000);
    String key = HashUtils.getInstance().hash(UserConfig.getLoginName() + time.substring(0, 6));

    Map<String, Object> map = new HashMap();
    map.put("UserName", UserConfig.getLoginName());
    map.put("K", time);
    map.put("V", key);
    map.put("data", settingsMap);
    map.put("CreateTime", (new Date().getTime())/1000);

    show();
    progressDialog.setMessage("正在保存设置，请等待！");

    Map<String, String> params = new HashMap();
    params.put("data", JSON.toJSONString(map));

    StringRequest request = new StringRequest(Request.Method.POST, strUrl,
        new SaveResponseListener(settingsMap),
        new VolleyErrorListener());

    request.setParams(params);
    enqueueRequest(request);
  }

  /**
   * Reads the twelve time views and six ticks, stops with a toast at the first broken rule, and
   * otherwise submits. Times are "HH:mm" strings, so compareTo orders them; for example
   * "08:30".compareTo("09:00") is negative. A window is only checked when its box is ticked, and a
   * start equal to or after its end is refused.
   */
  private void validateAndSave() {
    String onStartTime1 = this.onStartTime1.getText().toString();
    String onEndTime1 = this.onEndTime1.getText().toString();
    int onDuty1 = onDuty1CheckBox.isChecked() ? 1 : 0;

    if ((onDuty1 == 1) && (onStartTime1.compareTo(onEndTime1) >= 0)) {
      Toast.makeText(this, getString(R.string.on_duty_error1_format, 1), Toast.LENGTH_SHORT).show();
      return;
    }

    String offStartTime1 = this.offStartTime1.getText().toString();
    String offEndTime1 = this.offEndTime1.getText().toString();
    int offDuty1 = offDuty1CheckBox.isChecked() ? 1 : 0;
    if ((offDuty1 == 1) && (offStartTime1.compareTo(offEndTime1) >= 0)) {
      Toast.makeText(this, getString(R.string.off_duty_error1_format, 1), Toast.LENGTH_SHORT).show();
      return;
    }

    // later periods must not overlap the earlier ones
    String onStartTime2 = this.onStartTime2.getText().toString();
    String onEndTime2 = this.onEndTime2.getText().toString();
    int onDuty2 = onDuty2CheckBox.isChecked() ? 1 : 0;
    if (onDuty2 == 1) {
      if (onStartTime2.compareTo(onEndTime2) >= 0) {
        Toast.makeText(this, getString(R.string.on_duty_error1_format, 2), Toast.LENGTH_SHORT).show();
        return;
      }
      // Two windows overlap when each one ends at or after the other starts, so touching windows
      // count too. Period 1 at 08:00 to 09:00 and period 2 at 09:00 to 10:00 give "10:00" >=
      // "08:00" and "09:00" >= "09:00", so they are refused. Period 1's window is compared even
      // when period 1 is not ticked.
      if ((onEndTime2.compareTo(onStartTime1) >= 0) && (onEndTime1.compareTo(onStartTime2) >= 0)) {
        Toast.makeText(this, getString(R.string.on_duty_error2_format, 2, 1), Toast.LENGTH_SHORT).show();
        return;
      }
    }

    String offStartTime2 = this.offStartTime2.getText().toString();
    String offEndTime2 = this.offEndTime2.getText().toString();
    int offDuty2 = offDuty2CheckBox.isChecked() ? 1 : 0;
    if (offDuty2 == 1) {
      if (offStartTime2.compareTo(offEndTime2) >= 0) {
        Toast.makeText(this, getString(R.string.off_duty_error1_format, 2), Toast.LENGTH_SHORT).show();
        return;
      }
      // Off-duty windows follow the same rules as on-duty ones but are compared only with other
      // off-duty windows, never with on-duty ones.
      if ((offEndTime2.compareTo(offStartTime1) >= 0) && (offEndTime1.compareTo(offStartTime2) >= 0)) {
        Toast.makeText(this, getString(R.string.off_duty_error2_format, 2, 1), Toast.LENGTH_SHORT).show();
        return;
      }
    }

    String onStartTime3 = this.onStartTime3.getText().toString();
    String onEndTime3 = this.onEndTime3.getText().toString();
    int onDuty3 = onDuty3CheckBox.isChecked() ? 1 : 0;
    if (onDuty3 == 1) {
      if (onStartTime3.compareTo(onEndTime3) >= 0) {
        Toast.makeText(this, getString(R.string.on_duty_error1_format, 3), Toast.LENGTH_SHORT).show();
        return;
      }

      // Period 3 is compared with both earlier periods; the message names the later period first,
      // then the one it overlaps.
      if ((onEndTime3.compareTo(onStartTime1) >= 0) && (onEndTime1.compareTo(onStartTime3) >= 0)) {
        Toast.makeText(this, getString(R.string.on_duty_error2_format, 3, 1), Toast.LENGTH_SHORT).show();
        return;
      }

      if ((onEndTime3.compareTo(onStartTime2) >= 0) && (onEndTime2.compareTo(onStartTime3) >= 0)) {
        Toast.makeText(this, getString(R.string.on_duty_error2_format, 3, 2), Toast.LENGTH_SHORT).show();
        return;
      }
    }

    String offStartTime3 = this.offStartTime3.getText().toString();
    String offEndTime3 = this.offEndTime3.getText().toString();
    int offDuty3 = offDuty3CheckBox.isChecked() ? 1 : 0;
    if (offDuty3 == 1) {
      if (offStartTime3.compareTo(offEndTime3) >= 0) {
        Toast.makeText(this, getString(R.string.off_duty_error1_format, 3), Toast.LENGTH_SHORT).show();
        return;
      }
      if ((offEndTime3.compareTo(offStartTime1) >= 0) && (offEndTime1.compareTo(offStartTime3) >= 0)) {
        Toast.makeText(this, getString(R.string.off_duty_error2_format, 3, 1), Toast.LENGTH_SHORT).show();
        return;
      }
      if ((offEndTime3.compareTo(offStartTime2) >= 0) && (offEndTime2.compareTo(offStartTime3) >= 0)) {
        Toast.makeText(this, getString(R.string.off_duty_error2_format, 3, 2), Toast.LENGTH_SHORT).show();
        return;
      }
    }

    // The rate is sent as shown, which is the part the rate dialog kept.
    String rateStr = rateText.getText().toString();
    List<Integer> workdays = new ArrayList();
    String workdayStr = workdayText.getText().toString();
    // The workday view holds a comma list of day names; each name goes back to its day number
    // through getCnToNum, and an empty text yields an empty list.
    if (!TextUtils.isEmpty(workdayStr)) {
      String[] names = workdayStr.split(",");
      for (String name : names) {
        workdays.add(AttendanceConfig.getInstance().getCnToNum().get(name));
      }
    }

    CwaModel data1 = new CwaModel();
    data1.WorkonBeginTime = onStartTime1;
    data1.WorkonEndTime = onEndTime1;
    data1.WorkonIsPost = onDuty1;
    data1.WorkoffBeginTime = offStartTime1;
    data1.WorkoffEndTime = offEndTime1;
    data1.WorkoffIsPost = offDuty1;

    CwaModel data2 = new CwaModel();
    data2.WorkonBeginTime = onStartTime2;
    data2.WorkonEndTime = onEndTime2;
    data2.WorkonIsPost = onDuty2;
    data2.WorkoffBeginTime = offStartTime2;
    data2.WorkoffEndTime = offEndTime2;
    data2.WorkoffIsPost = offDuty2;

    CwaModel data3 = new CwaModel();
    data3.WorkonBeginTime = onStartTime3;
    data3.WorkonEndTime = onEndTime3;
    data3.WorkonIsPost = onDuty3;
    data3.WorkoffBeginTime = offStartTime3;
    data3.WorkoffEndTime = offEndTime3;
    data3.WorkoffIsPost = offDuty3;

    // All three periods are sent in order, ticked or not, so the server and the cache get three
    // entries that toSparseArray later keys 1 to 3.
    List<CwaModel> dataList = new ArrayList();
    dataList.add(data1);
    dataList.add(data2);
    dataList.add(data3);

    Map<String, Object> requestData = new HashMap();
    requestData.put("ListTime", dataList);
    // WorkTime is sent as a JSON string of day numbers, such as "[1,3]", not as a nested array;
    // onResponse parses that same string back.
    requestData.put("WorkTime", JSON.toJSONString(workdays));
    requestData.put("RateTime", rateStr);

    submitSettings(requestData);
  }

  public int getTitleName() {
    return R.string.settings;
  }

  /**
   * Binds the views, routes every picker click to onClick, then copies the current config into the
   * views.
   */
  public void initView() {
    this.onStartTime1 = ((TextView)findViewById(R.id.tv_on_start_time1));
    this.onEndTime1 = ((TextView)findViewById(R.id.tv_on_end_time1));
    this.onDuty1CheckBox = ((CheckBox)findViewById(R.id.cb_on_duty1));
    this.offStartTime1 = ((TextView)findViewById(R.id.tv_off_start_time1));
    this.offEndTime1 = ((TextView)findViewById(R.id.tv_off_end_time1));
    this.offDuty1CheckBox = ((CheckBox)findViewById(R.id.cb_off_duty1));

    this.onStartTime2 = ((TextView)findViewById(R.id.tv_on_start_time2));
    this.onEndTime2 = ((TextView)findViewById(R.id.tv_on_end_time2));
    this.onDuty2CheckBox = ((CheckBox)findViewById(R.id.cb_on_duty2));
    this.offStartTime2 = ((TextView)findViewById(R.id.tv_off_start_time2));
    this.offEndTime2 = ((TextView)findViewById(R.id.tv_off_end_time2));
    this.offDuty2CheckBox = ((CheckBox)findViewById(R.id.cb_off_duty2));

    this.onStartTime3 = ((TextView)findViewById(R.id.tv_on_start_time3));
    this.onEndTime3 = ((TextView)findViewById(R.id.tv_on_end_time3));
    this.onDuty3CheckBox = ((CheckBox)findViewById(R.id.cb_on_duty3));
    this.offStartTime3 = ((TextView)findViewById(R.id.tv_off_start_time3));
    this.offEndTime3 = ((TextView)findViewById(R.id.tv_off_end_time3));
    this.offDuty3CheckBox = ((CheckBox)findViewById(R.id.cb_off_duty3));

    this.workdayText = ((TextView)findViewById(R.id.tv_workday));
    this.rateText = ((TextView)findViewById(R.id.tv_rate));

    this.onStartTime1.setOnClickListener(this);
    this.onEndTime1.setOnClickListener(this);
    this.offStartTime1.setOnClickListener(this);
    this.offEndTime1.setOnClickListener(this);
    this.onStartTime2.setOnClickListener(this);
    this.onEndTime2.setOnClickListener(this);
    this.offStartTime2.setOnClickListener(this);
    this.offEndTime2.setOnClickListener(this);
    this.onStartTime3.setOnClickListener(this);
    this.onEndTime3.setOnClickListener(this);
    this.offStartTime3.setOnClickListener(this);
    this.offEndTime3.setOnClickListener(this);
    this.workdayText.setOnClickListener(this);
    // The rate click is taken on the surrounding layout, so onClick sees layout_rate rather than
    // tv_rate.
    findViewById(R.id.layout_rate).setOnClickListener(this);

    AttendanceConfig config = AttendanceConfig.getInstance();
    SparseArray<String> dayNames = config.getNumToCn();
    int size = dayNames.size();
    this.workdayNames = new String[size];
    this.workdayChecked = new boolean[size];
    for (int i = 0; i < size; i++) {
      // Day numbers are read as 1 to size, so index k holds day k + 1.
      this.workdayNames[i] = dayNames.get(i + 1);
      this.workdayChecked[i] = false;
    }

    List<Integer> workDays = config.getWorkTime();
    if (workDays != null) {
      String workTimeChn = "";
      for (int workday : workDays) {
        // Each name is prefixed with a comma, and the leading one is cut below: with names a and
        // c, days [1, 3] give ",a,c" and then "a,c".
        workTimeChn = workTimeChn + "," + dayNames.get(workday);
      }

      if (workTimeChn.length() > 0) {
        workTimeChn = workTimeChn.substring(1);
      }
      this.workdayText.setText(workTimeChn);
    }

    String rate = config.getRate();
    if (!TextUtils.isEmpty(rate)) {
      rateText.setText(rate);
    }

    // Periods are keyed 1, 2, 3, as toSparseArray stores them; any entry past the third matches no
    // case and is not shown.
    SparseArray<CwaModel> periods = config.getDateCollection();
    int keyCount = periods.size();
    for (int i = 0; i < keyCount; i++) {
      CwaModel model = periods.get(i + 1);
      switch (i) {
      case 0:
        this.onStartTime1.setText(model.WorkonBeginTime);
        this.onEndTime1.setText(model.WorkonEndTime);
        this.onDuty1CheckBox.setChecked(model.WorkonIsPost > 0);
        this.offStartTime1.setText(model.WorkoffBeginTime);
        this.offEndTime1.setText(model.WorkoffEndTime);
        this.offDuty1CheckBox.setChecked(model.WorkoffIsPost > 0);
        break;
      case 1:
        this.onStartTime2.setText(model.WorkonBeginTime);
        this.onEndTime2.setText(model.WorkonEndTime);
        this.onDuty2CheckBox.setChecked(model.WorkonIsPost > 0);
        this.offStartTime2.setText(model.WorkoffBeginTime);
        this.offEndTime2.setText(model.WorkoffEndTime);
        this.offDuty2CheckBox.setChecked(model.WorkoffIsPost > 0);
        break;
      case 2:
        this.onStartTime3.setText(model.WorkonBeginTime);
        this.onEndTime3.setText(model.WorkonEndTime);
        this.onDuty3CheckBox.setChecked(model.WorkonIsPost > 0);
        this.offStartTime3.setText(model.WorkoffBeginTime);
        this.offEndTime3.setText(model.WorkoffEndTime);
        this.offDuty3CheckBox.setChecked(model.WorkoffIsPost > 0);
      }
    }
  }

  /**
   * Leaving always asks first. Cancel finishes without saving, and save runs validateAndSave; on
   * that path the screen closes only after a successful save.
   */
  public void onBackPressed() {
    new AlertDialog.Builder(this).setTitle(R.string.warning)
    .setMessage(R.string.settings_hit)
    .setNegativeButton(R.string.cancel, new CancelClickListener())
    .setPositiveButton(R.string.save, new SaveClickListener())
    .show();
  }

  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.tv_workday:
      // The ticks start again from the days shown, so a day ticked in a cancelled dialog is not kept.
      for (int k = 0; k < this.workdayChecked.length; k++) {
        this.workdayChecked[k] = false;
      }
      String workdayStr = this.workdayText.getText().toString();
      if (!TextUtils.isEmpty(workdayStr)) {
        String[] pickerSelectedDays = workdayStr.split(",");
        for (String selectedDay : pickerSelectedDays) {
          for (int k = 0; k < this.workdayNames.length; k++) {
            if (selectedDay.equals(this.workdayNames[k])) {
              this.workdayChecked[k] = true;
            }
          }
        }
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.select_workday);
      // The dialog writes ticks straight into workdayChecked, and the view changes only when the
      // positive button rebuilds the text.
      builder.setMultiChoiceItems(this.workdayNames, this.workdayChecked, new DialogInterface.OnMultiChoiceClickListener()
      {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
          CISettingsActivity.this.workdayChecked[which] = isChecked;
        }
      });
      builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          // Builds the comma list in day order, whatever order the days were ticked in, and drops
          // the trailing comma; with nothing ticked the view is cleared.
          String selected = "";
          for (int i = 0; i < CISettingsActivity.this.workdayNames.length; i++) {
            if (CISettingsActivity.this.workdayChecked[i]) {
              selected = selected + CISettingsActivity.this.workdayNames[i] + ",";
            }
          }
          if (selected.length() == 0)
            CISettingsActivity.this.workdayText.setText(selected);
          else
            CISettingsActivity.this.workdayText.setText(selected.substring(0, selected.length() - 1));
        }
      });
      builder.setNegativeButton(R.string.cancel, null);
      AlertDialog dialog = builder.create();
      dialog.show();
      break;
    case R.id.layout_rate:
      this.rateOptions = AttendanceConfig.getInstance().getRates();
      // Only the text before the first space of the chosen option is shown, and that is what is
      // later sent as RateTime.
      DialogUtils.commonHasItemsDialog(this, getString(R.string.select_remind_rate), this.rateOptions, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          String selectedRate = rateOptions[which];
          rateText.setText(selectedRate.split(" ")[0]);
        }
      });
      break;
    // Any other click comes from one of the twelve time views. Its text must already be "H:M", as
    // set by initView or the time picker, so it can seed the picker.
    default:
      TextView textView = (TextView)findViewById(v.getId());
      String timeStr = textView.getText().toString();
      String[] time = timeStr.split(":");

      View view = getLayoutInflater().inflate(R.layout.share_timepicker, null);
      TimePicker picker = (TimePicker)view.findViewById(R.id.tp_time);
      picker.setIs24HourView(true);
      picker.setCurrentHour(Integer.parseInt(time[0]));
      picker.setCurrentMinute(Integer.parseInt(time[1]));

      // The picked time is written back only when the dialog button fires TimePickerClickListener.
      DialogUtils.showViewDialog(this, getString(R.string.select_time), view, new TimePickerClickListener(textView, picker));
    }
  }

  public void request()
  {
  }

  public void onSuccess(String response)
  {
  }

  /**
   * Keeps the exact map passed to submitSettings, so a successful save can cache it without
   * reading the views again.
   */
  private class SaveResponseListener implements Response.Listener<String>
  {
    private Map<String, Object> requestData;

    public SaveResponseListener(Map<String, Object> requestData)
    {
      this.requestData = requestData;
    }

    /**
     * Keys the CwaModel list from 1 upward in list order, the layout initView reads back with
     * get(i + 1); three periods give keys 1, 2, 3.
     */
    private SparseArray<CwaModel> toSparseArray(Object _list)
    {
      List list = (List)_list;
      SparseArray array = new SparseArray();
      int i = 1;
      for (Iterator iterator = list.iterator(); iterator.hasNext(); ) { CwaModel data = (CwaModel)iterator.next();
        array.put(i++, data);
      }
      return array;
    }

    /**
     * Dismisses the progress dialog first on every response. The body is read as a JSON object of
     * strings, and only result "1" updates AttendanceConfig (rate, workday numbers, periods),
     * calls doTask and closes the screen. Any other result leaves the screen open with the user's
     * edits.
     */
    public void onResponse(String response) {
      CISettingsActivity.this.dismiss();

      Map<String, String> resultMap = JSON.parseObject(response, new TypeReference<Map<String, String>>() {
      });
      if ("1".equals(resultMap.get("result")))
      {
        List workdays = JSON.parseArray((String)this.requestData.get("WorkTime"), Integer.class);
        String rate = (String)this.requestData.get("RateTime");

        AttendanceConfig config = AttendanceConfig.getInstance();
        config.setRate(rate);
        config.setWorkTime(workdays);
        config.setDateCollection(toSparseArray(this.requestData.get("ListTime")));

        // doTask runs after the config is updated, so it sees the new settings.
        CwaNotifiyService.getInstance().doTask();
        CISettingsActivity.this.finish();
      }
    }
  }

  private class SaveClickListener
  implements DialogInterface.OnClickListener
  {
    private SaveClickListener()
    {
    }

    public void onClick(DialogInterface dialog, int which)
    {
      CISettingsActivity.this.validateAndSave();
    }
  }

  private class CancelClickListener
  implements DialogInterface.OnClickListener
  {
    private CancelClickListener()
    {
    }

    public void onClick(DialogInterface dialog, int which)
    {
      CISettingsActivity.this.finish();
    }
  }

  private class TimePickerClickListener
  implements DialogInterface.OnClickListener
  {
    private TextView timeTextView;
    private TimePicker timePicker;

    public TimePickerClickListener(TextView timeTextView, TimePicker timePicker)
    {
      this.timeTextView = timeTextView;
      this.timePicker = timePicker;
    }

    /**
     * Writes the picked time zero padded, so hour 8 and minute 5 give "08:05", the format that
     * validateAndSave compares and onClick parses.
     */
    public void onClick(DialogInterface dialog, int which) {
      this.timeTextView.setText(
        CISettingsActivity.this.formatTwoDigits(this.timePicker.getCurrentHour()) + ":" + 
        CISettingsActivity.this.formatTwoDigits(this.timePicker.getCurrentMinute()));
    }
  }
}
