import cds.savot.model.FieldSet;
import cds.savot.model.InfoSet;
import cds.savot.model.SavotField;
import cds.savot.model.SavotInfo;
import cds.savot.model.SavotResource;
import cds.savot.model.TDSet;
import cds.savot.model.TRSet;
import cds.savot.pull.SavotPullEngine;
import cds.savot.pull.SavotPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AioWEBClient {

  private static String server = "";
  private static String FLAG_NON_BROWSER = "&NON_BROWSER";
  /**
   * GET is tried first, but the required space after it makes "GET_ALL X" fall back to the GET_ALL
   * branch.
   */
  private static Pattern QUERY_PATTERN = Pattern.compile("(GET|GET_ALL) (\\S+) ?(.*)");
  
  public static void main(String[] args) {
         
    if(args.length<3) {
      System.out.println("USAGE:");
      System.out.println("AioWEBClient -S <Server> -L <input line> [-O <output DIR>] [-AIOUSER username] [-AIOPWD password]");
      System.out.println("There MUST be a <Server> and an <input line> as minimum arguments");
      return;
    }
    
    String queryString = "";
    String outputDir = null;
    String aiouser = "";
    String aiopwd = "";
    
    // Each flag consumes the next argument as its value. Unknown arguments are skipped.
    for(int i=0; i<args.length; i++) {        
      if (args[i].trim().equals("-S")) {
        server    = args[++i];
      }else if (args[i].trim().equals("-L")) {
        queryString = args[++i];
      }else if (args[i].trim().equals("-O")) {
        outputDir = args[++i];
      }else if (args[i].trim().equals("-AIOUSER")) {
        aiouser = args[++i];
      }else if (args[i].trim().equals("-AIOPWD")) {
        aiopwd = args[++i];
      }
    }
   
    try{
      
      // Every run of whitespace, tabs and newlines included, becomes one space. A leading run
      // stays as one space, and the pattern, which must match from "GET", then fails.
      queryString = requestCleaner(queryString);
      
      Matcher queryMatcher = QUERY_PATTERN.matcher(queryString);
      if (!queryMatcher.matches()) {
        System.err.println("The input query does not match required format. Use: ");
        System.err.println("\"GET <ENTITY>.<ENTITY_ID>=<filename>\"");
        System.err.println("\"GET_ALL <ENTITY_TYPE> <complex query value>\"");
        return;
      }

      if(queryMatcher.group(1).matches("GET")){
        String fileIdentifier = "";
        // Text between the first and last single quote is URL-encoded and the quotes are dropped.
        // This happens before spaces become '&', so quoted spaces survive as '+'.
        int startIndex = queryString.indexOf("'");
        int endIndex = queryString.lastIndexOf("'");
        if(startIndex!=-1 && endIndex > startIndex){
          fileIdentifier = queryString.substring("GET ".length(),startIndex);
          fileIdentifier = fileIdentifier + URLEncoder.encode(queryString.substring(startIndex+1,endIndex), "UTF-8");
          fileIdentifier = fileIdentifier + queryString.substring(endIndex+1);
        }else{
          fileIdentifier = queryString.substring("GET ".length());
        }
        // "GET A.ID=1 NAME='x y'" becomes "A.ID=1&NAME=x+y" here.
        fileIdentifier = fileIdentifier.replace(' ', '&');
        
        downloadOneFile(server, fileIdentifier , outputDir,aiouser,aiopwd);
        
      }else if(queryMatcher.group(1).matches("GET_ALL")){
 
        String resourceClass = queryMatcher.group(2);
        String query = queryMatcher.group(3);
        
        if(query!=null && !query.isEmpty()){
          query = URLEncoder.encode(query, "UTF-8");
          query = "QUERY=" + query + "&";
        }
         
        // With an empty query this yields e.g.
        // "RESOURCE_CLASS=OBS&SELECTED_FIELDS=OBS&RETURN_TYPE=VOTABLE". With "a b" it yields
        // "QUERY=a+b&RESOURCE_CLASS=OBS&...".
        query +="RESOURCE_CLASS=" + resourceClass + "&SELECTED_FIELDS=" + resourceClass + "&RETURN_TYPE=VOTABLE";
        
        boolean pagesPending = true;
        String currentVOTable = "";
        int currentPage = 1;
        int pageSize = 1000;
        while(pagesPending){
          String queryWithPagination = query + "&PAGE=" + currentPage + "&PAGE_SIZE=" + pageSize;
          
          // queryAIO returns the path of the saved VOTable file, not its content, and
          // processVOTABLE parses that file.
          currentVOTable = queryAIO(server, queryWithPagination, outputDir, aiouser, aiopwd);
          
          if(currentVOTable == null){
            throw new Exception("There was an error retrieving metadata. Please check the specified query.");
          }
          
          HashSet<String> urlSet = processVOTABLE(currentVOTable);
          
          System.out.println("urlSet size " + urlSet.size());
          Iterator<String> it = urlSet.iterator();
          while(it.hasNext()){
            String urlForFile = it.next();
            createFile(urlForFile,outputDir,true,aiouser,aiopwd);
          }
          
          // urlSet holds distinct links, so a link repeated within a page counts once. Paging ends
          // on the first page with fewer than pageSize distinct links.
          if(urlSet.size()<pageSize){ //Check the condition for further pages (number of links < pageSize)
            pagesPending = false;
          }else{
            currentPage++;
          }
        }
      }
      
    }catch(Exception e){
      e.printStackTrace();
      System.out.println("Request failed: "+ e);
    }
    
    return;
  }
  
  /**
   * Reduces consecutive white spaces to one single white space, 
   * in order to convert the clauses in the query to an adaptable form
   * 
   * @param request String with the query
   * @return String
   */
  private static String requestCleaner(String request){
    
    String newRequest = "";
    
    boolean lastCharacterWasSpace = false;
    for(int i=0; i<request.length(); i++){
      char character = request.charAt(i);
      // This condition replaces consecutive spaces for a single one:
      if(Character.isWhitespace(character)){
        if(!lastCharacterWasSpace){
          newRequest = newRequest + " ";
          lastCharacterWasSpace = true;
        }
      }else{
        newRequest = newRequest + character;
        lastCharacterWasSpace = false;
      }
    }
    
    return newRequest;
  }
  
  /**
   * Downloads just one file from the AIO.
   * 
   * @param serverAndPort
   * @param fileIdentifier query parameters identifying the file
   * @param outputDir
   * @param aiouser
   * @param aiopwd
   * @return String with the filename of the downloaded file
   * @throws Exception
   */
  private static String downloadOneFile(String serverAndPort, String fileIdentifier, String outputDir, String aiouser, String aiopwd) throws Exception{
    
    // URL base:
    String urlString = "http://" + serverAndPort + "/lpfsa-int/aio/data-action?" + fileIdentifier;
    
    return createFile(urlString, outputDir, true, aiouser, aiopwd);
  }
  
  /**
   * Runs the metadata query to the AIO and returns the VOTable
   * containing the matching data entities 
   * 
   * @param server
   * @param query
   * @param outputDir
   * @param aiouser
   * @param aiopwd
   * @return String with the VOTable
   * @throws Exception
   */
  private static String queryAIO(String server, String query, String outputDir, String aiouser, String aiopwd) throws Exception{
   
    // URL base:
    String urlString = "http://" + server + "/lpfsa-int/aio/metadata-action?" + query;
    
    return createFile(urlString, outputDir, true, aiouser, aiopwd);

  }
  
  /**
   * Generic operation that downloads data either from the Aio, 
   * or any other resource or service
   * 
   * @param inputUrlString
   * @param inputOutputDirString
   * @param requestLogin Flag whether the user may be prompted for user-password when access is refused
   * @param aiouser
   * @param aiopwd
   * @return String with the filename of the downloaded file
   * @throws Exception
   */
  private static String createFile(String inputUrlString, String inputOutputDirString, Boolean requestLogin, String aiouser, String aiopwd) throws Exception{
    
    String urlString = inputUrlString;
    // Credentials are added only when both are non-blank. The '&' relies on the base URL already
    // carrying a '?' query.
    if( aiouser.trim().length()>0 && aiopwd.trim().length()>0 ){
      urlString += "&USERNAME=" + URLEncoder.encode(aiouser, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(aiopwd, "UTF-8");
    }
    
    String outputDirString = inputOutputDirString==null? "": inputOutputDirString;
    
    // Append the flag for NON browser to avoid the page being displayed
    URL url = new URL(urlString + (urlString.contains(FLAG_NON_BROWSER) ? "" : FLAG_NON_BROWSER));

    String localFileString = "";
    File localFile = null;
    File outputDir = new File("."+File.separator);
    if( outputDirString.trim().length()>0 ){
      outputDir = new File(outputDirString+File.separator);
    }else{
      outputDirString = ".";
    }
    
    if (!outputDir.exists())
      outputDir.mkdirs();  // Creates the directory in case it does not exist.
    
    // Keep the password out of the console output
    String displayUrl = url.toString();
    if (aiopwd.trim().length() > 0) {
      // The replaced text is the encoded form exactly as appended at the top, so the raw password
      // never reaches the console.
      displayUrl = displayUrl.replace("&PASSWORD=" + URLEncoder.encode(aiopwd, "UTF-8"), "&PASSWORD=****");
    }
    System.out.println("\nAbout to download URL: " + displayUrl);
    HttpURLConnection huc = (HttpURLConnection) url.openConnection();
    if (huc == null)
      throw new IOException("HttpURLConnection is null");

    /*
     * 401 corresponds to 'Unauthorized.' So if the user isn't logged in, we
     * prompt them for their credentials
     */
    if (huc.getResponseCode() == 401) {
      /*
       * If the user has just logged in, we don't want to trap them in a 
       * infinite loop should authentication fail.
       */
      if ( !requestLogin ){
        throw new Exception("The requested product is not available for the user"); 
      }  
      System.out.println("The LPFSAIO has requested that you log in to retrieve this data");
      String password = "";
      String username = "";
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Username: ");
        username = br.readLine();
        System.out.println("Password: ");
        password = br.readLine();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Go to the same location, but after the user has logged in
      return createFile(inputUrlString,inputOutputDirString,false,username,password);
      
    } // End if(responseCode)
    
    localFileString = huc.getHeaderField("Content-Disposition");
    if (localFileString != null && localFileString.indexOf("filename=") != -1) {
      // 9 is the length of "filename=". Everything after it is kept, e.g. 'attachment;
      // filename="a.fits"' gives "a.fits" once quotes are stripped.
      localFileString = localFileString.substring(localFileString.indexOf("filename=") + 9);
      localFileString = localFileString.replaceAll("\"", ""); // Strip the double quotes around the filename
      localFile = new File(outputDir, localFileString);
      String basePath = outputDir.getCanonicalPath();
      // The trailing separator stops a sibling such as "/out2/x" from passing as inside "/out".
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      // Canonical paths resolve ".." and links, so a name like "../x" is rejected before anything
      // is written.
      if (!localFile.getCanonicalPath().startsWith(basePath)) {
        throw new Exception("The file name [" + localFileString + "] points outside the output directory");
      }
      try (FileOutputStream outputStream = new FileOutputStream(localFile); InputStream inputStream = huc.getInputStream()) {
        dumpFile(inputStream, outputStream);
      }
      
      System.out.println("File ["+ localFile.toString() + "] has been created locally");
    } else {
      // Not a file download i.e. the server didn't send a Content-Disposition header
      throw new Exception("No data found; please change your request");
    } 

    // With no output directory this gives e.g. "./a.fits".
    return outputDirString + File.separator + localFileString;
  }

  /**
   * Reads a VOTable file (as a String) and collects the data-link URLs
   * of all its tables
   * 
   * @param votable as a String
   * @return Obtains the list of NON DUPLICATED URL to download the files
   * @throws Exception
   */
  private static HashSet<String>  processVOTABLE(String votable) throws Exception{
    HashSet<String> dataLinks = new HashSet<String>();
    
    SavotPullParser parser =new SavotPullParser(votable, SavotPullEngine.SEQUENTIAL);
    SavotResource currentResource = parser.getNextResource();
    
    // Only the first resource's QUERY_STATUS is checked. A non-OK status is printed but parsing
    // continues.
    if(currentResource!=null && currentResource.getType()!=null && currentResource.getType().equals("results")){
      InfoSet infoSet = currentResource.getInfos();
      for(int i=0; i<infoSet.getItemCount(); i++){
        SavotInfo savotInfo = infoSet.getItemAt(i);
        if(savotInfo.getName().equals("QUERY_STATUS")){
          if(!savotInfo.getValue().equals("OK")){
            System.out.println("ERROR:\n" + savotInfo.getContent());
          }
          break;
        }
      }   
    }
    
    while (currentResource != null) {
      for (int i = 0; i < currentResource.getTableCount(); i++) {
        // Identify the column with the data_link
        FieldSet fieldSet = currentResource.getFieldSet(i);
        int dataLinkIndex = -1;
        for (int k = 0; k < fieldSet.getItemCount(); k++) {
          SavotField field = fieldSet.getItemAt(k);
          // If several fields mention DATA_LINK, the last one wins.
          if (field.getUtype().indexOf("DATA_LINK")!= -1 ||
              field.getUcd().indexOf("DATA_LINK") != -1  ||
              field.getId().indexOf("DATA_LINK") != -1 ) {
            dataLinkIndex = k;
          }
        }
        
        // Obtain the data-link urls
        TRSet tr = currentResource.getTRSet(i);
        // Tables without rows or without a data-link column add nothing.
        if (tr != null && dataLinkIndex!=-1) {

          for (int j = 0; j < tr.getItemCount(); j++) {
            TDSet columnSet = tr.getTDSet(j);
            // The set drops links repeated across rows, tables and resources.
            dataLinks.add(columnSet.getContent(dataLinkIndex));
          }

        }
      }
      currentResource = parser.getNextResource();
    }

    return dataLinks;
  }
  
  /**
   * Copies in 1024-byte chunks and closes both streams itself. The caller's try-with-resources
   * closes them again.
   */
  private static void dumpFile(InputStream is, OutputStream os) throws IOException {

      final int bufferSize = 1024;
      byte[] bufferByte = new byte[bufferSize];
      int byteRead;

      while ((byteRead = is.read(bufferByte, 0, bufferSize)) != -1) {
          os.write(bufferByte, 0, byteRead);
      }

      is.close();
      os.close();
      os.flush();
  }
  
}
