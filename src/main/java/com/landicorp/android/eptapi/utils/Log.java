package com.landicorp.android.eptapi.utils;

/**
 * Static logging front end; every call goes to one replaceable MessageHandler. Level constants are
 * ordered by severity, and filtering relies on that numeric order.
 */
public class Log {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    
    /**
     * Minimum level passed by the default handler; 0 lets everything through.
     */
    private static int MSG_LEVEL = 0;
    // Develop state; a value of 1 suppresses levels below WARN.
    private static int currentDevelopState = 3;

    // call android.util.Log.
    private static MessageHandler gHandler = new MessageHandler() {
    	// Default handler: filters through checkLevel, then maps each level to the matching
    	// android.util.Log call.
    	@Override
        public int onOutput(int level, String tag, String msg, Throwable tr) {
    		// Filtered messages return 0 without reaching android.util.Log.
    		if (!checkLevel(level)) {
    			return 0;
    		}
			if (tr != null) {
				switch (level) {
	    		case LEVEL_VERBOSE:
	    			return android.util.Log.v(tag, msg, tr);
	    		case LEVEL_DEBUG:
	    			return android.util.Log.d(tag, msg, tr);
	    		case LEVEL_WARN:
	    			return android.util.Log.w(tag, msg, tr);
	    		case LEVEL_ERROR:
	    			return android.util.Log.e(tag, msg, tr);
	    		case LEVEL_INFO:
	    			return android.util.Log.i(tag, msg, tr);
	    		case LEVEL_FATAL:
	    			return android.util.Log.wtf(tag, msg, tr);
	    		default: break;
	    		}
			} else {
				switch (level) {
				case LEVEL_VERBOSE:				
					return android.util.Log.v(tag, msg);
				case LEVEL_DEBUG:
					return android.util.Log.d(tag, msg);
		    	case LEVEL_WARN:
		    		return android.util.Log.w(tag, msg);
		    	case LEVEL_ERROR:
		    		return android.util.Log.e(tag, msg);
		    	case LEVEL_INFO:
					return android.util.Log.i(tag, msg);
		    	case LEVEL_FATAL:
					return android.util.Log.wtf(tag, msg);
		    	default: break;
		    	}
			}
			
    		// Levels outside 0..5 fall through both switches and are dropped with 0.
    		return 0;
		}
    };
    
    /**
     * Check if the log level allows output.
     * 
     * @param level
     *            level log level
     * @return
     */
   private static boolean checkLevel(int level) {
	   // This rule wins over MSG_LEVEL: in state 1, VERBOSE, DEBUG and INFO are dropped even when
	   // MSG_LEVEL is 0.
	   if (currentDevelopState == 1 && level < LEVEL_WARN) {
		   return false;
	   }
	    
       return level >= MSG_LEVEL;
   }
    
	  /**
     * Set the displayable minimum log level.
    * @param level Console display logging level
     */
    public static void setLogLevel(int level) {
        // No range check is made; a value above 5 silences the default handler entirely.
        MSG_LEVEL = level;
    }

    public static void setMessageHandler(MessageHandler handler) {
    	// Null is ignored and the current handler stays. A replacement handler gets every call
    	// unfiltered, since only the default handler applies checkLevel and setLogLevel.
    	if (handler == null) {
    		return;
    	}
    	gHandler = handler;
    }
    
    //***************************************************************//
    /**
     * Print the level of verbose level.
     * 
     * @param tag
     * @param msg
     * @return
     */
    public static int v(String tag, String msg) {    	
        return gHandler.onOutput(LEVEL_VERBOSE, tag, msg, null);
    }
    
    /**
     * Print package with the level of verbose level.
     * 
     * @param tag
     * @param msg
     * @param tr
     * @return Returns the number of characters printed.
     */
    public static int v(String tag, String msg, Throwable tr) {       
    	return gHandler.onOutput(LEVEL_VERBOSE, tag, msg, tr);
    }
    
    /**
     * Print the level of debug level.
     * @param tag The results of the screen TAG output
     * @param msg The output content
     * @return
     */
    public static int d(String tag, String msg) {
    	return gHandler.onOutput(LEVEL_DEBUG, tag, msg, null);
    }
    
    /**
     * Print the level of debug level.
     * @param tag The results of the screen TAG output
     * @param msg The output content
     * @param tr the Throwable.
     * @return
     */
    public static int d(String tag, String msg, Throwable tr) {      
    	return gHandler.onOutput(LEVEL_DEBUG, tag, msg, tr);
    }

    /**
	 * Print the level of Warning level.
	 * 
	 * @param tag The result of the screen TAG output
     * @param msg The output content
     * @return
     */
    public static int w(String tag, String msg) {
    	return gHandler.onOutput(LEVEL_WARN, tag, msg, null);
    }

    /**
     * Print with the level of Warning level.
     * 
     * @param tag
     * @param msg
     * @param tr
     * @return Returns the printed characters.
     */
    public static int w(String tag, String msg, Throwable tr) {
    	return gHandler.onOutput(LEVEL_WARN, tag, msg, tr);
    }

    /**
     * Print the level of Error level.
     * 
     * @param tag
     * @param msg
     * @return Returns the printed characters.
     */
    public static int e(String tag, String msg) {
    	return gHandler.onOutput(LEVEL_ERROR, tag, msg, null);
    }

    /**
     * Print with the level of Error level.
     * 
     * @param tag
     * @param msg
     * @param tr
     * @return Returns the printed characters.
     */
    public static int e(String tag, String msg, Throwable tr) {
    	return gHandler.onOutput(LEVEL_ERROR, tag, msg, tr);
    }

    /**
     * Print with the level of information.
     * 
     * @param tag
     * @param msg
     * @return Returns the printed characters.
     */
    public static int i(String tag, String msg) {
    	return gHandler.onOutput(LEVEL_INFO, tag, msg, null);
    }

    /**
     * Printing an information level with exception.
     * 
     * @param tag
     * @param msg
     * @param tr
     * @return Returns the printed characters.
     */
    public static int i(String tag, String msg, Throwable tr) {
    	return gHandler.onOutput(LEVEL_INFO, tag, msg, tr);
    }

    /**
     * Print with the fatal level.
     * 
     * @param tag
     * @param msg
     * @return Returns the printed characters.
     */
    public static int wtf(String tag, String msg) {
        return gHandler.onOutput(LEVEL_FATAL, tag, msg, null);
    }

    /**
     * Print with the fatal level.
     * 
     * @param tag
     * @param msg
     * @param tr
     * @return Returns the printed characters.
     */
    public static int wtf(String tag, String msg, Throwable tr) {        
    	return gHandler.onOutput(LEVEL_FATAL, tag, msg, tr);
    }
    
    public interface MessageHandler {
    	/**
    	 * @param level 5 levels of log level.
    	 * @param tag The source label of the log.
    	 * @param msg The content of the log.
    	 * @param tr Detailed exception information, can be null.
    	 * @return
    	 */
    	int onOutput(int level, String tag, String msg, Throwable tr);
    }
}
