/*
 * Client stub for the remote "soa.api.user.list" GET operation. NewInstance builds a Service
 * through a factory, and Service.execute wraps each call in a ConnectionRunnable. That runnable
 * runs on a one-thread executor when the listener is an AsyncCallbackListener, and inline
 * otherwise. ConnectionRunnable builds the URL from the auth object and turns the set request
 * fields into name-value pairs. It fetches and parses the JSON reply into a SimplifiedMessage,
 * then reports through the listener's onError, onWarning or onSuccess, re-logging in and retrying
 * once on code 1006. ParametersIn carries the request values and call options, and ParametersOut
 * holds the parsed reply.
 */
package soa.api.user;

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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

/**
 * The interface declares no methods of its own and only groups the nested static classes that make
 * up the call.
 */
public interface User_ListService {
	
    /**
     * <b>User List</b>
     * <br><i>Path = soa.api.user.list</i>
     * <br>REST Method = GET
     * <br>
     */
	 public static class NewInstance {

		 /**
		  * The cast assumes the factory builds the class whose name getParemetersInInstance sets,
		  * which is ParametersIn.
		  */
		 public static ParametersIn getInputData()
		 {
			return (ParametersIn) getInstance().getParemetersInInstance();
		 }
	 
		 public static IService getInstance()
		 {
		   // The implementation class name is state on the factory instance, so it is set right
		   // before create on each call.
		   IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
		   srvFact.setImplementationClassName(Service.class.getName());
		   return srvFact.create();	 
		 }
		
		 public static class Service implements IService {
			
		 public void execute(GeoQAuthenticate auth,IServiceParametersIn p_mapIn, ICallbackListener listener)
		 {
			 try{
				 ConnectionRunnable c = new ConnectionRunnable(auth,p_mapIn, listener);
				 
				 // Async calls get a fresh single-thread pool per call; shutdown after submit
				 // still lets the queued task run to completion before the thread ends.
				 if (listener instanceof AsyncCallbackListener){
					 ExecutorService executor = Executors.newFixedThreadPool(1);
					 executor.submit(c);
					 executor.shutdown();
				 }
				 else{
					 // The synchronous path runs on the caller's thread, and anything execute
					 // throws is reported below as code "-1", "Connection error".
					 c.execute();
				 }
			 }catch (Exception e) {
				 com.pelmerex.Error err = new com.pelmerex.Error("-1","Connection error");
				 listener.onError(err);
		     }	
		 }
	 	 
		public class ConnectionRunnable implements Runnable {
			private GeoQAuthenticate auth = null;
			private IServiceParametersIn p_mapIn = null;
			private ICallbackListener listener = null;
		 
			public ConnectionRunnable(GeoQAuthenticate p_auth, IServiceParametersIn p_mapIn, ICallbackListener listener)  {
				this.auth = p_auth;
			    this.p_mapIn = p_mapIn;
			    this.listener = listener;
			}
			
			@Override
			public void run() {
				// In async mode an exception escaping execute is dropped here with no listener
				// callback, so execute's own catches are the only reporting path.
				try {
					execute();
				}catch (Exception e) {
				}
			}
			
