/*
 * Runs one remote "find target" query for tracking events and reports the parsed JSON reply to a
 * callback listener. Callers fill a ParametersIn with up to six optional string filters and run
 * options, then call its execute, which builds a Service through the service factory. Service
 * wraps the call in a ConnectionRunnable and runs it on its own thread for an
 * AsyncCallbackListener, or inline otherwise. The runnable builds the URL and query parameters,
 * fetches a stream, parses it into a SimplifiedMessage stored in a ParametersOut, and picks
 * onError, onWarning or onSuccess from the reply's response field. If the reply is an error with
 * code "1006" and a token is present, it logs in again and retries once.
 */
package soa.api.trackingevents;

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

public interface TrackingEvent_FindTargetService {
	

	public static class NewInstance {
		
		/**
		 * Each call builds a new Service and asks it for a new, empty ParametersIn, so nothing is
		 * shared between calls.
		 */
		public static ParametersIn getInputData( ) {
			return (ParametersIn) getInstance( ).getParemetersInInstance( );
		}
		
		public static IService getInstance( ) {
			IServiceFactory.ServiceFactory srvFact =  IServiceFactory.ServiceFactory.getInstance( );
			// The class name is set on the factory just before create, so create builds this
			// file's Service.
			srvFact.setImplementationClassName( Service.class.getName( ) );
			return (IService) srvFact.create( );
		
		}
		
		public static class Service implements IService {
			
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				
			try {
				
				ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
				
				// An async listener gets a new one-thread pool per call; shutdown after submit
				// still lets the queued task finish and then the thread ends. Exceptions inside
				// that task are swallowed by run, so the listener hears only what execute reports
				// itself.
				if(listener instanceof AsyncCallbackListener) { 
					ExecutorService executor  = Executors.newFixedThreadPool( 1 );
					executor.submit(  runnable );
					executor.shutdown( );			
				}else { 
					runnable.execute( );
				}
				
			} catch(Exception e) {
				// Reached only for exceptions thrown on this thread, such as an inline execute
				// failing before its own try, for example while building the output object.
				listener.onError( new com.pelmerex.Error( "-1", "Connection error" ) );
			}
			
			}
			

			
			/**
			 * Holds the three arguments of one call so the same work can run inline through
			 * execute or on a pool thread through run.
			 */
			public class ConnectionRunnable implements Runnable {
				
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;	
				}
				
				@Override
				public void run() {
					try {
						execute( );
					} catch(Exception e) { }
				}
				
