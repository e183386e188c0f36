/*
 * Polls start.cfg on a timer and shuts the crawler process down when its startcrawl property reads
 * stop. Each run reloads the file and fills MainCrawler.pidString once from the pid property. On
 * stop it sets fromTimer, blanks pid in the file, logs, and hands a taskkill command for that pid
 * to SystemControl.
 */
package mata.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.TimerTask;

import mata.main.crawl.MainCrawler;

public class TaskTimer extends TimerTask {
	
	/**
	 * Copied when the task is built, so MainCrawler must set fileStart to its final path before
	 * constructing this task.
	 */
	public String fileStart = mata.main.crawl.MainCrawler.fileStart ;
	public static String start = "start" ;
	public static boolean fromTimer = false ;
	
	@Override
	public void run() {
		FileInputStream in;
		try {
			in = new FileInputStream(fileStart);
			Properties prop = new Properties();
			prop.load(in);
			in.close();
			
			start = prop.getProperty("startcrawl");
			// The pid property holds the JVM runtime name, such as 1234@host; only the part before
			// '@' is kept, and only while pidString is still empty.
			if(MainCrawler.pidString.length() < 1){
				MainCrawler.pidString = prop.getProperty("pid");
				String[] pidStrings = MainCrawler.pidString.split("@");
				MainCrawler.pidString=pidStrings[0] ;
			}
			
			if(start.equals("stop")){
				FileManager fm = new FileManager();
				fm.fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - TYRING TO SHUTDOWN", true);
				fromTimer = true ;
				
				FileOutputStream out = new FileOutputStream(fileStart);
		        prop.setProperty("pid", "");
		        prop.store(out, null);
		        out.close();
		        
				fm.fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - CRAWLER STOPED", true);
		        new SystemControl().runExec("taskkill /PID "+MainCrawler.pidString+" /F");	
			}
		} catch (FileNotFoundException e) {
			new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - START.CFG NOT FOUND", true);
			e.printStackTrace();
		} catch (IOException e) {
			new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - ERROR STOPPING CRAWLER", true);
			e.printStackTrace();
		}
	}

}
