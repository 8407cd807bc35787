/*
 * Client for a remote place-update operation. ParametersIn collects up to ten string fields plus
 * execution options, and its execute method hands itself to a Service built by NewInstance.
 * Service runs a ConnectionRunnable inline, or on a one-thread executor when the listener is an
 * AsyncCallbackListener. The runnable posts the fields as form pairs, parses the JSON reply into
 * ParametersOut.SimplifiedMessage and calls onError, onWarning or onSuccess on the listener. A
 * reply with code 1006 while a token is held triggers one re-login and one retry.
 */
package soa.api.place;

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
import soa.api.common.services.ResourceId;

public interface Place_UpdateService {

	/**
	 * Static helpers that build the operation's service through the IService factory; each call
	 * configures the factory and then creates, so the implementation class name must be set before
	 * create is called.
	 */
	public static class NewInstance{
	    public static IService getInstance(){
	    	IServiceFactory.ServiceFactory oSrvFact = IServiceFactory.ServiceFactory.getInstance();
			oSrvFact.setImplementationClassName(Service.class.getName());
		    IService oService = oSrvFact.create();
	        return oService;
	    }

	    /**
	     * Builds a fresh Service only to obtain its input object; the cast holds because
	     * getParemetersInInstance sets ParametersIn as the class to create.
	     */
	    public static ParametersIn getInputData(){
	    	ParametersIn oRes = (ParametersIn)getInstance().getParemetersInInstance();
	    	return oRes;
	    }
		
