package app.gateway;

import java.util.Date;

public class Logger
{
	public static final int	LEVEL_ERROR = 0;
	public static final int	LEVEL_WARN = 1;
	public static final int	LEVEL_INFO = 2;
	public static final int	LEVEL_DEBUG = 3;

	/**
	 * Shared by all callers. setLevel accepts any int without a range check.
	 */
	private static int		level = LEVEL_ERROR;

/**
*	Logs the message to stdout if messageLevel is less than or equal to the log level.
*
*	@param messageLevel The level of the message written
*	@param message The message to log
*/
	public static void log(int messageLevel, String message)
	{
		// Lower numbers are more severe. At LEVEL_WARN (1), errors and warnings print, but info
		// and debug do not.
		if (messageLevel <= level)
		{
			Date now = new Date();
			System.out.println("[" + now.toLocaleString() + "]:" + message);
			System.out.flush();
		}
	}

/**
*	@see #setLevel
*	@return The current log level
*/
	public static int getLevel()
	{
		return level;
	}

/**
*	Sets the log level to one of LEVEL_*. Messages with a level less than or equal to it will be written to the log. The initial level is LEVEL_ERROR
*
*	@param newLevel the new log level
*/
	public static void setLevel(int newLevel)
	{
		level = newLevel;
	}
}