				public void execute( ) throws Exception {
					
					// The output object is built before the try, so the same instance is filled on
					// the first attempt and on the retry and is what onWarning and onSuccess
					// receive.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance( ) ;
					factOut.setImplementationClassName( ParametersOut.class.getName( ) );
					IServiceParametersOut res = factOut.create( );;
					InputStream source = null;
					
				try {
					
					// With base URL "B/" and api "A" the result is
					// "B/json/exec/A/soa.api.trackingevents.find-target"; String.valueOf turns a
					// null base URL into the text "null" instead of throwing.
					String url = new StringBuilder( String.valueOf( auth.getURL( ) ) )
							.append( "json/exec/" )
							.append( auth.getApi( ) )
							.append( "/soa.api.trackingevents.find-target").toString( );
					
					List<NameValuePair> params = new ArrayList<NameValuePair>( );
					String[] aParameterNames =  p_mapIn.getParametersNames( );
					
					// For a ParametersIn the names array is never null, so this guard always
					// passes here. Each filter is sent only when it is non-null; an unset filter
					// is left out of the request, not sent empty. The cast throws for any other
					// input type, which lands in the outer catch as a connection error.
					if(aParameterNames != null) {
						
						if(((ParametersIn) p_mapIn).getItems( ) != null && ((ParametersIn) p_mapIn).getItems( ).getClass().getName().equals( "java.lang.String" )) {
					
							params.add( new BasicNameValuePair( "items", ((ParametersIn) p_mapIn).getItems( ).toString( ) ) );
						
						}
						if(((ParametersIn) p_mapIn).getTarget( ) != null && ((ParametersIn) p_mapIn).getTarget( ).getClass().getName().equals( "java.lang.String" )) {
					
							params.add( new BasicNameValuePair( "target", ((ParametersIn) p_mapIn).getTarget( ).toString( ) ) );
						
						}
						if(((ParametersIn) p_mapIn).getCategory( ) != null && ((ParametersIn) p_mapIn).getCategory( ).getClass().getName().equals( "java.lang.String" )) {
					
							params.add( new BasicNameValuePair( "category", ((ParametersIn) p_mapIn).getCategory( ).toString( ) ) );
						
						}
						if(((ParametersIn) p_mapIn).getAppName( ) != null && ((ParametersIn) p_mapIn).getAppName( ).getClass().getName().equals( "java.lang.String" )) {
					
							params.add( new BasicNameValuePair( "appName", ((ParametersIn) p_mapIn).getAppName( ).toString( ) ) );
						
						}
						if(((ParametersIn) p_mapIn).getEvent( ) != null && ((ParametersIn) p_mapIn).getEvent( ).getClass().getName().equals( "java.lang.String" )) {
					
							params.add( new BasicNameValuePair( "event", ((ParametersIn) p_mapIn).getEvent( ).toString( ) ) );
						
						}
						if(((ParametersIn) p_mapIn).getType( ) != null && ((ParametersIn) p_mapIn).getType( ).getClass().getName().equals( "java.lang.String" )) {
					
							params.add( new BasicNameValuePair( "type", ((ParametersIn) p_mapIn).getType( ).toString( ) ) );
						
						}
						
					}
					
					Gson gson = new Gson();
					// The token, async flag, cron pattern and time zone are passed through with
					// the filters; a null stream is treated as a failed call further down.
					source = Utility.getInstance( ).retrieveGetStream( url, auth.getToken( ), p_mapIn.isAsync( ), p_mapIn.getScheduled( ), p_mapIn.getTimeZone( ), params );
					
					if(source != null) { 
						
						try {
							// The whole body is read into a string before Gson parses it; a
							// malformed body throws and is handled by the catch that follows.
							ParametersOut.SimplifiedMessage response = gson.fromJson( Utility.getInstance( ).convertStreamToString( source ), ParametersOut.SimplifiedMessage.class );
							((ParametersOut) res).setMessage(response);
							
							// Any response value other than "ERROR", "WARNING" or "OK", including
							// null, triggers no callback at all.
							if("ERROR".equals( response.getResponse( ) )) {
								
								// expired token: log in again and retry once
								if("1006".equals( response.getMessageCode( ) ) && auth.getToken( ) != null) {
									
									// The login matching the stored user type is chosen; an
									// unknown type logs in with nothing, so the retry reuses
									// whatever token is then held.
									switch ( auth.getUserType( ) ) {
									case GeoQAuthenticate.APPLICATION_USER_AUTH:
										auth.getLogin( ).loginAsApplication( );
										break;
									case GeoQAuthenticate.REGISTERED_USER_AUTH:
										auth.getLogin( ).loginAsUser( );
										break;
									case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
										auth.getLogin( ).loginAsDevice( );
										break;
									case GeoQAuthenticate.ANONYMOUS_AUTH:
										auth.getLogin( ).loginAsAnonymous( );
										break;
									default:
										break;
									}
									
									try {
										// The first stream is closed before the second request
										// replaces it; the outer finally later sees only the retry
										// stream.
										source.close( );
									} catch(Exception e) {
									}
									// The token is read again here so the retry uses whatever the
									// login just stored. There is no loop, so a second "1006"
									// reply goes straight to onError.
									source = Utility.getInstance( ).retrieveGetStream( url, auth.getToken( ), p_mapIn.isAsync( ), p_mapIn.getScheduled( ), p_mapIn.getTimeZone( ), params );
									
									if(source == null) {
										ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage( );
										sm.setMessage( "ERROR" );
										((ParametersOut) res).setMessage( sm );
										listener.onError( new com.pelmerex.Error( sm.getMessageCode( ), sm.getMessage( ) ) );
									}
									
									// This block's finally closes the retry stream; the outer
									// finally may close it again, and any exception from that is
									// ignored.
									if(source != null) { 
										try {
											response = gson.fromJson( Utility.getInstance( ).convertStreamToString( source ), ParametersOut.SimplifiedMessage.class );
											((ParametersOut) res).setMessage(response);
											
											if("ERROR".equals( response.getResponse( ) )) {
												listener.onError( new com.pelmerex.Error( response.getMessageCode( ), response.getMessage( ) ) );
											}else if("WARNING".equals( response.getResponse( ) )) {
												listener.onWarning( res );
											}else if("OK".equals( response.getResponse( ) )) {
												listener.onSuccess( res );
											}
										}catch (Exception e) {
											e.printStackTrace( );
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage( );
											sm.setMessage( "ERROR" );
											((ParametersOut) res).setMessage( sm );
											listener.onError( new com.pelmerex.Error( sm.getMessageCode( ), sm.getMessage( ) ) );
										}finally {
											if(source != null) {
												try { 
														source.close( ); 
												} catch(Exception e) {}
											}	
										}
									}
									
								}else {
									// Error replies with other codes, or when no token was held,
									// go to the listener without a retry.
									listener.onError( new com.pelmerex.Error( response.getMessageCode( ), response.getMessage( ) ) );
								}
							

							}else if("WARNING".equals( response.getResponse( ) )) {
								listener.onWarning( res );
							}else if("OK".equals( response.getResponse( ) )) {
								listener.onSuccess( res );
							}
						}catch (Exception e) {
							// Covers parse failures and exceptions thrown by the listener's own
							// callbacks; in the latter case the listener also gets onError after
							// its callback ran. The stored message is replaced by one carrying
							// only "ERROR".
							e.printStackTrace( );
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage( );
							sm.setMessage( "ERROR" );
							((ParametersOut) res).setMessage( sm );
							listener.onError( new com.pelmerex.Error( sm.getMessageCode( ), sm.getMessage( ) ) );
						}
					
					}else {
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage( );
						sm.setMessage( "ERROR" );
						((ParametersOut) res).setMessage( sm );
						listener.onError( new com.pelmerex.Error( sm.getMessageCode( ), sm.getMessage( ) ) );
					}
					
				}catch (Exception e) {
					// Catches failures while building the URL or parameters, or a throwing stream
					// request; the listener then gets the fixed code "-1".
					listener.onError( new com.pelmerex.Error( "-1", "Connection error" ) );
				}
				finally {
					if(source != null) {
						try { 
							source.close( ); 
						} catch(Exception e) {
						}
					}
				}
					
				}	
			}
			

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				
				IServiceParametersInFactory.ServiceParametersInFactory srvFact =  IServiceParametersInFactory.ServiceParametersInFactory.getInstance( ) ;
				srvFact.setImplementationClassName( ParametersIn.class.getName( ) );
				return (IServiceParametersIn) srvFact.create( );
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact =  IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance( ) ;
				srvFact.setImplementationClassName( ParametersOut.class.getName( ) );
				return (IServiceParametersOut) srvFact.create( );
			}
		}
	}
	
	
	
	public class ParametersIn implements IServiceParametersIn {

		/**
		 * The async flag, cron pattern and time zone are not query filters; they are passed to the
		 * stream request as separate arguments.
		 */
		private boolean isAsync = false;
			
		private String scheduled = null;
			
		private String timezone = null;
		
 		/**
 		 * Maps each field name to its type name; the static block fills it when the class loads,
 		 * so the null check in getParameterType always passes and an unknown name returns null.
 		 */
 		private static HashMap<String, String> m_hmTypes = null;
 		
 		static {
 			
 			m_hmTypes = new HashMap<String, String>( );
 			m_hmTypes.put("i_items", "java.lang.String");
 			m_hmTypes.put("i_target", "java.lang.String");
 			m_hmTypes.put("i_category", "java.lang.String");
 			m_hmTypes.put("i_appName", "java.lang.String");
 			m_hmTypes.put("i_event", "java.lang.String");
 			m_hmTypes.put("i_type", "java.lang.String");
 		}
		
		/**
		 * Each call builds a new Service and passes this object in as the input, so the filters
		 * set here are read back through the getters.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance( ).execute( auth, this, listener );
		}
		
		public String getParameterType(String parameter) {
			String strRes = null;			
			if(m_hmTypes != null) {				
				strRes = m_hmTypes.get( parameter );
			}			
			return strRes;
		}
		
		public String[] getParametersNames() {
 			// The names come in the same order as the types in getParametersTypes, so the two
 			// arrays can be read pairwise.
 			String[] aStrRes = { "i_items", "i_target", "i_category", "i_appName", "i_event", "i_type" };
 			return aStrRes;
 		}
 		
 		public String[] getParametersTypes() {
 			String[] aStrRes = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
 			return aStrRes;
 		}
 		
 		/**
 		 * The with methods and setters return this, so a call can be chained, such as
 		 * getInputData().setTarget(t).withAsynchronousExecution().execute(auth, l).
 		 */
 		public ParametersIn withAsynchronousExecution( ) {
 			isAsync = true;
 			return this;
 		}
 		
 		public ParametersIn withScheduleCron(String cronPattern) {
 			scheduled = cronPattern;
 			return this;
 		}
 		
 		public ParametersIn withTimeZone(String timezone) {
 			this.timezone = timezone;
 			return this;
 		}
 		
 		public boolean isAsync( ) {
 			return isAsync;
 		}
 		
 		public String getScheduled( ) {
 			return scheduled;
 		}
 		
 		public String getTimeZone( ) {
 			return timezone;
 		}
		
			
			/**
			 * Each filter defaults to null; leaving it null keeps it out of the request.
			 */
			private String i_items = null;
			public String getItems( ) {
				return i_items;
			}
			public ParametersIn setItems(String p_i_items) {
				i_items = p_i_items;
				return this;
			}
			
			private String i_target = null;
			public String getTarget( ) {
				return i_target;
			}
			public ParametersIn setTarget(String p_i_target) {
				i_target = p_i_target;
				return this;
			}
			
			private String i_category = null;
			public String getCategory( ) {
				return i_category;
			}
			public ParametersIn setCategory(String p_i_category) {
				i_category = p_i_category;
				return this;
			}
			
			private String i_appName = null;
			public String getAppName( ) {
				return i_appName;
			}
			public ParametersIn setAppName(String p_i_appName) {
				i_appName = p_i_appName;
				return this;
			}
			
			private String i_event = null;
			public String getEvent( ) {
				return i_event;
			}
			public ParametersIn setEvent(String p_i_event) {
				i_event = p_i_event;
				return this;
			}
			
			private String i_type = null;
			public String getType( ) {
				return i_type;
			}
			public ParametersIn setType(String p_i_type) {
				i_type = p_i_type;
				return this;
			}
			

		
	}

	
	
	
	/**
	 * Holds the last parsed reply; on failed paths the message carries only "ERROR".
	 */
	public class ParametersOut implements IServiceParametersOut {
			
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
			
			/**
			 * Gson fills these fields by name from the reply body, and fields missing from the
			 * body stay null.
			 */
			public static class SimplifiedMessage extends Bean {
				
				private String type = null;

				public String getType() {
					return type;
				}

				public void setType(String type) {
					this.type = type;
				}
				
				private Authenticate authenticate = null;

				public Authenticate getAuthenticate() {
					return authenticate;
				}

				public void setAuthenticate(Authenticate authenticate) {
					this.authenticate = authenticate;
				}
				
				/**
				 * The tracking events the query returned; null when the reply carries no data
				 * field.
				 */
				private List<TrackingEvent> data = null;
		
				public List<TrackingEvent> getData() {
					return data;
				}

				public void setData(List<TrackingEvent> data) {
					this.data = data;
				}
				
				private String ticket = null;

				public String getTicket() {
					return ticket;
				}

				public void setTicket(String ticket) {
					this.ticket = ticket;
				}
				
				/**
				 * Paging details of the reply, left null when the body has none.
				 */
				private Paging paging = null;
	
				public Paging getPaging() {
					return paging;
				}
	
				public void setPaging(Paging paging) {
					this.paging = paging;
				}
				
			}
	}
	
}
