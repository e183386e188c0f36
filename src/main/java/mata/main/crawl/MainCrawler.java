/*
 * Runs the YouTube comment crawler as an endless loop configured from files in the executable's
 * folder. main reads configrun.cfg into public static fields that TaskTimer and YoutubeCrawlParse
 * read directly. It records the process id in start.cfg and starts TaskTimer to watch that file.
 * Each pass retries pending Solr posts, searches videos for the keyword, fetches each video's
 * comments, then sleeps three minutes. Files already under the output folder are preloaded into
 * existFile so they are not written again.
 */
package mata.main.crawl;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mata.cax.indexer.Post;
import mata.common.util.FileManager;
import mata.common.util.SystemControl;
import mata.common.util.TaskTimer;
import mata.youtube.crawl.YoutubeCrawlParse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class MainCrawler {
	//starting main crawl
	
	//configuration global variable
	public static String out = "c:\\test\\output" ;
	public static String fileStart = "d:\\start.cfg" ;
	public static String currentFolder = "" ;
	public static String keyword = "" ;
	public static String key = "" ;
	public static boolean videokeywordascommentfilter = true ;
	public static String videosearchtype = "" ;
	/**
	 * Paths known to exist or already written; filled from the output tree at startup and extended
	 * by YoutubeCrawlParse.fileExist.
	 */
	public static ArrayList<File> existFile = null;
	public static String pidString = "" ;
	
	/**
	 * Empty means no date limit; otherwise a yyyy-MM-dd prefix, and videos and comments published
	 * before midnight of that day are not collected.
	 */
	public static String limitDate = "" ;
	public static String rooturl = com.google.api.services.youtube.YouTube.DEFAULT_ROOT_URL ;
	public static String solrurl = "http://localhost:8983/solr/collection1/update" ;

	public static void main(String[] args) throws Exception {
		String fileConfig = "" ;
		FileManager fm = new FileManager() ;
		existFile = new ArrayList<File>() ;
		
		currentFolder = fm.getExecuteFileLoc() ;
		
		out = currentFolder+File.separator+"outputcrawler" ;
		
		fm.createDir(out);
		
		try {		
			if(new File(out).exists()) {
				System.out.println("generate all crawled files") ;
				
				// Both filters accept everything, so every file in every subfolder of the output
				// folder is listed.
				Collection<File> files = FileUtils.listFiles(new File(out), TrueFileFilter.INSTANCE, 
				         TrueFileFilter.INSTANCE);

				existFile.addAll(files) ;
			} else {
				System.out.println("first time crawling") ;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		fileConfig = currentFolder+File.separator+"configrun.cfg";	
		
		// Set before the TaskTimer below is constructed, because TaskTimer copies this path when
		// it is built.
		fileStart = currentFolder+File.separator+"start.cfg";
		
		try {
			fm.deleteFile(currentFolder+File.separator+"urlrecentlycrawled.txt");
		}catch(Exception e){
			new FileManager().fileWriter(currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - ERROR DELETING FILE", true);
		}
		
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(fileConfig);
		prop.load(in);
		in.close();
		
		videosearchtype = prop.getProperty("videosearchtype");
		keyword = prop.getProperty("keyword") ;
		key = prop.getProperty("key") ;
		videokeywordascommentfilter = Boolean.valueOf(prop.getProperty("videokeywordascommentfilter")) ;
		rooturl = prop.getProperty("rooturl", rooturl) ;
		solrurl = prop.getProperty("solrurl", solrurl) ;
		
		// setting progressive limit dates collecting
		try{
			// A missing progressive property makes getProperty return null and this call throw,
			// which the catch below turns into no date limit, the same as true.
			if(prop.getProperty("progressive").equalsIgnoreCase("true")){
				System.out.println("no progressive, default true") ;
				limitDate = "" ;
			} else if(prop.getProperty("progressive").equalsIgnoreCase("false")){
				// set current date to database must be string format :yyyy-MM-dd
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				limitDate = dateFormat.format(date).toString() ;
				
				System.out.println("today as limit crawl date : "+limitDate) ;
			} else{
				limitDate = prop.getProperty("progressive") ;
				
				// Only the start of the value is checked, because find is used with ^ and no $; a
				// matching value keeps any trailing text in limitDate, and a value that does not
				// match means no limit.
				Pattern p = Pattern.compile("^[0-9]{4}-[0-1]{1}[0-9]{1}-[0-3]{1}[0-9]{1}");
			    
			    Matcher m = p.matcher(limitDate);
			    if (!m.find( )){
			    	limitDate = "" ;
			    } else{
			    	System.out.println("limit crawl date : "+limitDate) ;
			    }
			}
		} catch(Exception e){
			System.out.println("no progressive, default true");
			limitDate = "" ;
		}
		
		//query get video search
		System.out.println("keyword query search : "+keyword);
		if(keyword.length() < 1){
			keyword="" ;
		}
		
		String pid = ManagementFactory.getRuntimeMXBean().getName();  
		// Writes the startcrawl and pid properties that TaskTimer polls; the runtime name has the
		// form pid@host.
		new FileManager().fileWriter(fileStart, "startcrawl=start"+"\r\n"+"pid="+pid, false);
		
		//starting timer
		TaskTimer timerTask = new TaskTimer() ;
	    // A daemon timer, so it does not keep the JVM alive on its own; TaskTimer runs at once and
	    // then every 3000 ms.
	    Timer timer = new Timer(true);
	    timer.scheduleAtFixedRate(timerTask, 0, 3000);
	    new FileManager().fileWriter(currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - CRAWLER STARTED", true);
	    
	    //solr
	    try{
	    	Post postSolr = new Post() ;
	    	postSolr.runPendingFile() ;
	    } catch(Exception e){
	    	
	    }
	    
		/*
		 * we setup the YouTube object to run our query against
		 * what we also need here is to control the crawl
		 * for this case, youtube will return back to us a list of
		 * videos that match our query, what we want to do is to 
		 * search for video comments in each video.
		 * 
		 * to get that achieved, what we need to do is to run 
		 * getVideoSearch using foreach VideoId apply method 
		 * getVideoComments
		 */
		
	    //harvesting forever
	    while(true){
	    	
	    	try{
		    	Post postSolr = new Post() ;
		    	postSolr.runPendingFile() ;
		    } catch(Exception e){
		    	
		    }
	    	
	    	//searching
			YoutubeCrawlParse youtubeCrawl = new YoutubeCrawlParse(key);
			
	    	// A new crawler each pass, so each pass writes into a folder named for that pass's
	    	// date; the search also stores the query that getVideoComments filters on.
	    	ArrayList<String> listCrawledVideos = youtubeCrawl.getVideoSearch(keyword,videosearchtype, limitDate) ;
	    	System.out.println("total videos found : "+listCrawledVideos.size()) ;
	    	
	    	for(String video : listCrawledVideos){
	    		//getting comments according to videos id
	    		
	    		try {
	    			
	    			// A failure on one video, including one while writing or classifying a
	    			// comment, is logged and the loop moves on to the next video.
	    			youtubeCrawl.getVideoComments(video, videokeywordascommentfilter, limitDate);
				} catch (Exception e) {
					new FileManager().fileWriter(currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - ERROR GETTING COMMENTS - VIDEO : "+video+" - "+e.getMessage(), true);
				}
	    	}
	    	
	    	System.out.println("waiting 3 mins for next crawl") ;
	    	Thread.sleep(180000);
	    	
	    	// Unless TaskTimer has seen a stop request, the CrawlControl.bat launcher is rewritten
	    	// and a restart is logged after every pass.
	    	if(!TaskTimer.fromTimer){
	    		new FileManager().fileWriter(currentFolder+File.separator+"CrawlControl.bat", "java -jar "+currentFolder+File.separator+"CrawlControl.jar"+"\r\n"+"exit"+"\r\n", false);
	    		new FileManager().fileWriter(currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - CRAWLER RE-STARTING", true);
	    	}
	    	
	    }
		
	}

}