		public static class Service implements IService{
		    /**
		     * The listener's type, not ParametersIn.isAsync, decides the thread. An exception
		     * raised while building the runnable, or from the inline run, is reported as error
		     * "-1" with the text "Connection error".
		     */
		    public void execute(GeoQAuthenticate p_auth, IServiceParametersIn p_mapIn, ICallbackListener p_listener) {
		    	try{
			    	ConnectionRunnable connect = new ConnectionRunnable(p_auth, p_mapIn, p_listener);
			    	if( !(p_listener instanceof AsyncCallbackListener )){
			    		connect.execute();
			    	}else{
				    	// A new single-thread pool is made per call; shutdown after submit lets
				    	// the queued task finish but accepts no further tasks, so the pool's
				    	// thread ends once this one request completes.
				    	ExecutorService execute = Executors.newFixedThreadPool(1);
				    	execute.submit(connect);
				    	execute.shutdown();
			    	}
		    	}catch (Exception e) {
					p_listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
		    }

		    /**
		     * Same factory pattern as getInstance, with ParametersIn as the class to create.
		     */
		    public IServiceParametersIn getParemetersInInstance() {
		    	IServiceParametersInFactory.ServiceParametersInFactory oSrvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				oSrvFact.setImplementationClassName(ParametersIn.class.getName());
			    IServiceParametersIn oParamIn = oSrvFact.create();
		        return oParamIn;
		    }

		    /**
		     * Same pattern for the output side; the runnable repeats it to get its own result
		     * object.
		     */
		    public IServiceParametersOut getParemetersOutInstance() {
		    	IServiceParametersOutFactory.ServiceParametersOutFactory oSrvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				oSrvFact.setImplementationClassName(ParametersOut.class.getName());
			    IServiceParametersOut oParamIn = oSrvFact.create();
		        return oParamIn;
		    }
		    
		    /**
		     * Inner (non-static) class, so each instance needs an enclosing Service; it keeps the
		     * authentication, input and listener given at construction and uses them for a single
		     * request.
		     */
		    public class ConnectionRunnable implements Runnable{

		    	private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;;
				
				public ConnectionRunnable(GeoQAuthenticate p_auth, IServiceParametersIn p_mapIn, ICallbackListener p_listener) {
					super();
					this.auth = p_auth;
					this.p_mapIn = p_mapIn;
					this.listener = p_listener;
				}
				
				@Override
				public void run() {
					try{
						execute();
					}catch (Exception e) {
						//Nothing to do everything was handled in the execute statement
					}
					
				}
				
				/**
				 * The result object is created before the try, so every branch below can attach a
				 * message to it before notifying the listener.
				 */
				public void execute() throws Exception {
					InputStream content = null;
					IServiceParametersOutFactory.ServiceParametersOutFactory oSrvFactOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					oSrvFactOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut result = oSrvFactOut.create(); 
				  	try {
						// With auth URL "U" and api "A" this gives
						// "Ujson/exec/A/soa.api.place.update"; the base URL needs its own trailing
						// separator, since none is added here.
						String url = auth.getURL()+"json/exec/"+auth.getApi()+"/soa.api.place.update";
						ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
						
						// A null input skips all pairs, but the call below still reads
						// p_mapIn.isAsync(), and the resulting exception is reported by the outer
						// catch as "-1" Connection error.
						if(p_mapIn!=null){
							String [] aParameterNames = this.p_mapIn.getParametersNames();
							if(aParameterNames!=null){
								// The getters are declared String, so any non-null value passes
								// the class-name check; each set field becomes a form pair keyed
								// by its name without the "i_" prefix, in the order of these
								// blocks.
								if(((ParametersIn)p_mapIn).getExtra()!=null && 
								    ((ParametersIn)p_mapIn).getExtra().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"extra",
												((ParametersIn)p_mapIn).getExtra().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getLongitude()!=null && 
								    ((ParametersIn)p_mapIn).getLongitude().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"longitude",
												((ParametersIn)p_mapIn).getLongitude().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getDescription()!=null && 
								    ((ParametersIn)p_mapIn).getDescription().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"description",
												((ParametersIn)p_mapIn).getDescription().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getLayerId()!=null && 
								    ((ParametersIn)p_mapIn).getLayerId().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"layerId",
												((ParametersIn)p_mapIn).getLayerId().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getUrl()!=null && 
								    ((ParametersIn)p_mapIn).getUrl().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"url",
												((ParametersIn)p_mapIn).getUrl().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getLatitude()!=null && 
								    ((ParametersIn)p_mapIn).getLatitude().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"latitude",
												((ParametersIn)p_mapIn).getLatitude().toString()
										)
									);
								}
								// The resource id goes into the path rather than the form pairs;
								// id "42" turns "…/soa.api.place.update" into
								// "…/soa.api.place.update/42".
								if(((ParametersIn)p_mapIn).getResourceId()!=null){ 
									url = url + "/" + ((ParametersIn)p_mapIn).getResourceId().toString();
								}
								if(((ParametersIn)p_mapIn).getEvents()!=null && 
								    ((ParametersIn)p_mapIn).getEvents().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"events",
												((ParametersIn)p_mapIn).getEvents().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getName()!=null && 
								    ((ParametersIn)p_mapIn).getName().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"name",
												((ParametersIn)p_mapIn).getName().toString()
										)
									);
								}
								if(((ParametersIn)p_mapIn).getRadius()!=null && 
								    ((ParametersIn)p_mapIn).getRadius().getClass().getName().equals("java.lang.String")){
									urlParameters.add(
										new BasicNameValuePair(
												"radius",
												((ParametersIn)p_mapIn).getRadius().toString()
										)
									);
								}
							}
						}
						Gson gson = new Gson();
						// The token and the three execution options go to the POST call with the
						// pairs; a null stream means there is no reply to parse and is handled in
						// the final else.
						content = Utility.getInstance().retrievePostStream(url, this.auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), urlParameters);
						if(content!=null){
							try{
								// The parsed message is stored on the result before any dispatch,
								// so the result passed to onWarning or onSuccess already carries
								// it.
								ParametersOut.SimplifiedMessage message = gson.fromJson(
									Utility.getInstance().convertStreamToString(content), 
									ParametersOut.SimplifiedMessage.class
								);
								((ParametersOut)result).setMessage(message);
								// Only "ERROR", "WARNING" and "OK" are acted on; any other
								// response value, including null, stores the message but calls no
								// listener method.
								if("ERROR".equals(message.getResponse())){
									// Expired session: log in again with the same user type and retry
									if("1006".equals(message.getMessageCode()) && auth.getToken()!=null){
										// A user type matched by no case skips the login step, yet
										// the retry below still runs with the current token.
										switch(auth.getUserType()){
											case GeoQAuthenticate.APPLICATION_USER_AUTH:
												auth.getLogin().loginAsApplication();
												break;
											case GeoQAuthenticate.ANONYMOUS_AUTH:
												auth.getLogin().loginAsAnonymous();
												break;
											case GeoQAuthenticate.REGISTERED_USER_AUTH:
												auth.getLogin().loginAsUser();
												break;
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
												auth.getLogin().loginAsDevice();
												break;
										}
										// The first stream is closed here because content is about
										// to be reassigned and the finally blocks only see the
										// latest stream.
										try {
											content.close();
										} catch (Exception e) {}
										// The retry goes through retrieveGetStream with the same
										// URL and pairs, and happens once: a second 1006 reply is
										// sent straight to onError.
										content = Utility.getInstance().retrieveGetStream(url, this.auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), urlParameters);
										if(content!=null){
											try{
												message = gson.fromJson(
													Utility.getInstance().convertStreamToString(content),
													ParametersOut.SimplifiedMessage.class
					    						);
												((ParametersOut)result).setMessage(message);
												if("ERROR".equals(message.getResponse())){
												    listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
												}else if("WARNING".equals(message.getResponse())){
												    listener.onWarning(result);
												}else if("OK".equals(message.getResponse())){
												    listener.onSuccess(result);
												}
											}catch (Exception e) {
												 // A reply that cannot be read or parsed becomes a
												 // fresh message whose text is "ERROR"; its code is
												 // never set here, so the listener gets whatever code
												 // a new SimplifiedMessage holds.
												 e.printStackTrace();
				    						     ParametersOut.SimplifiedMessage message2 = new ParametersOut.SimplifiedMessage();
				    						     message2.setMessage("ERROR");
				    						     ((ParametersOut)result).setMessage(message2);
				    						     listener.onError(new com.pelmerex.Error(message2.getMessageCode(), message2.getMessage()));
											}finally{
												try {
													// This stream is still referenced by content, so the
													// outer finally closes it a second time; errors from
													// either close are ignored.
													content.close();
												} catch (Exception e) {
													//Nothing to do in this case
												}
											}
										}else{
										    // A null retry stream is reported the same way as an
										    // unparsable reply.
										    ParametersOut.SimplifiedMessage message2 = new ParametersOut.SimplifiedMessage();
										    message2.setMessage("ERROR");
										    ((ParametersOut)result).setMessage(message2);
										    listener.onError(new com.pelmerex.Error(message2.getMessageCode(), message2.getMessage()));
										}
									}else{
										// Reached for any error other than 1006, or for 1006 when
										// no token is held; the server's own code and text are
										// forwarded.
										listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
									}
								}else if("WARNING".equals(message.getResponse())){
									listener.onWarning(result);
								}else if("OK".equals(message.getResponse())){
									listener.onSuccess(result);
								}
							}catch (Exception e) {
								 e.printStackTrace();
							     ParametersOut.SimplifiedMessage message = new ParametersOut.SimplifiedMessage();
							     message.setMessage("ERROR");
							     ((ParametersOut)result).setMessage(message);
							     listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
							}
						}else{
						    // A null first stream is reported like an unparsable reply: text
						    // "ERROR" and an unset code.
						    ParametersOut.SimplifiedMessage message = new ParametersOut.SimplifiedMessage();
						    message.setMessage("ERROR");
						    ((ParametersOut)result).setMessage(message);
						    listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
						}  
				  	}catch (Exception e) {
				  		// Any other exception in this block, including a failed request, ends as
				  		// error "-1" with the text "Connection error", replacing the original
				  		// cause.
				  		listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				  	}
				  	finally{
				  		// Closes whichever stream content last pointed to, whatever path was
				  		// taken.
				  		if(content!=null){
				  			try {
				  				content.close();
				  			} catch (Exception e) {}
				  		}
					}
				}
		    }
		}
	}

	/**
	 * Input holder with fluent setters; a field left null is omitted from the request, and execute
	 * runs the operation with this object as its input.
	 */
	public class ParametersIn implements IServiceParametersIn {
    	//Parametros de ejecucion
	    private boolean isAsync = false; //Por defecto asume que es sincrono
	    private String scheduled = null; // si vale null es que no se usa se client side
	    private String timezone = null; // si vale null es que no se usa se client side

    	//Parametros del servicio
		private String i_extra = null;
		private String i_longitude = null;
		private String i_description = null;
		private String i_layerId = null;
		private String i_url = null;
		private String i_latitude = null;
		private String i_resourceId = null;
		private String i_events = null;
		private String i_name = null;
		private String i_radius = null;

		/**
		 * Maps each field name, prefix included, to its type name; all ten entries are
		 * "java.lang.String".
		 */
		private static HashMap<String, String> m_hmTypes=null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_extra", "java.lang.String");
			m_hmTypes.put("i_longitude", "java.lang.String");
			m_hmTypes.put("i_description", "java.lang.String");
			m_hmTypes.put("i_layerId", "java.lang.String");
			m_hmTypes.put("i_url", "java.lang.String");
			m_hmTypes.put("i_latitude", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
			m_hmTypes.put("i_events", "java.lang.String");
			m_hmTypes.put("i_name", "java.lang.String");
			m_hmTypes.put("i_radius", "java.lang.String");
		}
		
		/**
		 * Each call builds a new Service through the factory; completion is reported only through
		 * the listener.
		 */
		public void execute(GeoQAuthenticate p_auth, ICallbackListener p_listener) {
			IService iExecute = NewInstance.getInstance();
			iExecute.execute(p_auth, this, p_listener);
		}

		/**
		 * Returns null for a name not in the type map, such as a key without its "i_" prefix.
		 */
		public String getParameterType(String p_sParameterInName) {
		    String strRes = null; 
		    if (m_hmTypes != null) {
			    strRes = m_hmTypes.get(p_sParameterInName);
		    }
			return strRes;
		}
	    
		/**
		 * A new array on each call; the runnable only checks it for null before reading the
		 * fields.
		 */
		public String[] getParametersNames() {
			String [] aStrRes = {
				"i_extra",
				"i_longitude",
				"i_description",
				"i_layerId",
				"i_url",
				"i_latitude",
				"i_resourceId",
				"i_events",
				"i_name",
				"i_radius"
			};  
			return aStrRes;
		}    

		/**
		 * Index-aligned with getParametersNames, so both arrays must change together when a field
		 * is added or removed.
		 */
		public String[] getParametersTypes() {
			String [] aStrRes = {
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String",
				"java.lang.String"
			};  
			return aStrRes;
		}

		/**
		 * Only sets the flag passed to the request utility; whether the caller's thread blocks
		 * depends on the listener's type in Service.execute.
		 */
		public ParametersIn withAsynchronousExecution(){
			isAsync = true;
			return this;
		}

		/**
		 * The pattern is stored as given and forwarded unchanged with the request.
		 */
		public ParametersIn withScheduleCron(String cronPattern){
			this.scheduled = cronPattern;
			return this;
		}

		public ParametersIn withTimeZone(String timezone){
			this.timezone = timezone;
			return this;
		}

		public boolean isAsync(){
			return isAsync;
		}

	    public String getScheduled(){
	    	return this.scheduled;
	    }
	    public String getTimeZone(){
	    	return this.timezone;
	    }

	    public String getExtra() {
	        return this.i_extra;
	    }

	    public ParametersIn setExtra(String p_i_extra) {
	        this.i_extra = p_i_extra;
	        return this;
	    }

	    public String getLongitude() {
	        return this.i_longitude;
	    }

	    public ParametersIn setLongitude(String p_i_longitude) {
	        this.i_longitude = p_i_longitude;
	        return this;
	    }

	    public String getDescription() {
	        return this.i_description;
	    }

	    public ParametersIn setDescription(String p_i_description) {
	        this.i_description = p_i_description;
	        return this;
	    }

	    public String getLayerId() {
	        return this.i_layerId;
	    }

	    public ParametersIn setLayerId(String p_i_layerId) {
	        this.i_layerId = p_i_layerId;
	        return this;
	    }

	    public String getUrl() {
	        return this.i_url;
	    }

	    public ParametersIn setUrl(String p_i_url) {
	        this.i_url = p_i_url;
	        return this;
	    }

	    public String getLatitude() {
	        return this.i_latitude;
	    }

	    public ParametersIn setLatitude(String p_i_latitude) {
	        this.i_latitude = p_i_latitude;
	        return this;
	    }

	    public String getResourceId() {
	        return this.i_resourceId;
	    }

	    public ParametersIn setResourceId(String p_i_resourceId) {
	        this.i_resourceId = p_i_resourceId;
	        return this;
	    }

	    public String getEvents() {
	        return this.i_events;
	    }

	    public ParametersIn setEvents(String p_i_events) {
	        this.i_events = p_i_events;
	        return this;
	    }

	    public String getName() {
	        return this.i_name;
	    }

	    public ParametersIn setName(String p_i_name) {
	        this.i_name = p_i_name;
	        return this;
	    }

	    public String getRadius() {
	        return this.i_radius;
	    }

	    public ParametersIn setRadius(String p_i_radius) {
	        this.i_radius = p_i_radius;
	        return this;
	    }

	}
	
	/**
	 * Output holder whose single message is filled by the runnable before the listener is called.
	 */
	public class ParametersOut implements IServiceParametersOut{
		
	    private SimplifiedMessage message=null;

	    public SimplifiedMessage getMessage() {
	        return this.message;
	    }

	    public void setMessage(SimplifiedMessage message) {
	        this.message = message;
	    }
	    
	    //Cuando hay paginación se agrega estos métodos
		public static class SimplifiedMessage extends Bean {
			/**
			 * Besides these fields, the response, code and text accessors used by the runnable are
			 * inherited from Bean.
			 */
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Gson fills this list from the reply's "data" field by matching the field name.
			 */
			private List <ResourceId> data = null;
			private String ticket = null;
			private Paging paging = null;

			public String getType() {
				return type;
			}

			public void setType(String p_type) {
				type = p_type;
			}

			public Authenticate getAuthenticate() {
				return authenticate;
			}

			public void setAuthenticate(Authenticate p_authenticate) {
				authenticate = p_authenticate;
			}

			public List<ResourceId> getData() {
				return data;
			}

			public void setData(List<ResourceId> p_data) {
				data = p_data;
			}

			public String getTicket() {
				return ticket;
			}

			public void setTicket(String p_ticket) {
				ticket = p_ticket;
			}

			public Paging getPaging() {
				return paging;
			}

			public void setPaging(Paging p_paging) {
				paging = p_paging;
			}
		}

	}
}
