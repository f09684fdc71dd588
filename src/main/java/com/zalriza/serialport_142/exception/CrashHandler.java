/*
 * Records uncaught exceptions in a log file, then hands the crash to the default handler that was
 * installed before. init() makes the single shared instance the process-wide default handler and
 * keeps the old one. uncaughtException() calls saveCrashInfo() first, so the file is written
 * before the old handler runs. saveCrashInfo() can also be called directly; it returns the written
 * file name, or null when storage is unavailable or writing fails.
 */
package com.zalriza.serialport_142.exception;

import android.util.Log;

import com.zalriza.serialport_142.MainHandler;
import com.zalriza.serialport_142.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler  
{  
    private static CrashHandler instance = new CrashHandler();  
  
	/**
	 * Handler that was the default before init() ran; each crash is passed on to it after logging.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
     
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.US);
    
	/** 保证只有一个CrashHandler实例 */
    private CrashHandler() {}  
      
    public static CrashHandler getInstance() {  
       if (instance == null) {
    	   instance = new CrashHandler();
       }	    
       return instance;  
    }  
     
    /** 注册为默认异常处理器，保留原有的处理器以便转交 */
    public void init() {
       // The guard stops a repeated init() from storing this object as its own previous handler,
       // which would make uncaughtException call itself.
       if (Thread.getDefaultUncaughtExceptionHandler() != this) {
    	   defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    	   Thread.setDefaultUncaughtExceptionHandler(this);
       }
    }
      
    /** crash时触发  */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {  
       //将错误log保存
       saveCrashInfo(ex);
       //调用系统默认的异常处理器处理 
       defaultHandler.uncaughtException(thread, ex);  
    }  
      
    /**保存错误信息
     * @param ex
     * @return  返回文件名称
     */  
    public String saveCrashInfo(Throwable ex) {
       StringBuffer sb = new StringBuffer();
       sb.append("version = " + MainHandler.CACHEPATH + "\r\n");
       
       StringWriter writer = new StringWriter();  
       PrintWriter printWriter = new PrintWriter(writer);  
       ex.printStackTrace(printWriter);  
       Throwable cause = ex.getCause();  
       while (cause != null) {  
           cause.printStackTrace(printWriter);  
           cause = cause.getCause();  
       }  
       printWriter.close();
       sb.append(writer.toString());  
       try {  
           long timestamp = System.currentTimeMillis();  
           String time = dateFormat.format(new Date());  
           // The name joins the formatted wall-clock time and the raw millisecond count, so two
           // crashes in the same second still get different names unless they fall in the same
           // millisecond.
           String fileName = "crash-" + time + "-" + timestamp + ".log";
           // When storage is not available nothing is written, and the method falls through to
           // return null.
           if (StorageUtils.isAvailable()) {  
              String path = MainHandler.CACHEPATH + "/crash/";  
              File dir = new File(path);  
              if (!dir.exists()) {
            	  dir.mkdirs();
              }
              FileOutputStream fos = new FileOutputStream(path + fileName);  
              try {
                  fos.write(sb.toString().getBytes());  
              } finally {
                  fos.close();
              }
              return fileName; 
           }  
       } catch (Exception e) {  
           Log.e("CrashHandler", "an error occured while writing file...", e);
       }
       return null; 
    }   
}
