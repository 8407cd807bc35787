/*
 * Calls a remote group-listing operation over HTTP GET and reports the parsed JSON reply to a
 * callback listener. A caller fills a ParametersIn with string items and offset values, and
 * optionally an async flag, a cron schedule and a time zone. It then calls execute on the
 * ParametersIn, which gets a Service from the factory and hands itself over. Service wraps the
 * call in a ConnectionRunnable and runs it on a one-thread executor when the listener is an
 * AsyncCallbackListener, otherwise on the caller's thread. The runnable builds the URL and query,
 * parses the reply into ParametersOut.SimplifiedMessage, and on reply code 1006 with a token logs
 * in again by user type and retries once.
 */
package soa.api.group;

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

public interface UserGroup_ListService {
	
	
	public class NewInstance {
		
		/**
		 * Builds a fresh Service through getInstance and asks it for a new input object; the cast
		 * holds because the Service sets the input factory's class name to ParametersIn.
		 */
		public static ParametersIn getInputData(){
			IService service = getInstance();
			
			return (ParametersIn)service.getParemetersInInstance();
		}
		
		/**
		 * The implementation class name is set right before create on each call, so the created
		 * object is this file's Service.
		 */
		public static IService getInstance(){
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
		
		public static class Service implements IService {
	
			/**
			 * Only exceptions thrown while starting the work land in this catch as code "-1";
			 * failures of the request itself are reported inside ConnectionRunnable.
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){

			    try {
			    	
			    	ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

			    	if(listener instanceof AsyncCallbackListener){
			    		
			    		// A new one-thread pool is made per call; shutdown right after submit
			    		// still lets the queued task finish, and execute returns before the
			    		// listener is called.
			    		ExecutorService executor = Executors.newFixedThreadPool(1);
			    		executor.submit(runnable);
				    	executor.shutdown();
			    	}
			    	else{
			    		// On this path the listener callbacks run on the caller's thread before
			    		// execute returns.
			    		runnable.execute();
			    	}
			    	
		        }
		        catch (Exception e1)
		        {
		        	listener.onError(new com.pelmerex.Error("-1", "Connection error"));
		        }
			}
	       
			/**
			 * Holds the three arguments so the same request logic can run either through run on an
			 * executor thread or through execute directly.
			 */
			public class ConnectionRunnable implements Runnable{
				private GeoQAuthenticate auth = null;
				
				private IServiceParametersIn p_mapIn = null;
				
				private ICallbackListener listener = null;
				
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				

				/**
				 * Exceptions are discarded because Runnable.run cannot throw checked ones; execute
				 * reports its own failures to the listener.
				 */
				public void run() {
					try{
						execute();
					}catch(Exception ex){}
				}
				
				public void execute() throws Exception {
					InputStream source = null;
					
					// res is created before the request so every branch, failures included, can
					// store a message in it before notifying the listener.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
		    	    factOut.setImplementationClassName(ParametersOut.class.getName());
		    	    IServiceParametersOut res =  (IServiceParametersOut)factOut.create();
		    	    
					try{
				    	//Calculates the request url
				    	String url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.group.list"; 
				    	
				    	//Converts the input parameters to the request parameters
				    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			    	    
			    	    // The names array is only checked for null; items and offset are read
			    	    // through ParametersIn getters, so a p_mapIn of another type makes the
			    	    // cast throw, which the outer catch reports as a connection error.
			    	    String[] aParameterNames = p_mapIn.getParametersNames();
			    	    if(aParameterNames != null){
			    	    	
			    	    	    // The class-name check always holds for a non-null String, so a
			    	    	    // parameter is sent whenever it is set and a null value leaves it
			    	    	    // out of the query.
			    	    	    if (((ParametersIn) p_mapIn).getItems() != null && ((ParametersIn) p_mapIn).getItems().getClass().getName().equals("java.lang.String")){
				    	    	   params.add(new BasicNameValuePair("items", ((ParametersIn) p_mapIn).getItems().toString()));
		    	    	    }
	    	    	
			    	    	    if (((ParametersIn) p_mapIn).getOffset() != null && ((ParametersIn) p_mapIn).getOffset().getClass().getName().equals("java.lang.String")){
				    	    	   params.add(new BasicNameValuePair("offset", ((ParametersIn) p_mapIn).getOffset().toString()));
		    	    	    }
	    	    	
			    	    	
			    	    }
			    	    
			    	    // One Gson instance serves both the first parse and the retry parse.
			    	    Gson gson = new Gson();
				    	//Executes the request
				    	source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
				    	if (source != null){
					    	try{
						    	// The whole body is read into a string before parsing; malformed
						    	// JSON throws into the catch below, and an empty body makes Gson
						    	// return null, so the getResponse call then throws into the same
						    	// catch.
						    	ParametersOut.SimplifiedMessage simplifiedmessage = gson.fromJson(Utility.getInstance().convertStreamToString(source) , ParametersOut.SimplifiedMessage.class);
		
						    	//Stores the response
						    	((ParametersOut)res).setMessage(simplifiedmessage);
						    	
						    	// ERROR goes to onError, with a login-and-retry path for code
						    	// 1006, WARNING goes to onWarning and OK goes to onSuccess; any
						    	// other response value notifies no listener.
						    	if ("ERROR".equals(simplifiedmessage.getResponse())){
						    		
						    		// The retry needs a token, so without one code 1006 goes
						    		// straight to onError; the second attempt has no retry of its
						    		// own, so a repeated 1006 is reported as an ordinary error.
						    		if ("1006".equals(simplifiedmessage.getMessageCode()) && auth.getToken() != null){
						    			//On error code 1006 logs in again and retries the request
											switch (auth.getUserType()){		
												case GeoQAuthenticate.ANONYMOUS_AUTH:
													auth.getLogin().loginAsAnonymous();
													break;
												case GeoQAuthenticate.REGISTERED_USER_AUTH:
													auth.getLogin().loginAsUser();
													break;
												case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
													auth.getLogin().loginAsDevice();
													break;
												case GeoQAuthenticate.APPLICATION_USER_AUTH:
													auth.getLogin().loginAsApplication();
													break;
											}
		
											// The first stream is closed here because source is
											// overwritten by the retry, and the finally blocks
											// only close whatever source holds at the end.
											try{
												source.close();
											}
											catch(Exception e){}
											// The token is read again from auth after the login
											// step rather than reusing the earlier value.
											source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
											if (source != null){
												try{
							    					simplifiedmessage = gson.fromJson(Utility.getInstance().convertStreamToString(source) , ParametersOut.SimplifiedMessage.class);
								    				//Stores the response
											    	((ParametersOut)res).setMessage(simplifiedmessage);
								    				
											    	if ("ERROR".equals(simplifiedmessage.getResponse())){
										    			//Returns an error
										    			listener.onError(new com.pelmerex.Error(simplifiedmessage.getMessageCode(), simplifiedmessage.getMessage()));
										    			
											    	}
										    		else if ("WARNING".equals(simplifiedmessage.getResponse())){
										    			
										    			listener.onWarning(res);
										    		}
										    		else if ("OK".equals(simplifiedmessage.getResponse())){
										 		    	//Returns the data results
										    			listener.onSuccess(res);
										    		}
										    		
								    	
								    			
								    		}
								    		catch(Exception e){
									    		e.printStackTrace();
								    			//Sends an error
												ParametersOut.SimplifiedMessage aux = new ParametersOut.SimplifiedMessage();
												// Only the message text of the synthesized reply is
												// set, so the code passed to onError is whatever a
												// fresh SimplifiedMessage returns from
												// getMessageCode.
												aux.setMessage("ERROR");
												((ParametersOut)res).setMessage(aux);
												listener.onError(new com.pelmerex.Error(aux.getMessageCode(), aux.getMessage()));
								    		}
								    		finally{
								    			// The same stream can be closed here and again by
								    			// the enclosing finally blocks; each close is
								    			// wrapped so an error from a repeated close is
								    			// ignored.
								    			if (source != null){
								    				try{
								    					source.close();
								    				}
								    				catch(Exception e2){}
								    			}
								    		}
											}else{
												//Sends an error
												ParametersOut.SimplifiedMessage aux = new ParametersOut.SimplifiedMessage();
												aux.setMessage("ERROR");
												((ParametersOut)res).setMessage(aux);
												listener.onError(new com.pelmerex.Error(aux.getMessageCode(), aux.getMessage()));
											}
						    			}
						    			else{
						    				listener.onError(new com.pelmerex.Error(simplifiedmessage.getMessageCode(), simplifiedmessage.getMessage()));
						    			}
						    		}
						    		else if ("WARNING".equals(simplifiedmessage.getResponse())){
						    			listener.onWarning(res);
						    		}
						    		else if ("OK".equals(simplifiedmessage.getResponse())){
						    			listener.onSuccess(res);
						    		}
					    		}
					    		catch(Exception e){
						    		e.printStackTrace();
					    			//Sends an error
									ParametersOut.SimplifiedMessage aux = new ParametersOut.SimplifiedMessage();
									aux.setMessage("ERROR");
									((ParametersOut)res).setMessage(aux);
									listener.onError(new com.pelmerex.Error(aux.getMessageCode(), aux.getMessage()));
					    		}
					    		finally{
					    			if (source != null){
					    				try{
					    					source.close();
					    				}
					    				catch(Exception e){}
					    			}
					    		}
				    		}else{
			    				//Sends an error
								ParametersOut.SimplifiedMessage aux = new ParametersOut.SimplifiedMessage();
								aux.setMessage("ERROR");
								((ParametersOut)res).setMessage(aux);
								listener.onError(new com.pelmerex.Error(aux.getMessageCode(), aux.getMessage()));
				    		}
		    		}catch(Exception ex){
		    			// Any exception not caught by the inner blocks, such as a failure inside
		    			// retrieveGetStream, reaches the listener as code "-1".
		    			listener.onError(new com.pelmerex.Error("-1", "Connection error"));
		    		}finally{
		    			if (source != null){
		    				try{
		    					source.close();
		    				}
		    				catch(Exception e){}
		    			}
		    		}
				}
				
			}

			/**
			 * Used by NewInstance.getInputData; like getInstance, it sets the factory's class name
			 * before create.
			 */
			public IServiceParametersIn getParemetersInInstance(){
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			/**
			 * ConnectionRunnable.execute builds its ParametersOut through the same factory steps
			 * directly instead of calling this method.
			 */
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
			
		}
				
	}
	

	/**
	 * Passed to onSuccess and onWarning; holds the parsed reply, or after a failure a synthesized
	 * one whose message text is "ERROR".
	 */
	public class ParametersOut  implements IServiceParametersOut  {
		private SimplifiedMessage message = null;
		
		public ParametersOut(){
		}

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
		/**
		 * Gson fills these fields by name from the reply JSON; the response, message code and
		 * message text that the runnable reads come from Bean.
		 */
		public static class SimplifiedMessage extends Bean{
			private String type = null;
			private Authenticate authenticate = null;
			private List<Data> data = null;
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
			public List<Data> getData() {
				return data;
			}
			public void setData(List<Data> data) {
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

	 public class ParametersIn implements IServiceParametersIn  {
			/**
			 * Maps each parameter name to its Java type name; filled once in the static block and
			 * read by getParameterType.
			 */
			private static HashMap<String, String> m_hmTypes = null;
			
			static {
				m_hmTypes = new HashMap<>();
				
				m_hmTypes.put("i_items","java.lang.String");
				m_hmTypes.put("i_offset","java.lang.String");
			}
		    private boolean isAsync = false;
		    
		    private String scheduled = null;
		    
		    private String timezone = null;
		 
			private String i_items =  null;
			
			private String i_offset =  null;
			
			public void execute(GeoQAuthenticate auth, com.pelmerex.ICallbackListener listener){
				UserGroup_ListService.NewInstance.getInstance().execute(auth, this, listener);
			}
			/**
			 * Returns null for any name other than i_items and i_offset.
			 */
			public String getParameterType(String parameter){
							
				String strRes = null;
				if (m_hmTypes != null) strRes = m_hmTypes.get(parameter);
				
				return strRes;
				
			}

			/**
			 * This array lines up by index with getParametersTypes and with the m_hmTypes keys, so
			 * adding a parameter means changing all three, and the request-building code as well.
			 */
			public String[] getParametersNames() {
				String[] aStrRes = {"i_items" ,"i_offset" };
				return aStrRes;
			}
		
			public String[] getParametersTypes() {
				String[] aStrRes = {"java.lang.String" ,"java.lang.String" };
				return aStrRes;
			}
			
			/**
			 * The value is sent as the raw string "items"; the runnable only adds it when
			 * non-null.
			 */
			public String getItems() {
				return i_items ;
			}
			
			/**
			 * Setters return this for chaining, e.g.
			 * getInputData().setItems("20").setOffset("40").execute(auth, listener).
			 */
			public ParametersIn setItems(String p_i_items) {
				i_items  = p_i_items;
				
				return this;
			}

			/**
			 * Sent unchanged as the "offset" query value when non-null.
			 */
			public String getOffset() {
				return i_offset ;
			}
			
			public ParametersIn setOffset(String p_i_offset) {
				i_offset  = p_i_offset;
				
				return this;
			}
		     
		    /**
		     * Marks this service to be executed asynchronously.
		     * @return The same ParametersIn.
		     */
		    public ParametersIn withAsynchronousExecution(){
		    	// Only passed on to retrieveGetStream; whether the call runs on another thread is
		    	// decided by the listener type in Service.execute.
		    	this.isAsync = true;
		    	return this;
		    }
		    
		    /**
		     * Sets a cron pattern to schedule the execution of this service.
		     * @param cronPattern
		     * @return The same ParametersIn with the cron pattern.
		     */
		    public ParametersIn withScheduleCron(String cronPattern){
		    	// Passed unchanged as the scheduled argument of each request, the retry included.
		    	this.scheduled = cronPattern;
		    	return this;
		    }
		    
		    /**
		     * Sets the time zone sent with the request.
		     * @param timezone
		     * @return The same ParametersIn with the timezone.
		     */
		    public ParametersIn withTimeZone(String timezone){
		    	this.timezone = timezone;
		    	return this;
		    }
		    

		    /**
		     * Read by ConnectionRunnable for every attempt, including the retry after a login.
		     */
		    public boolean isAsync(){
		    	return this.isAsync;
		    }
		    
		    public String getScheduled(){
		    	return this.scheduled;
		    }
		    
		    public String getTimeZone(){
		    	return this.timezone;
		    }
		}
}
