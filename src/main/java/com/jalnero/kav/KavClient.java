/*
 * Sends commands and file data to a scanning service over TCP port 15130 on a configurable host,
 * which defaults to 127.0.0.1. Every public operation first calls connect(), which closes any
 * earlier socket and opens a new one, so each request runs on its own connection and the stream
 * fields serve only the latest one. Scan and log requests are text lines with a one-line reply.
 * Uploads send a marker and then raw bytes, and close the socket when done. getResult asks for the
 * outcome on a further connection, and scanUpload chains an upload with getResult.
 */
package com.jalnero.kav;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Logger;

public class KavClient {
	
	private Socket sk;
	/**
	 * connect() rebuilds this writer and the reader below on every call; scanner and getLog use
	 * them for their line exchange.
	 */
	private PrintWriter out ;
	private BufferedReader in;
	private String mKavSerIP;
	private InetAddress addr;
	/**
	 * upload(InputStream, String) and getResult replace this writer each time they run, and close
	 * it before they return.
	 */
	private PrintWriter mKavSerOut;

	public KavClient() throws IOException {
		
		this.mKavSerIP = "127.0.0.1";
		
		addr = InetAddress.getByName(mKavSerIP);
		
		
	}
	
	/**
	 * An unresolvable host makes the constructor throw, although connect() resolves the stored IP
	 * again anyway.
	 */
	public KavClient(String ip) throws IOException {
		
		this.mKavSerIP = ip;
		
		addr = InetAddress.getByName(mKavSerIP);
		
		
	}
	
	/**
	 * Only stores the string; it is resolved on the next connect(), so a bad value shows up there
	 * as an exception.
	 */
	public void setKavSerIP(String ip)
	{
		this.mKavSerIP = ip;
		
	}
	
	private void connect(String ip) throws IOException
	{
		this.mKavSerIP = ip;
		this.connect();
	}
	
