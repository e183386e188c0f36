/*
 * Wraps the YouTube Data API to find videos for a keyword and turn their top-level comments into
 * one output file per comment author, each then posted to Solr. getVideoSearch has to run first,
 * because it stores the lowercased query that getVideoComments uses as a body filter. Both methods
 * can stop early once results fall before limitDate, relying on the ordering of the API results.
 * Repeated authors are kept out through the shared MainCrawler.existFile list, and each written
 * file is logged to urlcrawled.txt and urlrecentlycrawled.txt. The constructor prepares the dated
 * output folder every file goes into.
 */
package mata.youtube.crawl;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mata.cax.indexer.Post;
import mata.common.util.FileManager;
import mata.common.util.SystemControl;
import mata.lingpipe.classifier.PolarityBasic;
import mata.main.crawl.MainCrawler;

public class YoutubeCrawlParse{

    /**
     * Page size for search requests; with the two-page limit used for relevance searches, at most
     * 100 video ids come back.
     */
    private final static long NUMBER_OF_VIDEOS_RETURNED = 50;
    /**
     * Comments requested per page of comment threads.
     */
    private final static long NUMBER_OF_COMMENTS_RETURNED = 100;

    private String KEY = "" ;
    private YouTube youtube;
    String query = "";
    
    /**
     * Today's output folder, set by preparingWrite when the object is built.
     */
    private String outputChildDir ;
    public String modeldatLoc = mata.main.crawl.MainCrawler.currentFolder+File.separator+"model.dat" ;
    
