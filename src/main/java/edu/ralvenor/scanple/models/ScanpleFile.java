/*
 * Holds the data for one scanned file: path, name, size, type, timing, thumbnail, selection and
 * star state, plus scanner and download details. A record is filled either field by field through
 * its setters, as when it is parsed from a listing, or from a local file Uri. In the Uri case the
 * name, absolute path and byte length are read from the file itself.
 */
package edu.ralvenor.scanple.models;

import android.net.Uri;

import java.io.File;

public class ScanpleFile {
	private String path;
	private String name;
	private String ext;
	private long size;	
	private String type;
	private String timecode;
	private int time;
	private String thumbnail;	
	/**
	 * This is a boxed Boolean, so the check state is null until setCheckState is called, and
	 * unboxing it before then throws.
	 */
	private Boolean selected;
	private String scanner_mac_address;	
	private int download_time;
	
	
	/**
	 * Star flag stored as an int. The Uri constructor sets it to 0, and the no-arg constructor
	 * leaves it at the default of 0.
	 */
	private int stared;
	public ScanpleFile(){}
	
	public int getStared() {
		return stared;	
	}
	public void setStared(int stared){
		
		this.stared = stared;
	}
	
	/**
	 * The size comes from File.length(), which gives 0 for a file that does not exist, so a bad
	 * Uri yields a record of size 0 instead of an error. ext, type and thumbnail stay null here.
	 */
	public ScanpleFile(Uri uri){
		File file = new File(uri.getPath());
		this.path = file.getAbsolutePath();
		this.size = file.length();
		this.name = file.getName();
		this.stared = 0;
		
	}
	
	public String getScanner_mac_address() {
		return scanner_mac_address;
	}
	
	public int getDownload_time() {
		return download_time;
	}
	 
	public String getName(){
		return this.name;
	}
	public String getPath(){
		return this.path;
	}
	public String getExt(){
		return this.ext;
	}
	public long getSize(){
		return this.size;
	}
	public String getType(){
		return this.type;
	}
	public String getTimeCode(){
		return this.timecode;
	} 
	public int getTime(){
		return this.time;
	}
	public String getThumnail(){
		return this.thumbnail;
	}
	public Boolean getCheckState(){
		return this.selected;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setPath(String path){
		this.path = path;
	}
	
	public void setExt(String ext){
		this.ext = ext;
	}
	
	public void setSize(long size){
		this.size = size;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public void setTimeCode(String timecode){
		this.timecode = timecode;
	} 
	public void setTime(int time){
		this.time = time;
	}
	public void setThumnail(String thumbnail){
		this.thumbnail = thumbnail;
	}
	public void setCheckState(Boolean selected){
		this.selected = selected;
	}
	public void setDownload_time(int download_time) {
		this.download_time = download_time;
	}
	public void setScanner_mac_address(String scanner_mac_address) {
		this.scanner_mac_address = scanner_mac_address;
	}
}
