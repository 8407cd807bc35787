/*
 * Sends a trigger-create request to a remote JSON service and reports the parsed reply to a
 * callback listener. Callers fill a ParametersIn with fluent setters and either call its execute
 * or pass it to Service.execute through NewInstance. ConnectionRunnable turns each non-null field
 * into a form parameter, posts it, and parses the reply into ParametersOut.SimplifiedMessage. If
 * the reply is rejected with code "1006", it logs in again and retries once. An
 * AsyncCallbackListener makes the work run on a background thread; any other listener is called
 * back on the caller's thread.
 */
package soa.api.trigger;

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

public interface Trigger_CreateService {
	public static class NewInstance {
		/**
		 * The cast holds because getParemetersInInstance configures the parameter factory with
		 * ParametersIn as the implementation class.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) NewInstance.getInstance()
					.getParemetersInInstance();
		}

		public static IService getInstance() {
			// The factory comes from a shared getInstance, so the implementation class name is set
			// right before create on every call, so that create builds this file's Service rather
			// than whatever class was configured last.
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory
					.getInstance();
			srvFact.setImplementationClassName(Trigger_CreateService.NewInstance.Service.class
					.getName());
			return srvFact.create();
		}

		public static class Service implements IService {
			/**
			 * The listener type alone picks the threading: an AsyncCallbackListener gets a
			 * one-thread executor that is shut down right after submit, so it takes no more tasks
			 * but still runs this one; any other listener blocks the caller until every callback
			 * is done.
			 */
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
					ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth,
							p_mapIn, listener);

					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors
								.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						runnable.execute();
					}
				} catch (Exception e) {
					// Only failures while building or scheduling the runnable, or thrown out of
					// the synchronous execute, reach this generic "-1" error.
					listener.onError(new com.pelmerex.Error("-1",
							"Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				// Each call configures the shared factory for ParametersIn and returns a new
				// instance from create.
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class
						.getName());
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				// Same set-then-create pattern as the input factory, here producing ParametersOut.
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class
						.getName());
				return srvFact.create();
			}

			/**
			 * Carries one request's authentication, parameters and listener from Service.execute
			 * into either run on a pool thread or a direct call to execute.
			 */
			public class ConnectionRunnable implements Runnable {
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth,
						IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				@Override
				public void run() {
					// execute reports its own failures to the listener, so exceptions that still
					// escape here are dropped so the pool thread ends quietly.
					try {
						execute();
					} catch (Exception e) {
					}
				}

				/**
				 * Builds the request, sends it, and translates the reply into exactly one listener
				 * call for OK, WARNING or ERROR outcomes. A reply whose response is none of "OK",
				 * "WARNING" or "ERROR" stores the message but calls no listener method.
				 */
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory
							.getInstance();
					factOut
							.setImplementationClassName(ParametersOut.class
									.getName());
					// res is created up front so every outcome branch, including synthetic errors,
					// can attach a message before notifying the listener.
					IServiceParametersOut res = factOut.create();
					InputStream source = null;

					try {
						// For example, a getURL of "X/" and a getApi of "A" give
						// "X/json/exec/A/soa.api.trigger.create"; getURL is expected to end with a
						// slash, because none is added here.
						String url = auth.getURL() + "json/exec/"
								+ auth.getApi() + "/"
								+ "soa.api.trigger.create";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						
						// p_mapIn is cast to ParametersIn in every check below; another
						// IServiceParametersIn implementation throws ClassCastException, which
						// ends in the "Connection error" callback.
						if (p_mapIn != null) {
							String[] aParameterNames = p_mapIn
									.getParametersNames();

							if (aParameterNames != null) {
								// Every getter returns String, so this type test passes for any
								// non-null value; unset (null) fields are left out of the request
								// entirely, while empty strings are still sent.
								if (((ParametersIn) p_mapIn).getDescription() != null
										&& ((ParametersIn) p_mapIn)
												.getDescription()
												.getClass()
												.getName()
												.equals(
														"java.lang.String")) {
									params
											.add(new BasicNameValuePair(
													"description",
													((ParametersIn) p_mapIn)
															.getDescription()
															.toString()));
								}
								if (((ParametersIn) p_mapIn).getDays() != null
										&& ((ParametersIn) p_mapIn).getDays()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("days",
											((ParametersIn) p_mapIn).getDays()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getKey() != null
										&& ((ParametersIn) p_mapIn).getKey()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("key",
											((ParametersIn) p_mapIn).getKey()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getPlaceId() != null
										&& ((ParametersIn) p_mapIn)
												.getPlaceId()
												.getClass()
												.getName()
												.equals(
														"java.lang.String")) {
									params
											.add(new BasicNameValuePair(
													"placeId",
													((ParametersIn) p_mapIn)
															.getPlaceId()
															.toString()));
								}
								if (((ParametersIn) p_mapIn).getText() != null
										&& ((ParametersIn) p_mapIn).getText()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("text",
											((ParametersIn) p_mapIn).getText()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getName() != null
										&& ((ParametersIn) p_mapIn).getName()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("name",
											((ParametersIn) p_mapIn).getName()
													.toString()));
								}	
								if (((ParametersIn) p_mapIn).getEvents() != null
										&& ((ParametersIn) p_mapIn).getEvents()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("events",
											((ParametersIn) p_mapIn).getEvents()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getType() != null
										&& ((ParametersIn) p_mapIn).getType()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("type",
											((ParametersIn) p_mapIn).getType()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getTemplate() != null
										&& ((ParametersIn) p_mapIn).getTemplate()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("template",
											((ParametersIn) p_mapIn).getTemplate()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getExtra() != null
										&& ((ParametersIn) p_mapIn).getExtra()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("extra",
											((ParametersIn) p_mapIn).getExtra()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getLayerId() != null
										&& ((ParametersIn) p_mapIn).getLayerId()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("layerId",
											((ParametersIn) p_mapIn).getLayerId()
													.toString()));
								}	
								if (((ParametersIn) p_mapIn).getData() != null
										&& ((ParametersIn) p_mapIn).getData()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("data",
											((ParametersIn) p_mapIn).getData()
													.toString()));
								}										
								if (((ParametersIn) p_mapIn).getUrl() != null
										&& ((ParametersIn) p_mapIn).getUrl()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("url",
											((ParametersIn) p_mapIn).getUrl()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getTimeTo() != null
										&& ((ParametersIn) p_mapIn).getTimeTo()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("timeTo",
											((ParametersIn) p_mapIn).getTimeTo()
													.toString()));
								}
								if (((ParametersIn) p_mapIn).getTimeFrom() != null
										&& ((ParametersIn) p_mapIn).getTimeFrom()
												.getClass().getName().equals(
														"java.lang.String")) {
									params.add(new BasicNameValuePair("timeFrom",
											((ParametersIn) p_mapIn).getTimeFrom()
													.toString()));
								}																																						
							}
						}
						// Gson fills SimplifiedMessage by matching JSON keys to its field names,
						// including those inherited from Bean.
						Gson gson = new Gson();	
						// The async flag, cron schedule and time zone set through the ParametersIn
						// fluent methods travel alongside the form parameters here.
						source = Utility.getInstance().retrievePostStream(url,
								auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

						if (source != null) {
							try {
								// The message is stored on res before any callback, so listeners
								// read the parsed reply through ParametersOut.getMessage.
								ParametersOut.SimplifiedMessage response = gson
										.fromJson(Utility.getInstance()
												.convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);

								// Comparisons put the literal first, so a reply without a response
								// value falls through the checks instead of throwing.
								if (!"ERROR".equals(response.getResponse())) {
									if ("WARNING".equals(response.getResponse())) {
										listener.onWarning(res);
									} else if ("OK".equals(response.getResponse())) {
										listener.onSuccess(res);
									}
								} else if ("1006".equals(response.getMessageCode()) && auth.getToken() != null){
									// Token rejected: log in again with the same user type and retry once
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
									}
									try {
										// The first stream is closed before source is reassigned;
										// otherwise nothing would close it, because both finally
										// blocks only see the retry stream.
										source.close();
									} catch (Exception e) {
									}
									// Requests the same URL and parameters again via
									// retrieveGetStream, picking up the token refreshed by the
									// login above. There is no loop, so a second "1006" is
									// reported as an ordinary error.
									source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

									if (source != null) {
										try {
											response = gson
													.fromJson(Utility.getInstance()
															.convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
											((ParametersOut) res).setMessage(response);
											
											// Unlike the first reply, an ERROR here always goes to
											// onError, which limits the token refresh to one
											// attempt.
											if ("ERROR".equals(response.getResponse())) {
												listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));										
											} else if ("WARNING".equals(response.getResponse())) {
												listener.onWarning(res);
											} else if ("OK".equals(response.getResponse())) {
												listener.onSuccess(res);
											}
										} catch (Exception e) {
											e.printStackTrace();
											// A parse failure on the retry is reported as a
											// synthetic message whose message text is "ERROR"; its
											// code is whatever SimplifiedMessage holds by default.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);										
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));										
										} finally {
											// The retry stream is closed here and again by the
											// outer finally; the second close throws nothing out,
											// because its exceptions are swallowed.
											if (source != null) {
												try {
													source.close();
												} catch (Exception e) {
												}
											}
										}
									} else {
										// A null retry stream gets the same synthetic "ERROR"
										// message as a parse failure.
										ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
										sm.setMessage("ERROR");
										((ParametersOut) res).setMessage(sm);
										listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
									}
								} else {
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Unreadable or non-JSON replies to the first request end here
								// rather than in the outer "Connection error" catch.
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);										
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));										
							}
						} else {
							// A null stream from the first request is reported through the
							// synthetic "ERROR" message, not as a connection error.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);										
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));		 
						}
					} catch (Exception e) {
						// Catches failures outside reply parsing, such as a bad cast of p_mapIn or
						// a failing request call, and reports them with code "-1".
						listener.onError(new com.pelmerex.Error("-1",
								"Connection error"));
					} finally {
						if (source != null) {
							try {
								source.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the request's optional string fields plus the async, schedule and time zone options;
	 * each setter returns this, so calls can be chained before execute.
	 */
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each field name to its Java type name, filled once by the static block; the keys
		 * match the names returned by getParametersNames.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		private String i_description = null;
		private String i_days = null;
		private String i_key = null;
		private String i_placeId = null;
		private String i_text = null;
		private String i_name = null;
		private String i_events = null;
		private String i_type = null;
		private String i_template = null;
		private String i_extra = null;
		private String i_layerId = null;
		private String i_data = null;
		private String i_url = null;
		private String i_timeTo = null;
		private String i_timeFrom = null;
		
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_description","java.lang.String");
			m_hmTypes.put("i_days","java.lang.String");
			m_hmTypes.put("i_key","java.lang.String");
			m_hmTypes.put("i_placeId","java.lang.String");
			m_hmTypes.put("i_text","java.lang.String");
			m_hmTypes.put("i_name","java.lang.String");
			m_hmTypes.put("i_events","java.lang.String");
			m_hmTypes.put("i_type","java.lang.String");
			m_hmTypes.put("i_template","java.lang.String");
			m_hmTypes.put("i_extra","java.lang.String");
			m_hmTypes.put("i_layerId","java.lang.String");
			m_hmTypes.put("i_data","java.lang.String");
			m_hmTypes.put("i_url","java.lang.String");
			m_hmTypes.put("i_timeTo","java.lang.String");
			m_hmTypes.put("i_timeFrom","java.lang.String");
			
		}

		/**
		 * Shortcut that fetches a new Service and passes this object as its parameters, so callers
		 * need not go through NewInstance.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			Trigger_CreateService.NewInstance.getInstance().execute(auth, this,
					listener);
		}

		@Override
		public String getParameterType(String parameter) {
			// Returns null for any name not in the map, for example "description" without the i_
			// prefix.
			String strRes = null;

			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames() {
			// A new array is built on each call. Its order matches getParametersTypes index for
			// index, and ConnectionRunnable only checks that it is non-null before adding fields.
			String[] aStrRes = { "i_description", "i_days", "i_key", "i_placeId", "i_text", "i_name", "i_events", "i_type", 
					"i_template", "i_extra", "i_layerId", "i_data", "i_url","i_timeTo", "i_timeFrom"};
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			// Fifteen entries, one per name in getParametersNames, all java.lang.String.
			String[] aStrRes = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", 
					"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
			return aStrRes;
		}

		/**
		 * There is no way to turn async back off on this instance once it is set.
		 */
		public ParametersIn withAsynchronousExecution(){
			this.isAsync = true;
			return this;
		}
		
		/**
		 * Stored unchecked and passed as the schedule argument of the post request; null means no
		 * schedule is sent from this object.
		 */
		public ParametersIn withScheduleCron(String cronPattern){
			this.scheduled = cronPattern;
			return this;
		}
		
		/**
		 * Passed as the time zone argument alongside the schedule when the request is built.
		 */
		public ParametersIn withTimeZone(String timezone){
			this.timezone = timezone;
			return this;
		}
		
		@Override
		public boolean isAsync() {
			return isAsync;
		}

		@Override
		public String getScheduled() {
			return scheduled;
		}

		@Override
		public String getTimeZone() {
			return timezone;
		}		
		
		/**
		 * Each getter/setter pair below maps to the request parameter of the same name without the
		 * i_ prefix; a null value leaves that parameter out.
		 */
		public String getDescription() {
			return i_description;
		}

		public ParametersIn setDescription(String p_i_description) {
			i_description = p_i_description;
			return this;
		}

		public String getDays() {
			return i_days;
		}

		public ParametersIn setDays(String p_i_days) {
			i_days = p_i_days;
			return this;
		}

		public String getKey() {
			return i_key;
		}

		public ParametersIn setKey(String p_i_key) {
			i_key = p_i_key;
			return this;
		}		

		public String getPlaceId() {
			return i_placeId;
		}

		public ParametersIn setPlaceId(String p_i_placeId) {
			i_placeId = p_i_placeId;
			return this;
		}				

		public String getText() {
			return i_text;
		}

		public ParametersIn setText(String p_i_text) {
			i_text = p_i_text;
			return this;
		}		

		public String getName() {
			return i_name;
		}

		public ParametersIn setName(String p_i_name) {
			i_name = p_i_name;
			return this;
		}

		public String getEvents() {
			return i_events;
		}

		public ParametersIn setEvents(String p_i_events) {
			i_events = p_i_events;
			return this;
		}

		public String getType() {
			return i_type;
		}

		public ParametersIn setType(String p_i_type) {
			i_type = p_i_type;
			return this;
		}

		public String getTemplate() {
			return i_template;
		}

		public ParametersIn setTemplate(String p_i_template) {
			i_template = p_i_template;
			return this;
		}		

		public String getExtra() {
			return i_extra;
		}

		public ParametersIn setExtra(String p_i_extra) {
			i_extra = p_i_extra;
			return this;
		}

		public String getLayerId() {
			return i_layerId;
		}

		public ParametersIn setLayerId(String p_i_layerId) {
			i_layerId = p_i_layerId;
			return this;
		}

		public String getData() {
			return i_data;
		}

		public ParametersIn setData(String p_i_data) {
			i_data = p_i_data;
			return this;
		}		

		public String getUrl() {
			return i_url;
		}

		public ParametersIn setUrl(String p_i_url) {
			i_url = p_i_url;
			return this;
		}

		public String getTimeTo() {
			return i_timeTo;
		}

		public ParametersIn setTimeTo(String p_i_timeTo) {
			i_timeTo = p_i_timeTo;
			return this;
		}

		public String getTimeFrom() {
			return i_timeFrom;
		}

		public ParametersIn setTimeFrom(String p_i_timeFrom) {
			i_timeFrom = p_i_timeFrom;
			return this;
		}				
	}

	/**
	 * Result object handed to every listener callback; its message is set before the listener is
	 * called, including the synthetic error messages.
	 */
	public static class ParametersOut implements IServiceParametersOut {
		
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Target type for Gson; the response, message code and message read by ConnectionRunnable
		 * come from the inherited Bean part, while these fields hold the remaining reply sections.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Typed as ResourceId, so Gson expects an object in the reply's data key, unlike the
			 * string data parameter sent in the request.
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
}