	@SuppressWarnings("deprecation")
	private void connect() throws IOException
	{
		addr = InetAddress.getByName(mKavSerIP);
		
		Logger.global.info("kav : addr = " + addr);
		
		// Each call closes the last socket and opens a new one to fixed port 15130. The address is
		// resolved again here, so an IP set through setKavSerIP takes effect on the next connect.
		if (sk != null) {
			
			sk.close();
		}
		
		// A refused connection throws IOException here, before out and in are replaced.
		sk = new Socket(addr,15130);
		
		if (sk != null ) {
			
			Logger.global.info("kav : socket = " + sk);
		}
		
		// The true flag makes println flush at once, so each command line reaches the server
		// before readLine blocks waiting for the reply.
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sk.getOutputStream())),true);
		in = new BufferedReader(new InputStreamReader(sk.getInputStream()));
	}
	
	/**
	 * Sends one command line and parses the single reply line as a decimal int; if the server
	 * closes without replying, readLine yields null and parseInt throws NumberFormatException.
	 */
	@SuppressWarnings("deprecation")
	public int scanner() throws IOException {
		
		int result = 0;
		
		connect();
		
		out.println("SCANNING");
		
		result = Integer.parseInt(in.readLine());
		
		Logger.global.info("kav : scanning successful ... ; " + result);
		
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public int scanner(String pathname) throws IOException {
		
		int result = 0;
		
		connect();
		
		out.println("SCANNING_BY_PATHNAME");
		out.println(pathname);
		result = Integer.parseInt(in.readLine());
		
		Logger.global.info("kav : scanning by path successful ... ; " + result);

		return result;		
	}
	
	@SuppressWarnings("deprecation")
	public int scanner(String pathname,String exec) throws IOException {
		
		int result = 0;
		
		connect();
		
		out.println("SCANNING_BY_EXEC");
		out.println(pathname);
		out.println(exec);
		result = Integer.parseInt(in.readLine());
		
		Logger.global.info("kav : scanning by exec successful ... ; " + result);

		return result;		
	}
	
	/**
	 * Returns the single reply line, or null if the server closes without sending one.
	 */
	public String getLog() throws IOException
	{
		String s;
		
		connect();
		
		out.println("GETLOG");
		s = in.readLine();
		
		return s;
		
	}
	
	
	/**
	 * Needs an earlier call that connected; before any connect, in is null and this throws
	 * NullPointerException.
	 */
	@SuppressWarnings("deprecation")
	public void close() throws IOException {
		
		in.close();
		out.close();
		sk.close();
		
		Logger.global.info("kav : close successful ...");

	}
	
	/**
	 * 使用socket通讯方式和KavDServer连接，並上传数据流；
	 * @param	is 要上传的数据流
	 * @return  返回true表示上传成功
	 * @throws	IOException
	 */
	@SuppressWarnings("deprecation")
	public boolean upload(InputStream is) throws IOException {
		
		
		connect(); //connect to kavdserver
		
		try {
			
			BufferedInputStream buffIn = new BufferedInputStream(is,1024 * 8) ; // read binary file data
			
			BufferedOutputStream buffOut = new BufferedOutputStream(sk.getOutputStream(),1024*4);
			
			// The single byte value 1 is written and flushed on its own, ahead of the data, as the
			// marker for this upload form.
			buffOut.write(1);
			
			buffOut.flush();
			
			byte[] buff = new byte[1];
			
			// Reading into a one-byte array copies the data one byte at a time, and the buffers on
			// both sides keep this from costing a system call per byte.
			while (buffIn.read(buff)!=-1)
			{
				buffOut.write(buff);			
			}
			
			// This also closes the stream the caller passed in.
			buffIn.close();
			
			buffOut.flush();
			
			// Closing the socket's output stream also closes the socket, so the sk.close() calls
			// that follow are no-ops on success; the one in finally still runs when the copy
			// throws.
			buffOut.close();
			
			
			sk.close();
		} finally {
			
			sk.close();
		}
		
		Logger.global.info("kav : upload file ok!");;
		
		return true;
		
	}

	/**
	 * 
	 * 使用socket通讯方式和KavDServer连接，並上传病毒數据文件；
	 * @param	pathName 为指定病毒数据文件的绝对路径
	 * @return  如果成功上传，则返回true
	 * @throws	FileNotFoundException 如果指定文件不存在
	 * @throws	IOException
	 */
	@SuppressWarnings("deprecation")
	public boolean upload(String pathName) throws IOException {
		
		File f = new File(pathName);
		
		// Checked before connecting, so a missing file throws FileNotFoundException without
		// opening a socket.
		if (!f.exists()) {
			
			System.err.println("kav : file's path not exists! ; " + pathName );
			
			throw new FileNotFoundException(pathName);
		
		}
		
		connect(); //connect to kavdserver
		
		FileInputStream fis = new FileInputStream(pathName);
		
		try {
			
			BufferedInputStream buffIn = new BufferedInputStream(fis,1024 * 8) ; // read binary file data
			
			BufferedOutputStream buffOut = new BufferedOutputStream(sk.getOutputStream(),1024*4);
			
			buffOut.write(1);
			
			buffOut.flush();
			
			byte[] buff = new byte[1];
			
			while (buffIn.read(buff)!=-1)
			{
				buffOut.write(buff);			
			}
			
			buffIn.close();
			
			buffOut.flush();
			
			buffOut.close();
			
			
			sk.close();
		} finally {
			
			// The file stream is closed here even if the copy fails.
			fis.close();
			sk.close();
		}
		
		Logger.global.info("kav : upload file : " + pathName + " ok !");;
		
		return true;
		
	}
	
	/**
	 * 使用socket通讯方式和KavDServer连接，並上传病毒數据文件；
	 * @param	inS inputStream
	 * @param	filename 为指定病毒数据文件名字
	 * @return  返回true表示上传成功
	 * @throws	IOException
	 */
	@SuppressWarnings("deprecation")
	public boolean upload(InputStream inS,String filename) throws IOException
	{		
		connect(); // connect to kavdService
		
		try {
			
			mKavSerOut = new PrintWriter(sk.getOutputStream());
			
			// Here the marker is the text line "1" followed by the file name line, flushed before
			// any raw bytes so the text goes out first.
			mKavSerOut.println("1");		
			mKavSerOut.println(filename);
			mKavSerOut.flush();
			
			BufferedInputStream buffIn = new BufferedInputStream(inS,1024 * 8);
			
			BufferedOutputStream buffOut = new BufferedOutputStream(sk
					.getOutputStream(), 1024 * 4);
			
			byte[] buff = new byte[1];
			
			while (buffIn.read(buff) != -1) {
				buffOut.write(buff);
			}
			
			buffIn.close();
			
			buffOut.flush();
			// Closing this writer closes the socket output stream, which is why buffOut is flushed
			// just before it.
			mKavSerOut.close();
			buffOut.close();
			
			sk.close();
		} finally {
			
			sk.close();
		}

		Logger.global.info("kav : upload file : " + filename + " ok !");

		return true;		
	}
	
	/***
	 * 上传 ==> 扫描 ==> 得到扫描结果
	 * @param inS inputStream
	 * @param filename
	 * @return 返回得到的扫描结果字符串；
	 * @throws IOException
	 */
	public String scanUpload(InputStream inS,String filename) throws IOException
	{
		String scanResult = null;
		// upload() closes this first connection at once and opens its own; getResult() then
		// fetches the result over a third connection.
		connect();
		if (upload(inS,filename)) {
			
			scanResult = getResult();
		}
		return scanResult;
	}
	
	/***
	 * 上传 ==> 扫描 ==> 得到扫描结果
	 * @param inS inputStream
	 * @return 返回得到的扫描结果字符串；
	 * @throws IOException
	 */
	public  String scanUpload(InputStream inS) throws IOException
	{
		String scanResult = null;
		connect();
		if (upload(inS)) {
			
			scanResult = getResult();
		}
		return scanResult;
	}
	
	/***
	 * 上传 ==> 扫描 ==> 得到扫描结果
	 * @param pathName
	 * @return 返回得到的扫描结果字符串；
	 * @throws IOException
	 */
	public  String scanUpload(String pathName) throws IOException
	{
		String scanResult = null;
		connect();
		if (upload(pathName)) {
			
			scanResult = getResult();
		}
		return scanResult;
	}
	
	
	/**
	 * 从KavDserver服务程序中得到最新扫描数据文件的扫描结果；
	 * @return 返回得到的扫描结果，连接已结束时返回null
	 */
	@SuppressWarnings("deprecation")
	public String getResult() throws IOException {
		
		String result = null;
		
		// The result request goes over a new connection, separate from the one the data was sent
		// on.
		connect();
		
		BufferedReader getInfo = new BufferedReader(
				new InputStreamReader(sk.getInputStream()));
		
		mKavSerOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sk.getOutputStream())),true);
		// With autoflush the "2" line is sent before the blocking readLine; otherwise both ends
		// would wait.
		mKavSerOut.println("2");		
		result = getInfo.readLine();
			
		mKavSerOut.close();		
		getInfo.close();
		sk.close();
		
		Logger.global.info("kav : get Result successful ; " + result);
		
		return result;
		
	}

	

}
