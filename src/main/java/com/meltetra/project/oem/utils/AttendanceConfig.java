/*
 * Process-wide holder of the attendance reminder settings, shared through getInstance. The
 * constructor fills two lookup tables between day numbers 1..7 and their Chinese names. The work
 * days, the rate and the windows are held until replaced.
 */
package com.meltetra.project.oem.utils;

import android.util.SparseArray;

import com.meltetra.project.oem.model.CwaModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attendance reminder settings of this login: work days (1 Monday .. 7 Sunday), reminder rate
 * in minutes, and the three clock-in windows keyed 1..3.
 */
public class AttendanceConfig {
	private static final String[] DAY_NAMES = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	private static final AttendanceConfig instance = new AttendanceConfig();

	/**
	 * Both maps are filled once in the constructor and handed out as they are, so a caller who
	 * edits them changes them for everyone.
	 */
	private final SparseArray<String> numToCn = new SparseArray<String>();
	private final Map<String, Integer> cnToNum = new HashMap<String, Integer>();
	private List<Integer> workTime;
	private String rate;
	private SparseArray<CwaModel> dateCollection = new SparseArray<CwaModel>();

	private AttendanceConfig() {
		// Day numbers start at 1, so index 0 ("星期一") becomes 1 and index 6 ("星期日") becomes 7.
		for (int i = 0; i < DAY_NAMES.length; i++) {
			numToCn.put(i + 1, DAY_NAMES[i]);
			cnToNum.put(DAY_NAMES[i], i + 1);
		}
	}

	public static AttendanceConfig getInstance() {
		return instance;
	}

	public Map<String, Integer> getCnToNum() {
		return cnToNum;
	}

	public SparseArray<String> getNumToCn() {
		return numToCn;
	}

	public List<Integer> getWorkTime() {
		return workTime;
	}

	public void setWorkTime(List<Integer> workTime) {
		this.workTime = workTime;
	}

	/**
	 * The work days as a cron4j day-of-week list, where Sunday is 0.
	 */
	public String getWorkTimeStr() {
		// A null or empty list gives "", the same result as no work days.
		if (workTime == null || workTime.isEmpty()) {
			return "";
		}
		StringBuilder days = new StringBuilder();
		// Null entries are skipped. Each day is taken modulo 7, so 7 becomes 0 and 1..6 stay as
		// they are, e.g. [1, 5, 7] gives "1,5,0".
		for (Integer day : workTime) {
			if (day != null) {
				days.append(days.length() > 0 ? "," : "").append(day % 7);
			}
		}
		return days.toString();
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String[] getRates() {
		// A new array is built on each call, so callers may change it freely.
		return new String[] { "1 分钟", "5 分钟", "10 分钟", "15 分钟", "30 分钟" };
	}

	public SparseArray<CwaModel> getDateCollection() {
		return dateCollection;
	}

	public void setDateCollection(SparseArray<CwaModel> dateCollection) {
		// Null is replaced by an empty array, so getDateCollection never returns null.
		this.dateCollection = dateCollection != null ? dateCollection : new SparseArray<CwaModel>();
	}
}
