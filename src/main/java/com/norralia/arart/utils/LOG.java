/*
 * Writes to the Android log under the tag "ARART", prefixing each message with the caller's class,
 * method and line, as in "[Foo:bar:42]message". Nothing is written until setEnabled(true), since
 * mEnable starts false. Each public method goes through println, which is what keeps the fixed
 * stack index valid.
 */
package com.norralia.arart.utils;

import android.util.Log;

// Logging module

public class LOG
{
  public static void setEnabled(boolean f)
  {
    mEnable=f;
  }


  public static boolean enabled(){return mEnable;}

  private static final int NORMAL_PRIORITY=Log.INFO;
  private static boolean mEnable=false;
  private static final String TAG="ARART";


  /**
   * The arguments are formatted before println checks mEnable, so the formatting cost is paid even
   * with logging off.
   */
  public static void f(String format,Object... args){println(NORMAL_PRIORITY,String.format(format,args));}

  /**
   * l and i both log at Log.INFO.
   */
  public static void l(String mes){println(NORMAL_PRIORITY,mes);}
  /**
   * A null message logs only the location prefix.
   */
  public static void l(){println(NORMAL_PRIORITY,null);}
  
  public static void v(String mes){println(Log.VERBOSE,mes);}
  public static void v(){println(Log.VERBOSE,null);}

  public static void d(String mes){println(Log.DEBUG,mes);}
  public static void d(){println(Log.DEBUG,null);}

  public static void i(String mes){println(NORMAL_PRIORITY,mes);}
  public static void i(){println(NORMAL_PRIORITY, null);}

  public static void w(String mes){println(Log.WARN,mes);}
  public static void w(){println(Log.WARN,null);}

  public static void e(String mes){println(Log.ERROR,mes);}
  public static void e(){println(Log.ERROR,null);}

  public static void a(String mes){println(Log.ASSERT,mes);}
  public static void a(){println(Log.ASSERT,null);}


  private static void println(int priority,String mes)
  {
    if(!mEnable) return;
    Log.println(priority,TAG,getStackTraceInfo()+(mes==null?"":mes));
  }

  // Element 5 is the caller of the public logging method
  private static String getStackTraceInfo()
  {
    StackTraceElement[] trace=Thread.currentThread().getStackTrace();
    // The index holds only while the call chain is public method, then println, then this method;
    // adding or removing a layer points at the wrong frame.
    StackTraceElement element=trace[5];
    String classname=element.getClassName();
    // Strips the package, e.g. "com.norralia.arart.utils.UnzipTask" becomes "UnzipTask".
    classname=classname.substring(classname.lastIndexOf(".")+1);
    return "["+classname+":"+element.getMethodName()+":"+element.getLineNumber()+"]";
  }
}
