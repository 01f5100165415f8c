/*
 * Uploads one file, named by the single program argument, to a collection server as a multipart
 * POST, then ends the JVM with status 0 on success and 1 otherwise. All work runs inside the
 * constructor in a fixed order. First it loads CollectAPI.properties, then it builds a client
 * certificate store from the comma-separated URL list, then it probes each URL for an "active"
 * status, and finally it posts to the first active one. The fields that initProperties fills and
 * the certificate store are shared state that every later step reads. Progress and errors are
 * appended to a dated log file by the static log method.
 */
package kr.or.fenronex.ctas.api.collect;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class FileSender {
	
	/**
	 * Sent as the version part. When the server answers with text other than OK or FAIL, that text
	 * is reported as the latest version beside this value.
	 */
	private static final String CURR_VERSION = "2.0";
	//SERVER PARAMETER
	private final String FILE_PARAM_NAME = "attachFile";
	private final String CHANNEL_PARAM_NAME = "channel";
	private final String APIKEY_PARAM_NAME = "apiKey";
	private final String VERSION_PARAM_NAME = "version";
	private final String TEST_COLLECT_PARAM_NAME = "test_collect";
	/**
	 * The first %s receives the server's response body and the second receives CURR_VERSION.
	 */
	private final String ERR_MSG_FORMAT = "CollectAPI가 최신버전이 아닙니다. 최신버전을 사용하세요. \n최신버전 : %s, 현재버전 : %s";

	private final String CHANNEL_MEMBER = "participant";
	
	/**
	 * Stays empty if no server reports active, so the upload URL becomes "/collect/", new URL
	 * rejects it, and sender's catch returns false.
	 */
	private String COLLECT_SERVER_DOMAIN = "";
	private String COL_KEY = "";
	private String API_URLS = "";
	private boolean TEST_MODE = false;
	private Properties prop = new Properties();
	
	
	/**
	 * Stays null if no URL yields a store; getHttpsClient then builds a plain client without
	 * client-certificate setup.
	 */
	private CertKeyStore certKeyStore = null; 
	
	public FileSender( String filePath ) {
		
		// Routes commons-logging to SimpleLog and silences the org.apache loggers, so HttpClient's
		// own logging does not reach the console.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache", "off");
		
		// On false, initProperties has already printed the reason to stderr, and the process exits
		// with status 1 without writing the log file.
		if(initProperties()) {
			
			//--디지털 서명 초기화
			for(String url : API_URLS.split(",")) {
				// Skips empty entries such as the middle one in "a,,b". Entries are not trimmed
				// here, unlike in getActiveServerURL.
				if(url!=null && url.length()>0) {
					try {
						certKeyStore   = new CertKeyStore(url);
					}catch(Exception e) {
						log("ERROR","url : " + url + " get certKey error. " + e.getMessage());
					}
					// The first URL whose store builds is used, and the remaining URLs are not
					// tried.
					if(certKeyStore!=null) {
						break;
					}
				}
			}
			
			//--active 수집 서버 확인 
			COLLECT_SERVER_DOMAIN = getActiveServerURL();
            
            
            
			//--파일전송
			boolean result = sender( filePath );
            
    			// The constructor never returns normally. It prints "success" or "failure" to
    			// stdout for a calling script and then exits.
    			if(result) {
    			    System.out.println("success");
    			    System.exit(0);
    			}else{
    			    System.out.println("failure");
    			    System.exit(1);
    			}
		} else {
			System.exit(1);
		}
		
		
	}

	/**
	 * Returns the value untrimmed. A missing or blank value throws NullPointerException with a
	 * message naming the key, plus an extra hint for api.colKey, and callers catch that exception
	 * to detect absence.
	 */
	String checkProperty(String key) throws NullPointerException {
		String value = prop.getProperty(key);
		if(value == null || "".equals(value.trim())) {
			String err_msg = "설정 파일의 "+ key + " 값이 없습니다.";
			if(key.equals("api.colKey"))  
				err_msg += " 이메일로 수신한 colkey를 설정하세요.";
			throw new NullPointerException(err_msg);
		}
		return value;
	}

	
	private boolean initProperties() {

		boolean result = true;

		FileReader fileReader = null;
		// A relative path, so the file is resolved against the JVM's working directory.
		String config_path = "CollectAPI.properties";
		try {
			fileReader = new FileReader(new File(config_path));
			
			prop.load(fileReader);
			
			COL_KEY = checkProperty("api.colKey");
			API_URLS = checkProperty("api.connecturl");
			// is.test.mode is optional. If it is missing or blank, or holds any text other than
			// "true" (in any case), TEST_MODE is false.
			try {
				String s_test_mode = checkProperty("is.test.mode");
				TEST_MODE = Boolean.parseBoolean(s_test_mode);
			} catch(NullPointerException ne) {
				//TEST_MODE NULL 일경우 생략하겠금 한다.
				TEST_MODE = false;
			}
			
		}catch(NullPointerException ne1) {
			// Reached when api.colKey or api.connecturl is missing or blank.
			System.err.println(ne1.getLocalizedMessage());
			result = false;
		}catch(FileNotFoundException fnfe) {
			System.err.println(fnfe.getLocalizedMessage());
			result = false;
		}catch(IOException ioe) {
			System.err.println(ioe.getLocalizedMessage());
			result = false;
		}finally{
			if (fileReader != null) try {fileReader.close();} catch(IOException e) { }
		}
		
		return result;
	}


	public HttpClient getHttpsClient(String protocol)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {

		CloseableHttpClient httpClient = null;

		// The value is in seconds, so 60 * 1000 gives 60000 ms for the connect, pool-lease and
		// socket-read timeouts.
		int timeout = 60;
		RequestConfig config = RequestConfig.custom() //
				.setConnectTimeout(timeout * 1000) //
				.setConnectionRequestTimeout(timeout * 1000) //
				.setSocketTimeout(timeout * 1000) //
				.build();

		// The protocol comparison ignores case. The registry holds only "https", so the pooled
		// client can open https connections only.
		if ("https".equalsIgnoreCase(protocol) && certKeyStore != null) {
			HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
				public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
					// executionCount starts at 1 after the first failure, so counts 1 and 2 retry:
					// at most three attempts in all.
					if (executionCount >= 3) {
						return false;
					}else{
						return true;
					}
				}
			};
			
			
			// Loads key material from the certificate store with a null key password. No trust
			// material is loaded, so server certificates are checked against the JVM's default
			// trust.
			SSLContext sslContext = new SSLContextBuilder()
					.loadKeyMaterial(certKeyStore.getStore(), null).build();
			
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslSocketFactory).build();
	
			// connection manager
			PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(
					socketFactoryRegistry);
	
			httpClient = HttpClientBuilder.create() //
					.setDefaultRequestConfig(config) //
					.setRetryHandler(retryHandler) //
					.setSSLContext(sslContext) //
					.setConnectionManager(connMgr) //
					.build();
		} else {
			httpClient = HttpClientBuilder.create() //
					.setDefaultRequestConfig(config) //
					.build();
		}

		return httpClient;
	}


	
	/**
	 * Returns true only for status 200 with a body of exactly "OK". Any exception, such as a bad
	 * URL, a missing file or an I/O error, is logged and falls through to false.
	 */
	public boolean sender( String filePath ) {
		
		try{
			
			String url = COLLECT_SERVER_DOMAIN + "/collect/";
			
			HttpClient httpClient = getHttpsClient(new URL(url).getProtocol()); 
			
            HttpPost httppost = new HttpPost(url);
            // A request-level config replaces the client default as a whole, giving 300000 ms (5
            // minutes) for connect and socket timeouts. The pool-lease timeout is left unset in
            // it.
            RequestConfig config = RequestConfig.custom() //
            	.setConnectTimeout(300000) //
            	.setSocketTimeout(300000) //
            	.build();
            
            httppost.setConfig(config);
            
            FileBody fileBody = new FileBody(new File(filePath));
			// Builds five parts: the file, the fixed channel value, the key, "true" or "false" for
			// test mode, and the version. Text parts are UTF-8 plain text, and lax mode writes
			// browser-compatible part headers.
			HttpEntity reqEntity = MultipartEntityBuilder.create() //
					.setCharset(Charset.forName("UTF-8")) //
					.addPart(FILE_PARAM_NAME , fileBody) //
					.addPart(CHANNEL_PARAM_NAME , new StringBody(CHANNEL_MEMBER, ContentType.create(HTTP.PLAIN_TEXT_TYPE, "UTF-8")))//
					.addPart(APIKEY_PARAM_NAME , new StringBody(COL_KEY, ContentType.create(HTTP.PLAIN_TEXT_TYPE, "UTF-8")))//
					.addPart(TEST_COLLECT_PARAM_NAME , new StringBody(Boolean.toString(TEST_MODE), ContentType.create(HTTP.PLAIN_TEXT_TYPE, "UTF-8")))//
					.addPart(VERSION_PARAM_NAME , new StringBody(CURR_VERSION, ContentType.create(HTTP.PLAIN_TEXT_TYPE, "UTF-8")))//
					.setLaxMode() //
					.setContentType(ContentType.parse("multipart/form-data; charset=UTF-8")) //
					.build();

            httppost.setEntity(reqEntity);
            

            log("INFO", "send file : "+ filePath);
            HttpResponse response = httpClient.execute(httppost);
            
            StatusLine sl = response.getStatusLine();
            // Only 200 reaches the OK/FAIL check. The body is compared exactly, case-sensitive and
            // untrimmed.
            if(sl.getStatusCode() == 200) {
                HttpEntity resEntity = response.getEntity();
                String res_str = EntityUtils.toString(resEntity);
                EntityUtils.consume(resEntity);
    			String err_msg = "";
                if("OK".equals(res_str)) {
                	log("INFO", " file send success : "+ filePath);
                	return true;
                } else if("FAIL".equals(res_str)) {
                	err_msg = "설정 파일을 확인하세요.";
                	log("ERROR", err_msg);
        			System.out.println(err_msg);
                	return false;
                } else {
                	// Any other 200 body is taken as the latest version string. For example, a
                	// body of "2.1" yields a message with latest 2.1 and current 2.0.
                	err_msg = String.format(ERR_MSG_FORMAT, res_str, CURR_VERSION);
                	log("ERROR", err_msg);
        			System.out.println(err_msg);
                	return false;
                }
            }else{
                // For non-200 statuses the body is printed and logged if it is non-blank, and
                // control falls through to the failure log and false.
                HttpEntity h_entity = response.getEntity();
                String res_data = EntityUtils.toString(h_entity);
               
                if(res_data!=null && !"".equals(res_data.trim())) {
                	System.out.println(res_data);
                	log("INFO", res_data);
                }	
            }
            
		} catch (Exception e) {
			log("ERROR", e.getLocalizedMessage());
		}
    
		
		log("INFO", " file send failure : "+ filePath);

        return false;
	}
	
	
    /**
     * Probes each URL in turn, each with its own client that is closed in finally and bounded by
     * 60 s timeouts. It returns the first trimmed URL whose server_status answers 200 with
     * "active" after trimming, or "" if none does.
     */
    private String getActiveServerURL() {
    	
    	String[] tempUrls = API_URLS.split(",");
    	String[] urls = new String[tempUrls.length];
    	for(int i=0; i<tempUrls.length; i++) {
    		// split never yields null elements. An empty entry makes new URL("") throw, and that
    		// is logged per URL.
    		if(tempUrls[i] != null) {
    			urls[i] = tempUrls[i].trim(); 
    		}
    	}
        String result = "";
        try{
        	HttpGet httpGet= null;
            for(String url : urls) {
            	httpGet = new HttpGet(url + "/collect/server_status/");
            	
            	HttpClient client = null;
            	try {
                	// Lower-casing is harmless because getHttpsClient compares the protocol
                	// ignoring case.
                	client = getHttpsClient(new URL(url).getProtocol().toLowerCase()); 
                    HttpResponse response = client.execute(httpGet);
                    
                    if(response.getStatusLine().getStatusCode() == 200) {
                    	String responseBody = EntityUtils.toString(response.getEntity());
                    		if("active".equals(responseBody.trim())) {
                    			result = url;
                    			break;
                    		}
                    	}
            	}catch(Exception e) {
            		log("ERROR","url : " + url + " connect error. " + e.getMessage());
            	}finally{
            		// Closing the client releases its connection, also when the body was not read.
            		if (client instanceof CloseableHttpClient) try {((CloseableHttpClient) client).close();} catch(IOException e) { }
            	}
            }
        }catch(NullPointerException e) {
        }catch(Exception e) {
        	log("ERROR", e.getMessage());
        }
        return result;
    }
	
    /**
     * Appends "[yyyy-MM-dd HH:mm:ss] <line> <level> <message>" to CollectAPI_yyyyMMdd.log in the
     * working directory, starting a new file each day. Write failures are silently ignored.
     */
    public static void log(String info, String log) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = sdf.format(new Date());
        // Index 0 is getStackTrace and index 1 is log itself, so index 2 is the caller, whose
        // source line is recorded.
        int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
        
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(currentDate);
        sb.append("]");
        sb.append(" ");
        sb.append(lineNumber);
        sb.append(" ");
        sb.append(info);
        sb.append(" ");
        sb.append(log);
        
        SimpleDateFormat sdfLog = new SimpleDateFormat("yyyyMMdd");
        String logDate = sdfLog.format(new Date());
        String logFile = String.format("CollectAPI_%s.log", logDate);
        
        try {
            // The second argument true opens the file in append mode. The file is opened and
            // closed on every call.
            BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true));
            fw.write(sb.toString());
            fw.newLine();  //줄바꿈
            fw.flush();
            fw.close();

        } catch (Exception e) {
        }
    }
    
	/**
	 * With no argument it exits with status 1 and prints nothing. Otherwise the constructor does
	 * all the work and exits itself.
	 */
	public static void main(String[] args) {

        if(args.length>=1) {

            new FileSender(args[0]);

        } else {
        	System.exit(1);
        }

	}




}
