package com.evraro.caseopener3.tools;

import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.util.Calendar;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TimeHelper
{
	private static final String TAG = TimeHelper.class.getSimpleName();

	private static final String TIME_SERVER = System.getProperty("caseopener.ntp.host", "0.europe.pool.ntp.org");

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a Looper
	 * thread, and the callback runs there. Any error or a non-positive result calls onFailed.
	 */
	public static void getTimestamp(TimestampListener callback) {
		final Handler handler = new Handler();
		Thread thread = new Thread(() -> {
			long result = -1;
			try
			{
				result = getTimestampSync();
			} catch (Exception e)
			{
				Log.v(TAG, "Time server error - " + e.getLocalizedMessage());
			}
			final long finalResult = result;

			handler.post(() -> {
				if (finalResult > 0)
					callback.onSuccess(finalResult);
				else
					callback.onFailed();
			});
		});
		thread.start();
	}

	/**
	 * A blocking network call, so it must run off the main thread. It returns the server's
	 * transmit time in epoch milliseconds, or throws when no reply comes within 10 seconds.
	 */
	public static long getTimestampSync() throws Exception
	{
		NTPUDPClient client = null;
		try
		{
			client = new NTPUDPClient();
			// Without a timeout the receive waits forever for a reply that is lost.
			client.setDefaultTimeout(10000);
			InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
			TimeInfo timeInfo = client.getTime(inetAddress);
			return timeInfo.getMessage().getTransmitTimeStamp().getTime();
		} finally
		{
			if (client != null)
			{
				client.close();
			}
		}
	}

	/*
		Get difference in days between two timestamps
	 */
	public static int daysBetween(long timestamp1, long timestamp2) {
		// Counts calendar days in the default time zone, not 24-hour spans. 23:59 to 00:01 the
		// next day counts as 1.
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		calendar1.setTimeInMillis(timestamp1);
		calendar2.setTimeInMillis(timestamp2);
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
			return Math.abs(calendar1.get(Calendar.DAY_OF_YEAR) -
					calendar2.get(Calendar.DAY_OF_YEAR));
		}

		// swap calendars to put later date on first variable
		if (calendar2.get(Calendar.YEAR) > calendar1.get(Calendar.YEAR)) {
			Calendar buffer = calendar1;
			calendar1 = calendar2;
			calendar2 = buffer;
		}

		int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
		int day2 = 0;

		// Adds whole-year lengths going back from the later date. Dec 31 2019 (day 365) and Jan 1
		// 2020 (day 1) give 365 - 365 + 1 = 1.
		while (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
			calendar1.add(Calendar.YEAR, -1);
			day2 += calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
		}

		return day2 - calendar2.get(Calendar.DAY_OF_YEAR) + day1;
	}

	public static class GetTimestampException extends Exception
	{
		public GetTimestampException()
		{
			super("Error when get timestamp");
		}
	}

	public interface TimestampListener
	{
		void onSuccess(long timestamp);

		void onFailed();
	}

	/**
	 * Makes onFailed a no-op, so subclasses only need to implement onSuccess.
	 */
	public static abstract class TimestapmListenerImpl implements TimestampListener
	{
		@Override
		public void onFailed()
		{
		}
	}
}
