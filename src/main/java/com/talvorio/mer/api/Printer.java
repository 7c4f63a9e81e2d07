/*
 * Writes timestamped work and error log lines to two files that are opened once, in append mode,
 * when the object is built. The paths come from the WorkLog and ErrorLog keys of the INI file
 * through CertUtil.getIniFileProp; when a key is absent or empty, a default directory plus file
 * name is used. Work lines are written only after setIsLog("Y"), because the flag starts empty,
 * while error lines are always written. If a file cannot be opened, that stream falls back to the
 * console.
 */
package com.talvorio.mer.api;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class Printer {
	
	private String CERT_INIT_FILE = "";		//INI
	/**
	 * Starts empty, so printWorkLog writes nothing until this is set to exactly "Y".
	 */
	private String Is_Log="";               //是否写工作日志,为Y时才写
	
	//默认日志文件路径
	static String LOG_PATH = "C:/HXPG_LOG/";
	static String OUT_FILE= "hxpg_work.log";
	static String ERROR_FILE = "hxpg_error.log";
	
	//日志输出流
	public PrintStream out;
	public PrintStream err;	
	
	//构造函数,初始化证书配置文件INI
	public Printer(String CertInitFile)throws Exception{
		CERT_INIT_FILE=CertInitFile;
		//初始化输出流
		out = initOut();
		//初始化错误流
		err = initErr();		
	}
	
	//设置是否写工作日志Y or N
	public void setIsLog(String isLog){
		Is_Log=isLog;
	}
	
	//获取设置的是否写工作日志值
	public String getIsLog(){
		return Is_Log;
	}
	//外部 商家接口调用===输出工作日志
	public void printWorkLog(String outStr){
		if(getIsLog().equals("Y")){
			// Each line gets a prefix built from UT.getSysDate and UT.getSysTime, then the (Info)
			// tag and the text.
			this.getOut().println("["+UT.getSysDate()+"-"+UT.getSysTime()+"]"+"(Info) "+ outStr);	
		}
	}
	//外部 商家接口调用===输出错误日志
	public void printErrorLog(String errStr){	
		this.getErr().println("["+UT.getSysDate()+"-"+UT.getSysTime()+"]"+"(Error) "+ errStr);
	}
	//初始化out对象
	private PrintStream initOut(){	
		boolean initLogPropExist = true;
		String outpath = CertUtil.getIniFileProp(CERT_INIT_FILE, "WorkLog");
		// A null result covers a missing file or a missing key; it is replaced first, so the
		// empty-string check below never sees null.
		if (outpath == null){
			initLogPropExist = false;
			outpath = LOG_PATH + OUT_FILE;
			System.out.println("===从INI文件中获取日志文件路径出错,文件不存在或该属性没配置"); 
			System.out.println("===接口定义工作日志,StdOut输出到:[" + outpath + "]");
		}
		if (outpath.equals("")) {
			initLogPropExist = false;
			outpath = LOG_PATH + OUT_FILE;
			System.out.println("===从INI文件中获取日志文件路径出错,该属性值为空");  
			System.out.println("===接口定义工作日志,StdOut输出到:[" + outpath + "]");
		}
		if(initLogPropExist){ 
			System.out.println("===商家定义工作日志,StdOut输出到:[" + outpath +"]");
		}
		try{
			// Append mode keeps earlier logs, and autoflush writes each println straight to the
			// file; if the file cannot be opened, for example because its directory is missing,
			// standard output is used.
			return new PrintStream(new FileOutputStream(outpath, true), true);
		}catch(Exception e){
			e.printStackTrace(System.out);
			return System.out;
		}
	}
	
	//返回out对象
	private PrintStream getOut(){
		try{
			return this.out;
		}catch(Exception e){
			e.printStackTrace(System.out);
			return System.out;
		}
	}	
	
	//返回err对象
	private PrintStream getErr(){
		try{
			return this.err;
		}catch(Exception e){
			e.printStackTrace(System.out);
			return System.err;
		}
	}	
	
	//初始化err对象
	private PrintStream initErr(){
		boolean initLogPropExist = true;
		String errpath = CertUtil.getIniFileProp(CERT_INIT_FILE, "ErrorLog");
		if (errpath == null){
			initLogPropExist = false;
			errpath = LOG_PATH + ERROR_FILE;
			System.out.println("===从INI文件中获取日志文件路径出错,文件不存在或该属性没配置"); 
			System.out.println("===接口定义错误日志,StdErr输出到:[" + errpath + "]");
		}
		if (errpath.equals("")) {
			initLogPropExist = false;
			errpath = LOG_PATH + ERROR_FILE;
			System.out.println("===从INI文件中获取日志文件路径出错,该属性值为空");  
			System.out.println("===接口定义错误日志,StdErr输出到:[" + errpath + "]");
		}
		if(initLogPropExist){ 
			System.out.println("===商家定义工作日志,StdErr输出到:[" + errpath + "]");
		}
		try{
			// Same as initOut, but the fallback on failure is standard error.
			return new PrintStream(new FileOutputStream(errpath, true), true);
		}catch(Exception e){
			e.printStackTrace(System.out);
		}
		return System.err;
	}	
}