    public YoutubeCrawlParse(String key) {
    	KEY = key ;
    	// The request initializer does nothing, so requests carry no credentials of their own; the
    	// API key is set on each request with setKey instead.
    	youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) throws IOException {
			}
		}).setRootUrl(MainCrawler.rooturl).setApplicationName("mata-youtube-crawler").build();
    	
    	// Run from the constructor so outputChildDir is set before any comment is written.
    	preparingWrite();
    }
    
    public ArrayList<String> getVideoSearch(String query, String orderBy, String limitDate) throws Exception {
    	// Date order with a limit date can page up to 10000 times, ending sooner when a result
    	// older than the limit appears or no next page token is returned.
    	int pageLimit = 10000 ;
    	boolean isRelevanceSearch = false ;
    	
    	// Relevance order ignores limitDate entirely and reads two pages; date order without a
    	// limit also reads two pages.
    	if(orderBy.equalsIgnoreCase("relevance")){
    		pageLimit = 2;
    		isRelevanceSearch = true ;
    	}
    	if(orderBy.equalsIgnoreCase("date") && limitDate.length() < 1){
    		pageLimit = 2;
    	}
    		
    	ArrayList<String> listVideos = new ArrayList<>();

    	// The lowercased query is kept as the comment filter in getVideoComments. If getVideoComments
    	// runs before any search, the query is "", which matches every body.
    	this.query = query.toLowerCase();
    	// Define the API request for retrieving search results.
    	YouTube.Search.List search = youtube.search().list("id,snippet");

        // Set your developer key from the Google Developers Console for
        // non-authenticated requests.
        search.setKey(KEY);

        search.setQ(query);

    	// Restrict the search results to only include videos.
    	search.setType("video");
    	// Asks only for each item's id, title and publish time plus the next page token, which is
    	// all the loop below reads.
    	search.setFields("items(id/kind,id/videoId,snippet/title,snippet/publishedAt),nextPageToken");
        search.setMaxResults(NUMBER_OF_VIDEOS_RETURNED);
        search.setOrder(orderBy);
        
        // Call the API page by page.
        String nextPageToken = "defaulttoken" ;
        int countPage = 0 ;
        // The placeholder token only lets the first pass run; it is never sent, because the
        // request's page token is set only from responses.
        while(nextPageToken != null && countPage < pageLimit){
        	SearchListResponse searchResponse = search.execute();
        	nextPageToken = searchResponse.getNextPageToken() ;
        	// Setting the token before the items are read means a null token on the last page ends
        	// the while loop after this page is processed.
        	search.setPageToken(nextPageToken);
        	
        	List<SearchResult> searchResultList = searchResponse.getItems();
        	
            for(SearchResult searchResult : searchResultList) {
            	String dateString = searchResult.getSnippet().getPublishedAt().toString() ;
            	if(isRelevanceSearch || limitDate.length() < 1){
            		listVideos.add(searchResult.getId().get("videoId").toString());
            	} else if(compareDate(limitDate, dateString)){
            		listVideos.add(searchResult.getId().get("videoId").toString());
            	} else if(!isRelevanceSearch){
            		
            		return listVideos;
            	}
            }
            
            countPage++ ;
        }

        return listVideos;
    }

	public void getVideoComments(String videoId, boolean searchKeywordAsFilterBody, String limitDate) throws Exception{
			// Threads are requested in time order so the limitDate check below can stop at the
			// first older comment.
			YouTube.CommentThreads.List commentThreads = youtube.commentThreads().list("snippet");
			commentThreads.setVideoId(videoId);
			commentThreads.setKey(KEY);
			commentThreads.setMaxResults(NUMBER_OF_COMMENTS_RETURNED);
			commentThreads.setTextFormat("plainText");
			commentThreads.setOrder("time"); 
			
			String nextPageToken = "defaulttoken" ;
			// Pages are fetched until no next page token is returned or a page comes back empty.
			while(nextPageToken != null){
				
				CommentThreadListResponse videoCommentsListResponse = commentThreads.execute();
				nextPageToken = videoCommentsListResponse.getNextPageToken() ;
				commentThreads.setPageToken(nextPageToken);
				
				List<CommentThread> videoComments = videoCommentsListResponse.getItems();

		        if (videoComments.isEmpty()) {
		            System.out.println("no comment found on this video : "+"https://youtube.com/watch?v="+videoId);
		            break ;
		        } else {
		        	System.out.println("comment found on this video : "+"https://youtube.com/watch?v="+videoId);
		        }
		        
		        
		        Iterator<CommentThread> iteratorVideoComments = videoComments.iterator();
		        while (iteratorVideoComments.hasNext()) {
		            CommentThread videoComment = iteratorVideoComments.next();
		            // Only the top-level comment of each thread is read; replies are not
		            // collected.
		            CommentSnippet snippet = videoComment.getSnippet().getTopLevelComment().getSnippet();
		            String dateString = snippet.get("publishedAt").toString() ;
		            ArrayList<String> datas = new ArrayList<String>() ;
		            
		            // Four branches follow with the same record-building steps: no date limit, or
		            // a comment at or after the limit, each with and without the keyword filter. A
		            // comment before the limit returns from the method.
		            if(limitDate.length() < 1){
		            	String body = snippet.getTextDisplay().toString().toLowerCase();
		            	// The query is matched as plain text. The body is lowercased to match the
		            	// lowercased query.
		            	Pattern p = Pattern.compile(Pattern.quote(query));
					    
					    Matcher m = p.matcher(body);
					    if(searchKeywordAsFilterBody) {
					    	if(m.find()){
					    		//STORED DATA THAT MATCHING
					    		String id = snippet.get("authorChannelId").toString().replaceAll("^(.*?)=|}","");
					    		String username = snippet.getAuthorDisplayName().toString().toLowerCase();
					    		
					    		// The record order is id, lowercased name, lowercased body, video
					    		// link, publish time, profile URL, the PolarityBasic label and the
					    		// source name; only in this branch does the link carry #id.
					    		datas.add(id);
					    		datas.add(username);
								datas.add(body);
								datas.add("https://youtube.com/watch?v="+snippet.getVideoId()+"#"+id);
								datas.add(dateString);
								datas.add(snippet.get("authorGoogleplusProfileUrl").toString());
								datas.add(getGender(username));
								datas.add("Youtube");
								
								// Files are named by author id alone, so a second comment by the
								// same author in the same day folder is not written.
								String output = outputChildDir+File.separator+"YT_"+id+".txt";
								
								// fileExist also records the path when it is new, so this check
								// both tests the name and claims it.
								if(!fileExist(MainCrawler.existFile,output)){
									//write to file
									XmlWriter writer = new XmlWriter(output) ;
									writer.xmlWriter(datas);
									
									//process to push in to solr index server----
									try {
										Post postSolr = new Post();
										// When posting fails, the file stays on disk and the
										// failure is logged.
										postSolr.run(output) ;
									} catch(Exception e){
										new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - FAILED TO PUSH TO SOLR, SERVER DEAD. PUT IN LIST  - FILE : "+output, true);
									}
									
									try{
										// The id is appended to both crawl logs only if the output
										// file is on disk.
										if(new File(output).exists()){
					
											new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlcrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);
											new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlrecentlycrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);
										}
									} catch(Exception e){
									
									}
									//----------------------------------------
								}
					    	} else{
					    		//IGNORE
					    	}
					    } else {
					    	//ITS THE CASES TO GET COMMENTS WITHOUT FILTER YOUR KEYWORDS FIRST
					    	//BCAUSE KEYWORDS COVERED BY VIDEOS ONLY
				    		String id = snippet.get("authorChannelId").toString().replaceAll("^(.*?)=|}","");
				    		// Same record as the filtered branch, except the link has no #id
				    		// suffix.
				    		String username = snippet.getAuthorDisplayName().toString().toLowerCase();
					    	
				    		datas.add(id);
				    		datas.add(username);
							datas.add(body);
							datas.add("https://youtube.com/watch?v="+snippet.getVideoId());
							datas.add(dateString);
							datas.add(snippet.get("authorGoogleplusProfileUrl").toString());
							datas.add(getGender(username));
							datas.add("Youtube");
							
							String output = outputChildDir+File.separator+"YT_"+id+".txt";
							
							if(!fileExist(MainCrawler.existFile,output)){
								//write to file
								XmlWriter writer = new XmlWriter(output) ;
								writer.xmlWriter(datas);
								
								//process to push in to solr index server----
								try {
									Post postSolr = new Post();
									postSolr.run(output) ;
								} catch(Exception e){
									new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - FAILED TO PUSH TO SOLR, SERVER DEAD. PUT IN LIST  - FILE : "+output, true);
								}
								
								try{
									if(new File(output).exists()){
				
										new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlcrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);
										new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlrecentlycrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);

									}
								} catch(Exception e){
								}
								//------------------------------------------
							}
					    }
		            } else if(compareDate(limitDate,dateString)){
		            	// Reached only for comments at or after midnight of limitDate; a timestamp
		            	// compareDate cannot parse ends the method with that exception.
		            	String body = snippet.getTextDisplay().toString().toLowerCase();
		            	Pattern p = Pattern.compile(Pattern.quote(query));
					    
					    Matcher m = p.matcher(body);
					    if(searchKeywordAsFilterBody) {
					    	if(m.find()){
					    		//STORED DATA THAT MATCHING
					    		String id = snippet.get("authorChannelId").toString().replaceAll("^(.*?)=|}","");
					    		String username = snippet.getAuthorDisplayName().toString().toLowerCase();
					    		
					    		datas.add(id);
					    		datas.add(username);
								datas.add(body);
								datas.add("https://youtube.com/watch?v="+snippet.getVideoId());
								datas.add(dateString);
								datas.add(snippet.get("authorGoogleplusProfileUrl").toString());
								datas.add(getGender(username));
								datas.add("Youtube");
								
								String output = outputChildDir+File.separator+"YT_"+id+".txt";
								
								if(!fileExist(MainCrawler.existFile,output)){
									//write to file
									XmlWriter writer = new XmlWriter(output) ;
									writer.xmlWriter(datas);
									
									//process to push in to solr index server----
									try {
										Post postSolr = new Post();
										postSolr.run(output) ;
									} catch(Exception e){
										new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - FAILED TO PUSH TO SOLR, SERVER DEAD. PUT IN LIST  - FILE : "+output, true);
									}
									
									try{
										if(new File(output).exists()){
					
											new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlcrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);
											new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlrecentlycrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);
										}
									} catch(Exception e){
									
									}
									//----------------------------------------
								}
					    	} else{
					    		//IGNORE
					    	}
					    } else {
					    	//ITS THE CASES TO GET COMMENTS WITHOUT FILTER YOUR KEYWORDS FIRST
					    	//BCAUSE KEYWORDS COVERED BY VIDEOS ONLY
				    		String id = snippet.get("authorChannelId").toString().replaceAll("^(.*?)=|}","");
				    		String username = snippet.getAuthorDisplayName().toString().toLowerCase();
					    	
				    		datas.add(id);
				    		datas.add(username);
							datas.add(body);
							datas.add("https://youtube.com/watch?v="+snippet.getVideoId());
							datas.add(dateString);
							datas.add(snippet.get("authorGoogleplusProfileUrl").toString());
							datas.add(getGender(username));
							datas.add("Youtube");
							
							String output = outputChildDir+File.separator+"YT_"+id+".txt";
							
							if(!fileExist(MainCrawler.existFile,output)){

								//write to file
								XmlWriter writer = new XmlWriter(output) ;
								writer.xmlWriter(datas);
								
								//process to push in to solr index server----
								try {
									Post postSolr = new Post();
									postSolr.run(output) ;
								} catch(Exception e){
									new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"log.txt", SystemControl.getCurrentTime()+" - FAILED TO PUSH TO SOLR, SERVER DEAD. PUT IN LIST  - FILE : "+output, true);
								}
								
								try{
									if(new File(output).exists()){
				
										new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlcrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);
										new FileManager().fileWriter(mata.main.crawl.MainCrawler.currentFolder+File.separator+"urlrecentlycrawled.txt", SystemControl.getCurrentTime()+" - "+id, true);

									}
								} catch(Exception e){
								}
								//------------------------------------------
							}
					    }
					} else{
						// Comments arrive in time order, so the first one older than limitDate
						// ends processing of this video, including any later pages.
						return;
					}
		        }
			}
	}
	
	/**
	 * Compares absolute paths ignoring case against MainCrawler.existFile, the list shared with
	 * main, and adds the path on a miss, so the first call for a path returns false and later
	 * calls return true.
	 */
	private boolean fileExist(ArrayList<File> listExist, String currentFile) {
		for(File file : MainCrawler.existFile){
			if(file.getAbsoluteFile().toString().equalsIgnoreCase(currentFile)){
				return true;
			}
		}
		
		MainCrawler.existFile.add(new File(currentFile));
		return false;
	}

	/**
	 * True when date2 is at or after midnight of date1. date1 is parsed in the local time zone and
	 * date2, which ends in 'Z', in UTC. A timestamp without milliseconds throws ParseException.
	 */
	private boolean compareDate(String date1Str, String date2Str) throws Exception{
		SimpleDateFormat date1Format = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat date2Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		date2Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date date1 = date1Format.parse(date1Str);
		Date date2 = date2Format.parse(date2Str);
		
		if(date2.compareTo(date1) >= 0){
			return true ;
		} else {
			return false ;
		}
			
	}
	
	private String getCurrentDateDash() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		
		// Formats with slashes and swaps them for dashes, giving the yyyy-MM-dd name of the day
		// folder.
		return dateFormat.format(date).replace("/", "-");
	}
	
	public void preparingWrite(){
		String dateDir = getCurrentDateDash() ;  
		String outputdir = mata.main.crawl.MainCrawler.out+File.separator+"youtube";
		File dir = new File(outputdir);
		outputChildDir = outputdir+File.separator+dateDir ;
		File childDir = new File(outputChildDir);
		
		// mkdirs on the child folder would create the youtube folder too; each call is skipped
		// when its directory already exists.
		if(!dir.isDirectory()){
			dir.mkdirs();
		}
		if(!childDir.isDirectory()){
			childDir.mkdirs();
		}
	}

	/**
	 * Returns the label PolarityBasic gives for the username, using the model at modeldatLoc.
	 */
	public String getGender(String username) throws Exception{
		// A new PolarityBasic is built on each call, once for every recorded comment, with the
		// username and model path as its arguments.
		String [] polarityArgs = {username,modeldatLoc} ;
		PolarityBasic pb = new PolarityBasic(polarityArgs) ;
		return pb.evaluateSentence();
	}
}
