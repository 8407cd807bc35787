/*
 * Runs the storage create-folder call. NewInstance hands out a Service through the service
 * factory, and ParametersIn gathers four string inputs plus execution options. The Service's
 * ConnectionRunnable posts these inputs to the server and parses the JSON reply into a
 * ParametersOut. The work runs on a one-thread executor when the listener is an
 * AsyncCallbackListener, and on the caller's thread otherwise. Results reach the listener through
 * onSuccess, onWarning or onError, and a reply with code 1006 while a token is held leads to one
 * re-login and retry.
 */
package soa.api.storage;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.ICallbackListener;
import com.pelmerex.services.IService;
import com.pelmerex.services.IServiceFactory;
import com.pelmerex.services.IServiceParametersIn;
import com.pelmerex.services.IServiceParametersInFactory;
import com.pelmerex.services.IServiceParametersOut;
import com.pelmerex.services.IServiceParametersOutFactory;
import com.pelmerex.util.Utility;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**
 * create-folder
 *
 */
public interface Storage_CreateFolderService {

/*  Nested Classes */

public class NewInstance{
  
  /**
   * The cast holds because getParemetersInInstance tells the factory to build ParametersIn before
   * calling create().
   */
  public static ParametersIn getInputData() {
		return (ParametersIn) getInstance().getParemetersInInstance(); 
	}
	 /** 
     * Get a new instance of service
     * @return service
     */
	public static IService getInstance() {
		// The factory comes from getInstance and is given this Service's class name just before
		// create(), so create() builds a Service of this class.
		IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
		srvFact.setImplementationClassName(Service.class.getName());
		return srvFact.create();
	}

	
	public static class Service implements IService {

		@Override
		public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
				ICallbackListener listener) {
			try {
				ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
				if (listener instanceof AsyncCallbackListener){
					// A new one-thread pool is made for each call. Calling shutdown() right after
					// submit lets the queued task finish, then lets the thread end, so execute
					// returns at once.
					ExecutorService executor = Executors.newFixedThreadPool(1);
					executor.submit(runnable);
							
					executor.shutdown();
				}
				else runnable.execute();
			}
			catch(Exception e){
				// Only failures thrown on the caller's thread reach this handler, and they are
				// reported with code -1.
				listener.onError(new com.pelmerex.Error("-1", "Connection error"));
			}
		}
	
		@Override
		public IServiceParametersIn getParemetersInInstance(){
			IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
			srvFact.setImplementationClassName(ParametersIn.class.getName());
			return srvFact.create();
		}
		
		@Override
		public IServiceParametersOut getParemetersOutInstance(){
			IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
			srvFact.setImplementationClassName(ParametersOut.class.getName());
			return srvFact.create();
		}
	
		/**
		 * Holds the authentication, inputs and listener for one request, so the same work can run
		 * on the caller's thread via execute() or on a pool thread via run().
		 */
		public class ConnectionRunnable implements Runnable {
			
			private GeoQAuthenticate auth	= null;
			private IServiceParametersIn p_mapIn	= null;
			private ICallbackListener listener	= null;
			
			public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
					ICallbackListener listener) {
				this.auth	= auth;
				this.p_mapIn	= p_mapIn;
				this.listener= listener;
			}
			@Override
			public void run() {
				try {
					// Runnable.run cannot throw checked exceptions, so anything escaping execute
					// stops here without a callback.
					execute();
				}
				catch(Exception e){
				}
			}
			
			public void execute() throws Exception{
				// The output object is built first so the branches below can attach a
				// SimplifiedMessage to it before calling the listener.
				IServiceParametersOutFactory.ServiceParametersOutFactory factOut 	= IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				factOut.setImplementationClassName(Storage_CreateFolderService.ParametersOut.class.getName());
				IServiceParametersOut res = factOut.create();
				InputStream source = null;
				try{
					// For a base URL B and api A, the endpoint is B + "json/exec/" + A +
					// "/soa.api.storage.create-folder".
					String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.storage.create-folder";
					
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					
					
					// A field is sent only when it is non-null and a String. The posted names drop
					// the i_ prefix used by getParametersNames, so setPath("docs") posts
					// path=docs.
					if (p_mapIn != null) {
						String [] aParameterNames = p_mapIn.getParametersNames();
						
						if (aParameterNames != null ){
						  	// The cast assumes the inputs were built as this service's
						  	// ParametersIn.
						  	if (((ParametersIn)p_mapIn).getExtra()   != null && ((ParametersIn)p_mapIn).getExtra().getClass().getName().equals("java.lang.String")){
						  		params.add(new BasicNameValuePair("extra", ((ParametersIn)p_mapIn).getExtra().toString()));
							}
							if (((ParametersIn)p_mapIn).getFileFolderType()   != null && ((ParametersIn)p_mapIn).getFileFolderType().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("fileFolderType", ((ParametersIn)p_mapIn).getFileFolderType().toString()));
							}
							if (((ParametersIn)p_mapIn).getPath()   != null && ((ParametersIn)p_mapIn).getPath().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("path", ((ParametersIn)p_mapIn).getPath().toString()));
							}
							if (((ParametersIn)p_mapIn).getAppname()   != null && ((ParametersIn)p_mapIn).getAppname().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("appname", ((ParametersIn)p_mapIn).getAppname().toString()));
							}
						}
							
					}
					
