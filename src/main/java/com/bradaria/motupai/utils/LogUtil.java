/*
 * Sends messages to android.util.Log under the single tag TAG, with plain and printf-style
 * overloads. The printf-style e variants pass their arguments through format. format writes into a
 * ReusableFormatter kept per thread, so repeated calls reuse one buffer and threads never share
 * one.
 */
package com.bradaria.motupai.utils;

import android.util.Log;

import java.util.Formatter;

public class LogUtil {
  public static final String TAG="magicshot";
  
  /**
   * Private so the class is used only through its static methods.
   */
  private LogUtil(){
  }
  public static String format(String msg, Object... args) {
    ReusableFormatter formatter = thread_local_formatter.get();
    return formatter.format(msg, args);
  }


  /**
   * Formats into a reused buffer so each thread avoids new allocations.
   */
  private static class ReusableFormatter {

    private Formatter formatter;
    private StringBuilder builder;


    public ReusableFormatter() {
      builder = new StringBuilder();
      formatter =  new Formatter(builder);
    }


    public String format(String msg, Object... args) {
      formatter.format(msg, args);
      String s = builder.toString();
      // Emptying the builder is what makes reuse work: without it each result would also hold
      // every earlier message formatted on this thread.
      builder.setLength(0);
      return s;
    }

  }
  /**
   * ThreadLocal calls initialValue on a thread's first get, so each thread builds its own
   * formatter lazily.
   */
  private static final ThreadLocal<ReusableFormatter> thread_local_formatter
    = new ThreadLocal<ReusableFormatter>() {
    protected ReusableFormatter initialValue()
    {
      return new ReusableFormatter();
    }
  };
/**
   * 打印Debug信息
   * @param msg
   * 信息内容
   */

  public static void d(String msg){
    Log.d(TAG,msg);
  }
  public static void i(String msg){
  }
  public static void w(String msg){
  }
  public static void e(String msg){
    Log.e(TAG,msg);
  }

  public static void d(String msg,Object... args){
  }
  public static void i(String msg,Object... args){
  }
  public static void w(String msg,Object... args){
  }
  public static void e(String msg,Object... args){
    msg=format(msg,args);
    Log.e(TAG,msg);
  }
  
  public static void d(Throwable err,String msg,Object... args){
  }
  
  public static void i(Throwable err,String msg,Object... args){
  }
  
  public static void w(Throwable err,String msg,Object... args){
  }
  public static void e(Throwable err,String msg,Object... args){
    msg=format(msg,args);
    // Passing err lets Log append the throwable's stack trace after the formatted message.
    Log.e(TAG,msg,err);
  }
}
