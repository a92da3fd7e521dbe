/*
 * Serializable holder for an alarm's trigger time in milliseconds and a map of extra values; the
 * constructor makes extras start empty rather than null.
 */
package net.renmenex.OneSpeak.Tool;

import java.io.Serializable;
import java.util.HashMap;

/**
 * アラームに与える情報オブジェクト。
 */
public final class OneSpeakAlarmInfo implements Serializable {
	private static final long serialVersionUID = -6124320920281083528L;

	/**アラーム実行時刻。*/
	public long triggerAtMillis;

	/**アラームに持たせたい情報を格納する。*/
	public HashMap<String, Serializable> extras;
	
	public OneSpeakAlarmInfo() {
		extras = new HashMap<String, Serializable>();
	}

}