					Gson gson = new Gson();
	
					// The first attempt is a POST that carries the token, the async flag, the cron
					// schedule, the time zone and the form parameters. A null result means no
					// stream was obtained.
					source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
					if (source != null) {
					
						try {
							ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source),
									ParametersOut.SimplifiedMessage.class);
							((Storage_CreateFolderService.ParametersOut)res).setMessage(response);
							
							// The reply's response value selects the callback: ERROR, WARNING or
							// OK. A value other than these three triggers no callback.
							if ("ERROR".equals(response.getResponse())) {
								// If code 1006 comes back while a token is held, the call logs in
								// again once and retries. With no token, or with any other code,
								// the error goes straight to the listener.
								if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
									
									// Token expired: log in again with the same user type and retry
									switch (auth.getUserType()) {
									case GeoQAuthenticate.APPLICATION_USER_AUTH:
										auth.getLogin().loginAsApplication();
										break;
									case GeoQAuthenticate.REGISTERED_USER_AUTH:
										auth.getLogin().loginAsUser();
										break;
									case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
										auth.getLogin().loginAsDevice();
										break;
									case GeoQAuthenticate.ANONYMOUS_AUTH:
										auth.getLogin().loginAsAnonymous();
										break;
									default: break;
									}
									
									try{
										// The first stream is closed here because the variable is
										// about to be reassigned, and the finally blocks only see
										// the latest stream.
										source.close();
									}
									catch(Exception e){}
									// The retry uses retrieveGetStream with the same URL and
									// parameters. It reads auth.getToken() again so that it picks
									// up the token from the fresh login.
									source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
									if (source != null) {
										try {
											response = gson.fromJson(Utility.getInstance().convertStreamToString(source),
													ParametersOut.SimplifiedMessage.class);
											((Storage_CreateFolderService.ParametersOut)res).setMessage(response);
											// The retried reply is reported the same way as the
											// first one. A second 1006 goes to onError with no
											// further retry.
											if ("ERROR".equals(response.getResponse())) {
												listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
											}
											else if ("WARNING".equals(response.getResponse())) {
												listener.onWarning(res);
											}
											else if ("OK".equals(response.getResponse())) {
												listener.onSuccess(res);
											}
										}
										catch(Exception e) {
											e.printStackTrace();
											// A parse or listener failure is reported with a bare
											// SimplifiedMessage whose message text is set to
											// ERROR. Its message code is whatever the new object
											// holds.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((Storage_CreateFolderService.ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
										finally {
											if (source != null)
												try{
													source.close();
												}
												catch(Exception e){}
										}
									}
									else {
										// When the retry yields no stream, the same bare ERROR
										// message is reported.
										ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
										sm.setMessage("ERROR");
										((Storage_CreateFolderService.ParametersOut)res).setMessage(sm);
										listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
									}
								}
								else {
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}
							}
							else if ("WARNING".equals(response.getResponse())) {
								listener.onWarning(res);
							}
							else if ("OK".equals(response.getResponse())) {
								listener.onSuccess(res);
							}
						}
						catch(Exception e) {
							e.printStackTrace();
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((Storage_CreateFolderService.ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
						finally{
							// Close failures are swallowed, so the outer finally closing the same
							// stream again raises nothing.
							if (source != null)
								try{
									source.close();
								}
								catch(Exception e){}
						}
					}
					else {
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
						((Storage_CreateFolderService.ParametersOut)res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
					}
				}catch(Exception e){
					// Any exception not handled deeper, for example from reading the auth object,
					// becomes code -1 "Connection error".
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
				finally{
					if (source != null)
						try{
							source.close();
						}
						catch(Exception e){}
				}
			}
		}
	}
	 
}
 /**
  * Setters and the with... options return this, so a call can be chained:
  * setPath(p).setAppname(a).withAsynchronousExecution().execute(auth, listener). That call passes
  * through a new Service.
  */
 public static class ParametersIn  implements IServiceParametersIn 
  {
  
	/* Defaults */
	private boolean isAsync 			= false;
	private String scheduled 	= null;
	private String timezone 	= null;
		
	/* Input parameter Field Names */ 
	  private String i_extra = null;
	  private String i_fileFolderType = null;
	  private String i_path = null;
	  private String i_appname = null;
	/* Types Repository */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			// Keys keep the i_ prefix, so getParameterType("i_path") returns java.lang.String
			// while getParameterType("path") returns null.
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_extra", "java.lang.String");
			m_hmTypes.put("i_fileFolderType", "java.lang.String");
			m_hmTypes.put("i_path", "java.lang.String");
			m_hmTypes.put("i_appname", "java.lang.String");
		}
		

	public void execute(GeoQAuthenticate auth, ICallbackListener listener){
		NewInstance.getInstance().execute(auth, this, listener);
	}

	@Override
	public String getParameterType(String parameter){ 
		String strRes = null;
		if (m_hmTypes != null)
			strRes = m_hmTypes.get(parameter);
		return strRes;
		
	}
	
	@Override
	public String[] getParametersNames(){
		// A new array is returned on each call, in the same order as getParametersTypes.
		String [] aStrRes =  {"i_extra","i_fileFolderType","i_path","i_appname"};
		return aStrRes;
	}
	
	@Override
	public String[] getParametersTypes(){
		String [] aStrRes =  {"java.lang.String","java.lang.String","java.lang.String","java.lang.String"};
		return aStrRes;
	}
	
	/* Execution options */
	

	public ParametersIn withAsynchronousExecution()
	{
		this.isAsync = true;
		return this;
	}
	/**
	 * The cron pattern is stored unchanged and sent as the scheduled value of the request.
	 */
	public ParametersIn withScheduleCron(String cronPattern)
	{
		this.scheduled = cronPattern;
		return this;
	}
	/**
	 * The time zone is stored unchanged and sent beside the schedule.
	 */
	public ParametersIn withTimeZone(String timezone)
	{
		this.timezone = timezone;
		return this;
	}
	@Override
	public boolean isAsync() {
		return this.isAsync;
	}
	@Override
	public String getScheduled() {
		return this.scheduled;
	}
	@Override
	public String getTimeZone() {
		return this.timezone;
	}

	
	/* Getters and Setters */
	  public String getExtra () 
	  {
	    return i_extra;
	  }

	  public ParametersIn setExtra( String  p_i_extra) 
	  {
	    i_extra = p_i_extra; 
	    return this;
	  }
	
	  public String getFileFolderType () 
	  {
	    return i_fileFolderType;
	  }

	  public ParametersIn setFileFolderType( String  p_i_fileFolderType) 
	  {
	    i_fileFolderType = p_i_fileFolderType; 
	    return this;
	  }
	
	  public String getPath () 
	  {
	    return i_path;
	  }

	  public ParametersIn setPath( String  p_i_path) 
	  {
	    i_path = p_i_path; 
	    return this;
	  }
	
	  public String getAppname () 
	  {
	    return i_appname;
	  }

	  public ParametersIn setAppname( String  p_i_appname) 
	  {
	    i_appname = p_i_appname; 
	    return this;
	  }
	
   }


