package com.calnofen.magicbattlelite;

import java.util.Calendar;

/**
 * StopWatch models the functionality of a watch that can be started, paused and stop 
 * (reset) and which also gives the total time that the watch has been active for.
 *
 */

public class StopWatch {
	
	/**
	 * All times are wall-clock milliseconds from Calendar, so a change to the system clock shifts
	 * any interval being measured.
	 */
	private long lastStartTime = 0;
	private long lastStopTime= 0;
	private boolean running = false;
	private boolean paused = false;
	private long totalElapsedTime = 0;


    /**
     * Get Time of last Stop Watch start ( epoch time since 01 01 70 ms )
     * @return Time stop watch was last started (ms)
     */
	public long getLastStartTime() {
		return lastStartTime;
	}

    /**
     * Set last start time
     * @param lastStartTime Last start time (ms)
     */
	public void setLastStartTime(long lastStartTime) {
		this.lastStartTime = lastStartTime;
	}
	
    /**
     * Get last stop time
     * @return Time stop watch was last stopped (ms)
     */
	public long getLastStopTime() {
		return lastStopTime;
	}

    /**
     * Set last stop time
     * @param lastStopTime Last stop time (ms)
     */
	public void setLastStopTime(long lastStopTime) {
		this.lastStopTime = lastStopTime;
	}

    /**
     * Whether or not the watch is currently running
     * @return Whether or not the watch is currently running
     */
	public boolean getRunning() {
		return running;
	}
	
	/**
	 * Set the running flag
	 * @param running Watch running
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

    /**
     * Whether or not the watch is paused
     * @return Whether or not the watch is paused
     */
	public boolean getPaused() {
		return paused;
	}
	
	/**
	 * Set the paused flag
	 * @param paused Whether the watch is paused
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

    /**
     * Get the total elapsed time on the watch (ms)
     * @return The total elapsed time
     */
	public long getTotalElapsedTime() {
		return totalElapsedTime;
	}

    /**
     * Set the total elapsed time
     * @param totalElapsedTime The total elapsed time (ms)
     */
	public void setTotalElapsedTime(long totalElapsedTime) {
		this.totalElapsedTime = totalElapsedTime;
	}

    /**
     * Starts the stopwatch (only if stopped)
     */
	public void start()
	{
		// Calling start while running is ignored, so the current period's start time is kept.
		if (!running)
		{
			lastStartTime = Calendar.getInstance().getTimeInMillis();
			running = true;
			paused = false;
		}
	}

    /**
     * Stops the stopwatch (only if running)
     */
	public void stop()
	{
		if (running)
		{
			lastStopTime = Calendar.getInstance().getTimeInMillis();
			
			// Each running period is added to the total; e.g. running from 1000 to 4000 and again
			// from 5000 to 6000 gives 4000 ms.
			totalElapsedTime += (lastStopTime - lastStartTime);
			
			running = false;
		}
	}

	/**
	 * Pauses the stopwatch
	 */
	public void pause()
	{
		// paused is set even when the watch is not running, since stop then does nothing.
		paused = true;
		stop();
	}
	
	/**
	 * Resumes the stopwatch
	 */
	public void resume()
	{
		// start also clears paused, but only when not running; the assignment here clears it
		// either way.
		paused = false;
		start();
	}
	
	/**
	 * Is the stopwatch paused?
	 * @return Is the stopwatch paused?
	 */
	public boolean isPaused()
	{
		return paused;
	}

    /**
     * Resets the stopwatch times and running state (can be any state running/stopped)
     */
	public void reset()
	{
		lastStartTime = 0;
		lastStopTime = 0;
		running = false;
		// The paused flag is not cleared by reset.
		totalElapsedTime = 0;
	}

    /**
     * Is the stopwatch currently running?
     * @return Whether or not stop watch is running
     */
	public boolean isRunning()
	{
		return running;
	}

    /**
     * Get elapsed time in milliseconds
     * @return The elapsed time (ms)
     */
	public long getElapsedTime()
	{
		// While running, the result includes the period since the last start, which is not yet in
		// totalElapsedTime.
		if (running)
		{
			//Add in the current lap time to the total;
			return (Calendar.getInstance().getTimeInMillis() - lastStartTime) + totalElapsedTime;
		}
		return totalElapsedTime;
	}
}