			public void execute() throws Exception {
		      	IServiceParametersOutFactory.ServiceParametersOutFactory factOut=IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
		      	factOut.setImplementationClassName(ParametersOut.class.getName());
		      	// One result object serves both the first attempt and the retry; each parse
		      	// overwrites its message.
		      	IServiceParametersOut res=factOut.create();
				InputStream source = null;
 		      	try{ 
					// The parts are joined with no separator between the base URL and
					// "json/exec/", so the base URL has to end with a slash.
					String url = auth.getURL() + "json/exec/" + auth.getApi() +  "/soa.api.user.list";
						
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			  	  	String[] aParameterNames=p_mapIn.getParametersNames();
			  	  	
					// ParametersIn always returns a non-null name array, so this guard passes for
					// it. Each field is sent only when non-null, so unset values are omitted
					// rather than sent empty.
					if (aParameterNames != null){ 
					  	// The fields are Strings, so the class-name check holds whenever the value
					  	// is non-null.
					  	if (((ParametersIn)p_mapIn).getItems() != null && ((ParametersIn)p_mapIn).getItems().getClass().getName().equals("java.lang.String")){
						  	params.add(new BasicNameValuePair("items", ((ParametersIn)p_mapIn).getItems().toString()));
					  	} 
					  	if (((ParametersIn)p_mapIn).getOffset() != null && ((ParametersIn)p_mapIn).getOffset().getClass().getName().equals("java.lang.String")){
						  	params.add(new BasicNameValuePair("offset", ((ParametersIn)p_mapIn).getOffset().toString()));
					  	} 
					  	if (((ParametersIn)p_mapIn).getAccounts() != null && ((ParametersIn)p_mapIn).getAccounts().getClass().getName().equals("java.lang.String")){
						  	params.add(new BasicNameValuePair("accounts", ((ParametersIn)p_mapIn).getAccounts().toString()));
					  	} 
					}

		 	    	Gson gson = new Gson();
				    // The token, async flag, cron pattern and time zone from the parameters travel
				    // with every request, including the retry.
				    source =  Utility.getInstance().retrieveGetStream(url,auth.getToken(),p_mapIn.isAsync(),p_mapIn.getScheduled(),p_mapIn.getTimeZone(),params);
						
					// No stream means no reply to parse, so a message marked "ERROR" is built
					// locally and the listener gets its code and text.
					if (source == null){
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
				      	((ParametersOut)res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
						return;
					}
					
					ParametersOut.SimplifiedMessage response = null;
					
					try{
						// Gson returns null for empty input, so an empty body makes response null;
						// the next line then throws, and the catch below reports "ERROR".
						response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
						((ParametersOut)res).setMessage(response);
					
						// Replies are checked as ERROR, WARNING, then OK; any other response value
						// returns without calling the listener.
						if ("ERROR".equals(response.getResponse())){
							// The retry happens only when a token was sent. An unknown user type
							// skips the login call but still retries.
							if ("1006".equals(response.getMessageCode()) && auth.getToken() != null ){	// 1006: log in again and retry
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
									default:
										break;
								}
							
								// The first stream is closed here because the variable is
								// reassigned; the finally block only closes whichever stream is
								// last.
								try {
									source.close();
								} catch (Exception e) {
								}
 								// The token is read again after login, so a token refreshed by the
 								// login call is used for this request.
 								source =  Utility.getInstance().retrieveGetStream(url,auth.getToken(),p_mapIn.isAsync(),p_mapIn.getScheduled(),p_mapIn.getTimeZone(),params);
								if (source == null){
									ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
									sm.setMessage("ERROR");
						      		((ParametersOut)res).setMessage(sm);
									listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
									return;
								}
							
								try{
									response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
									((ParametersOut)res).setMessage(response);
							
									// The retry is dispatched like the first reply, but a second
									// 1006 is reported as an error with no further retry.
									if ("ERROR".equals(response.getResponse())){
										listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
										return;
									}
					
									if ("WARNING".equals(response.getResponse())){
										listener.onWarning(res);
										return;
									}
							
									if ("OK".equals(response.getResponse())){
										listener.onSuccess(res);
										return;
									}
								}catch (Exception e) {			
									e.printStackTrace();
									ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
									sm.setMessage("ERROR");
						      		((ParametersOut)res).setMessage(sm);
									listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
									return;
							    }
								// Reached when the retried reply is neither ERROR, WARNING nor OK,
								// so no callback fires.
								return;
							}
							// Covers ERROR with any code other than 1006, and 1006 when no token
							// was present.
							listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
							return;
						}
	
						if ("WARNING".equals(response.getResponse())){
							listener.onWarning(res);
							return;
						}
					
						if ("OK".equals(response.getResponse())){
							listener.onSuccess(res);
							return;
						}
					}catch (Exception e) {			
						e.printStackTrace();
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
				      	((ParametersOut)res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
						return;
				    }
						
				} catch (Exception e) {
					// Failures outside parsing, such as a non-ParametersIn input, stream retrieval
					// or login calls, are all reported as "-1", "Connection error".
					com.pelmerex.Error err = new com.pelmerex.Error("-1","Connection error");
					listener.onError(err);
				} finally {
					// This runs on every path, including the early returns above, so the last
					// opened stream is always closed.
					if(source != null) {
						try {
							source.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
			
		 /**
		  * Each call sets ParametersOut as the implementation on the shared factory, then creates
		  * a fresh instance.
		  */
		 public IServiceParametersOut getParemetersOutInstance()
		 {
			IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
			srvFact.setImplementationClassName(ParametersOut.class.getName());
			return srvFact.create();	 
		 }
		
		 public IServiceParametersIn getParemetersInInstance()
		 {
			IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
			srvFact.setImplementationClassName(ParametersIn.class.getName());
			return srvFact.create();	 
		 }
	}
	}
	
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each field name to its type, filled once in the static block; getParameterType
		 * returns null for any name not listed.
		 */
		private static HashMap<String,String> m_hmTypes		=null;
			    
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
	    private String i_items= null;
	    private String i_offset= null;
	    private String i_accounts= null;

		static{
			m_hmTypes = new HashMap<String,String>();
			m_hmTypes.put("i_items","java.lang.String");
			m_hmTypes.put("i_offset","java.lang.String");
			m_hmTypes.put("i_accounts","java.lang.String");
		}

		/**
		 * Builds a new service for each call and passes this object as its input.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			User_ListService.NewInstance.getInstance().execute(auth, this, listener);
		}
			
		public String getParameterType(String parameter)
		{
			String strRes=null;
			if(m_hmTypes != null)
				strRes=m_hmTypes.get(parameter);
			return strRes;
		}
			
		public String[] getParametersNames()
		{
			// The names carry the "i_" prefix of the fields, while the request keys built by the
			// service ("items", "offset", "accounts") do not.
			String[] aStrRes={"i_items","i_offset","i_accounts",};
			return aStrRes;
		}
		
		public String[] getParametersTypes()
		{
			String[] aStrRes={"java.lang.String","java.lang.String","java.lang.String",};
			return aStrRes;
		}
	
		/**
		 * Options return this so calls can be chained, e.g.
		 * setItems("10").setOffset("0").withAsynchronousExecution().execute(auth, listener).
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}

		public ParametersIn withScheduleCron(String cronPattern) {
			scheduled = cronPattern;
			return this;
		}

		public ParametersIn withTimeZone(String p_timeZone) {
			timezone = p_timeZone;
			return this;
		}

		public boolean isAsync() {
			return isAsync;
		}

		public String getScheduled() {
			return scheduled;
		}

		public String getTimeZone() {
			return timezone;
		}
			public String getItems() {
				return i_items;
			}
			
			public ParametersIn setItems(String p_i_items) {
				this.i_items = p_i_items;
				return this;
			}
			public String getOffset() {
				return i_offset;
			}
			
			public ParametersIn setOffset(String p_i_offset) {
				this.i_offset = p_i_offset;
				return this;
			}
			public String getAccounts() {
				return i_accounts;
			}
			
			public ParametersIn setAccounts(String p_i_accounts) {
				this.i_accounts = p_i_accounts;
				return this;
			}
	}

	/**
	 * <b>User List</b>
	 * <br><i>Path = soa.api.user.list</i>
	 * <br>REST Method = GET
	 * <br>
	 */
	public static class ParametersOut implements IServiceParametersOut {
		/**
		 * Stays null until the service parses a reply or builds a local error message.
		 */
		private SimplifiedMessage message = null;
		public SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
		/**
		 * This is the Gson target, where JSON keys map onto fields of the same name. The
		 * getResponse, getMessageCode and getMessage accessors used by the service come from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			  private String type = null;
			  private Authenticate authenticate = null;
			  private List<Account> data = null;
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
			  public List<Account> getData() {
				return data;
			  }
			  public void setData(List<Account> data) {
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

}
