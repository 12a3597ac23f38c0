/*
 * Forwards log calls from the engine to both com.galvivo.Logger and android.util.Log at the
 * matching level, reading "tag" and "msg" from jsonParam and returning an empty string.
 * setLogFilter and getLogFilter convert the library's log filter to and from JSON, with "coreLog"
 * and "serviceLog" given as LogType constant names.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

public class Logger {
	private ICallEngine callEngine = null;
	public Logger(ICallEngine callEngine) {
		this.callEngine = callEngine;
	}
	
	/**
	 * Writes at verbose level. Missing "tag" or "msg" keys become empty strings through optString.
	 */
	public String log(final String targetObject, final JSONObject jsonParam)  {
		String tag = jsonParam.optString("tag");
		String msg = jsonParam.optString("msg");
		com.galvivo.Logger.v(tag, msg);
		android.util.Log.v(tag, msg);
		return "";
	}
	
	public String d(final String targetObject, final JSONObject jsonParam)  {
		String tag = jsonParam.optString("tag");
		String msg = jsonParam.optString("msg");
		com.galvivo.Logger.d(tag, msg);
		android.util.Log.d(tag, msg);
		return "";
	}
	
	public String i(final String targetObject, final JSONObject jsonParam)  {
		String tag = jsonParam.optString("tag");
		String msg = jsonParam.optString("msg");
		com.galvivo.Logger.i(tag, msg);
		android.util.Log.i(tag, msg);
		return "";
	}
	
	
	public String w(final String targetObject, final JSONObject jsonParam)  {
		String tag = jsonParam.optString("tag");
		String msg = jsonParam.optString("msg");
		com.galvivo.Logger.w(tag, msg);
		android.util.Log.w(tag, msg);
		return "";
	}
	
	
	public String e(final String targetObject, final JSONObject jsonParam)  {
		String tag = jsonParam.optString("tag");
		String msg = jsonParam.optString("msg");
		com.galvivo.Logger.e(tag, msg);
		android.util.Log.e(tag, msg);
		return "";
	}
	
	/**
	 * Both names must match LogType constants exactly, since valueOf is case-sensitive. If either
	 * is missing or unknown, the exception is caught before setLogFilter runs, so the current
	 * filter stays unchanged.
	 */
	public String setLogFilter(final String targetObject, final JSONObject jsonParam)  {
		JSONObject jsonLogFilter = jsonParam.optJSONObject("logFilter");
		if (null != jsonLogFilter) {
			try {
				com.galvivo.Logger.LogType coreLog = com.galvivo.Logger.LogType.valueOf(jsonLogFilter.getString("coreLog"));
				com.galvivo.Logger.LogType serviceLog = com.galvivo.Logger.LogType.valueOf(jsonLogFilter.getString("serviceLog"));

				com.galvivo.Logger.LogFilter logFilter = new com.galvivo.Logger.LogFilter();
				logFilter.setCoreLog(coreLog);
				logFilter.setServiceLog(serviceLog);

				com.galvivo.Logger.setLogFilter(logFilter);
			} catch (Exception ignored) {
			}
		}
		return "";
	}

	/**
	 * Returns synchronously. If the filter or either of its types is null, the resulting exception
	 * is caught and "logFilter" is left out of the response.
	 */
	public String getLogFilter(final String targetObject, final JSONObject jsonParam)  {

		JSONObject json = HivePlugin.createResponse(null, jsonParam);

		com.galvivo.Logger.LogFilter logFilter = com.galvivo.Logger.getLogFilter();
		try {

			JSONObject tmp = new JSONObject();
			tmp.put("coreLog", logFilter.getCoreLog().name());
			tmp.put("serviceLog", logFilter.getServiceLog().name());

			json.put("logFilter", tmp);
		} catch (Exception ignored) {
		}

		return json.toString();
	}
}