/**
 * Holds the parsed reply. The message stays null until ConnectionRunnable sets it.
 */
public static class ParametersOut implements IServiceParametersOut
{

	/* Output Parameter Field Names */ 
	
	private SimplifiedMessage message = null;
	
	
	public SimplifiedMessage getMessage() {
		return message;
	}


	public void setMessage(SimplifiedMessage message) {
		this.message = message;
	}


	/**
	 * Gson fills these fields by name from the JSON reply. The response, messageCode and message
	 * values checked during execution come from Bean.
	 */
	public static class SimplifiedMessage extends Bean {
	
	  private String type = null;
	  private Authenticate authenticate = null;
	  /**
	   * A JSON data object is mapped onto ResourceId.
	   */
	  private ResourceId data = null;
	  private String ticket = null;
	  private Paging paging = null;
	
	  public String getType() {
	    return type;
	  }
	
	  public void setType(String type) {
	    this.type = type;
	  }
	
	  public Authenticate getAuthenticate() {
	    return authenticate;
	  }
	
	  public void setAuthenticate(Authenticate authenticate) {
	    this.authenticate = authenticate;
	  }
	
	  public ResourceId getData() {
	    return data;
	  }
	
	  public void setData(ResourceId data) {
	    this.data = data;
	  }
	
	  public String getTicket() {
	    return ticket;
	  }
	
	  public void setTicket(String ticket) {
	    this.ticket = ticket;
	  }
	
	  public Paging getPaging() {
	    return paging;
	  }
	
	  public void setPaging(Paging paging) {
	    this.paging = paging;
	  }
	
	}
	
   }
}/* End Class */
