/*
 * Calls a remote JSON operation for listing within a group and reports the outcome to a callback
 * listener. ParametersIn.execute or NewInstance builds a Service through a factory. Service runs a
 * ConnectionRunnable, either on a single worker thread for an AsyncCallbackListener or on the
 * caller's thread. The runnable sends a GET with the string parameters items, groupId and offset
 * and parses the reply with Gson into ParametersOut.SimplifiedMessage. It then calls onSuccess,
 * onWarning or onError depending on the reply's response field. An ERROR reply with message code
 * 1006 and a non-null token triggers a fresh login and one retry of the same request.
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
 * Groups the service, its input parameters and its output type as nested static classes, so
 * callers reach all three through one name.
 */
public interface User_ListInGroupService{
    
    public static class NewInstance{

        /**
         * Asks a freshly built Service for its input object and casts it to ParametersIn, which
         * holds because getParemetersInInstance names ParametersIn as the class to create.
         */
        public static ParametersIn getInputData(){
            return (ParametersIn) getInstance().getParemetersInInstance();
        }

        public static IService getInstance(){
      		final IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
      		// The implementation class name is set just before create(), so the factory is pointed
      		// at Service for this call.
      		srvFact.setImplementationClassName(Service.class.getName());
      		
      		return srvFact.create();
      	}

        //*****************************************************************************************
        // main service class implementation
        //*****************************************************************************************
        public static class Service implements IService {

          @Override
          public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
            try {
              ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
              if (listener instanceof AsyncCallbackListener) {          
                  ExecutorService executor = Executors.newFixedThreadPool(1);
                  executor.submit(runnable);
                  // shutdown() lets the submitted task finish but accepts no more, so the pool's
                  // thread ends after this single request.
                  executor.shutdown();
                }
              else {
                  runnable.execute();
                }            
            } catch (Exception e1) {
              listener.onError(new com.pelmerex.Error("-1", "Connection error"));
            }       
          }//method

      		/**
      		 * Uses the same factory pattern as getInstance, but for the input object that
      		 * getInputData casts to ParametersIn.
      		 */
      		public IServiceParametersIn getParemetersInInstance(){
          		final IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
          		srvFact.setImplementationClassName(ParametersIn.class.getName());
      		    
          		return srvFact.create();
      		}

      		/**
      		 * Output counterpart: the factory is set to ParametersOut before create().
      		 */
      		public IServiceParametersOut getParemetersOutInstance(){
          		final IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
          		srvFact.setImplementationClassName(ParametersOut.class.getName());
      		    
          		return srvFact.create();
      		}

          //*****************************************************************************************
          // inner connection runnable class
          //*****************************************************************************************
          public class ConnectionRunnable implements Runnable {

            /**
             * The call's inputs are held in fields so the runnable can run later on the executor
             * thread with the same values.
             */
            private GeoQAuthenticate auth = null;
            private IServiceParametersIn p_mapIn = null;
            private ICallbackListener listener = null;

            public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){
              this.auth = auth;
              this.p_mapIn = p_mapIn;
              this.listener = listener;
            }

            @Override
            public void run() {
              try{
                execute();
              } catch(Exception ie){              
              }
            }

            /**
             * Builds the URL as auth.getURL() + "json/exec/" + auth.getApi() +
             * "/soa.api.user.list-in-group". For example, base "B/" and api "A" give
             * "B/json/exec/A/soa.api.user.list-in-group". The reply is then parsed and dispatched
             * to the listener.
             */
            public void execute() throws Exception{

              final IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
              factOut.setImplementationClassName(ParametersOut.class.getName());            

              // Created before the request so the parsed message can be set on it before onWarning
              // or onSuccess receive it.
              IServiceParametersOut res = factOut.create();

              InputStream source = null;
              try {
                  final String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.user.list-in-group";
                  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();            
                  // The names array only gates whether parameters are added; the values come from
                  // the ParametersIn getters. The cast throws for any other input type, and that
                  // is reported by the outer catch as "Connection error".
                  final String[] aParameterNames = p_mapIn.getParametersNames();
                  if(aParameterNames != null){
                    // A value is sent only when it is non-null and its runtime class is exactly
                    // String, and an empty string is sent as is. For example, setting only groupId
                    // yields the single pair "groupId".
                    if (((ParametersIn) p_mapIn).getItems() != null && ((ParametersIn) p_mapIn).getItems().getClass().getName().equals("java.lang.String")) {
                        params.add(new BasicNameValuePair("items", ((ParametersIn) p_mapIn).getItems().toString()));
                    }
                    if (((ParametersIn) p_mapIn).getGroupId() != null && ((ParametersIn) p_mapIn).getGroupId().getClass().getName().equals("java.lang.String")) {
                        params.add(new BasicNameValuePair("groupId", ((ParametersIn) p_mapIn).getGroupId().toString()));
                    }
                    if (((ParametersIn) p_mapIn).getOffset() != null && ((ParametersIn) p_mapIn).getOffset().getClass().getName().equals("java.lang.String")) {
                        params.add(new BasicNameValuePair("offset", ((ParametersIn) p_mapIn).getOffset().toString()));
                    }
                  }
                  Gson gson = new Gson();
                  // The async flag, cron schedule and time zone from ParametersIn are passed along
                  // with the pairs. A null stream is treated as a failure by the else branch
                  // below.
                  source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                  if (source != null) {

                    try{
                      // Reads the whole body into a string and maps it onto SimplifiedMessage. A
                      // body that cannot be parsed falls into the catch below and is reported as a
                      // generic ERROR.
                      final ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);             
                      ((ParametersOut) res).setMessage(response);
                      // "ERROR" leads to onError or the retry, "WARNING" to onWarning and "OK" to
                      // onSuccess. Any other non-null response value calls no listener.
                      if ("ERROR".equals(response.getResponse())) {
                        // expired token: log in again with the same user type and retry once
                        if("1006".equals(response.getMessageCode()) && auth.getToken() != null){
                          // Picks the login call by user type. A type matching none of the four
                          // cases skips the login but still retries with the current token.
                          switch (auth.getUserType()) {
              					    case GeoQAuthenticate.APPLICATION_USER_AUTH: auth.getLogin().loginAsApplication(); break;
                              case GeoQAuthenticate.REGISTERED_USER_AUTH: auth.getLogin().loginAsUser(); break;
                              case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: auth.getLogin().loginAsDevice(); break;
                              case GeoQAuthenticate.ANONYMOUS_AUTH: auth.getLogin().loginAsAnonymous(); break;
                          }
                          try{
                            // Closes the first stream before source is reassigned, because the
                            // finally blocks only see the stream that source holds last.
                            source.close();
                          }catch (Exception e1) {
                          }
                          // The retry reuses the URL and pairs but reads auth.getToken() again, so
                          // it uses the token set by the login above.
                          source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                          // A null retry stream is reported as ERROR with no message code, and the
                          // block below is skipped.
                          if (source == null) {
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((ParametersOut) res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                          }
                          if (source != null) {

                            try{
                              final ParametersOut.SimplifiedMessage response2 = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);             
                              ((ParametersOut) res).setMessage(response2);
                              // There is no further retry here. A second ERROR, even with code
                              // 1006, goes straight to onError.
                              if ("ERROR".equals(response2.getResponse())) {
                                listener.onError(new com.pelmerex.Error(response2.getMessageCode(), response2.getMessage()));
                              }
                              else if ("WARNING".equals(response2.getResponse())) {
                                listener.onWarning(res);
                              }
                              else if ("OK".equals(response2.getResponse())) {
                                listener.onSuccess(res);
                              }
                            }catch (Exception e) {
                              // An exception thrown inside this try, including one thrown by a
                              // listener callback, is reported as an ERROR message with no code,
                              // so onError can follow onSuccess.
                              e.printStackTrace();
                              ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                              sm.setMessage("ERROR");
                              ((ParametersOut) res).setMessage(sm);
                              listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            }finally{
                              // The outer finally later sees this same stream and attempts to
                              // close it again; exceptions from close are ignored in both places.
                              if(source != null){            
                                try{
                                  source.close();
                                }catch (Exception e1) {
                                }
                              }            
                            }
                          }                   
                        }
                        else{
                          // Any ERROR without code 1006, or any ERROR when there is no token, is
                          // passed on with the server's own code and message.
                          listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                        }              
                      }
                      else if ("WARNING".equals(response.getResponse())) {
                        listener.onWarning(res);
                      }
                      else if ("OK".equals(response.getResponse())) {
                        listener.onSuccess(res);
                      }
                    }catch (Exception e) {
                      e.printStackTrace();
                      // The replacement message has only its message text set to "ERROR", so the
                      // Error passed on carries whatever getMessageCode returns for a new message.
                      ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                      sm.setMessage("ERROR");
                      ((ParametersOut) res).setMessage(sm);
                      listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                    }finally{
                      if(source != null){            
                        try{
                          source.close();
                        }catch (Exception e1) {
                        }
                      }            
                    }
                          
                  }
                  else{
                    // Reached when retrieveGetStream returns null without throwing; the result is
                    // the same ERROR report used for parse failures.
                    ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                    sm.setMessage("ERROR");
                    ((ParametersOut) res).setMessage(sm);
                    listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                  }                 
                }catch (Exception e) {
                  // Catches failures outside the inner parsing try, such as a failed cast or a
                  // request that throws.
                  listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }
          }
          //*****************************************************************************************
          // end inner connection runnable class
          //*****************************************************************************************
        }
        //*****************************************************************************************
        // end of main service class implementation
        //*****************************************************************************************
    }//inner class


    /**
     * Input parameter of User_ListInGroup Service
     */
    public static class ParametersIn implements IServiceParametersIn{

      /**
       * Execution options forwarded to retrieveGetStream. The defaults are synchronous,
       * unscheduled and with no time zone.
       */
      private boolean isAsync = false;
      private String scheduled = null;
      private String timezone = null;

      /**
       * Builds a new Service on each call and passes this object as its input.
       */
      public void execute(GeoQAuthenticate auth, ICallbackListener listener){
        NewInstance.getInstance().execute(auth, this, listener);        
      }

      /**
       * Keys are the i_ field names, each mapped to "java.lang.String"; getParameterType returns
       * null for any other name.
       */
      private static HashMap<String, String> m_hmTypes = null;

    	static{
  			m_hmTypes = new HashMap<String, String>();
  			m_hmTypes.put("i_items", "java.lang.String");
  			m_hmTypes.put("i_groupId", "java.lang.String");
  			m_hmTypes.put("i_offset", "java.lang.String");
    	}

    	public String getParameterType(String parameter) {
    		String strRes = null;
    		if(m_hmTypes != null){
    			strRes = m_hmTypes.get(parameter);
    		}
    		return strRes;
    	}

    	/**
    	 * Returns a new array on each call, in the same order as getParametersTypes, so a caller
    	 * changing it does not affect later calls.
    	 */
    	public String[] getParametersNames(){
    		String[] aStrRes = new String[]{
    			"i_items",
    			"i_groupId",
    			"i_offset"
    			};
    		return aStrRes;
    	}	

    	public String[] getParametersTypes(){
    		String[] aStrRes = new String[]{
    			"java.lang.String",
    			"java.lang.String",
    			"java.lang.String"
    			};
    		return aStrRes;
    	}	

			/**
			 * Execute service in asynchronous mode
			 */
			public ParametersIn withAsynchronousExecution() {
				isAsync = true;
				return this;
			}
			
			/**
			 * Execute service in asynchronous mode schedule according the cron pattern
			 */
			public ParametersIn withScheduleCron(String cronPattern) {
				// Stored and forwarded as is; the cron pattern is not checked here.
				scheduled = cronPattern;
				return this;
			}

			/**
			 * Set the time zone used for the execution
			 */
			public ParametersIn withTimeZone(String timezone) {
				// The parameter shadows the field, hence this.timezone.
				this.timezone = timezone;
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

  		private String i_items = null;
  		public String getItems() {
     		return this.i_items;
  		}

  		/**
  		 * Setters return this so calls chain, for example
  		 * getInputData().setGroupId(g).setOffset(o).execute(auth, listener).
  		 */
  		public ParametersIn setItems(String p_i_items) {
     		this.i_items = p_i_items;
     		return this;
  		}
  		private String i_groupId = null;
  		public String getGroupId() {
     		return this.i_groupId;
  		}

  		public ParametersIn setGroupId(String p_i_groupId) {
     		this.i_groupId = p_i_groupId;
     		return this;
  		}
  		private String i_offset = null;
  		public String getOffset() {
     		return this.i_offset;
  		}

  		/**
  		 * Offset is kept as a String and sent without any numeric check.
  		 */
  		public ParametersIn setOffset(String p_i_offset) {
     		this.i_offset = p_i_offset;
     		return this;
  		}
    }


    /**
     * Holds the parsed reply. It stays null until execute sets it, which happens before every
     * listener call in this flow.
     */
    public static class ParametersOut implements IServiceParametersOut{

      private SimplifiedMessage message = null;

      public SimplifiedMessage getMessage(){
        return this.message;
      }

      public void setMessage(SimplifiedMessage message){
        this.message = message;
      }

      /**
       * Gson target for the reply body; the fields are filled from JSON keys that match their
       * names. The getResponse, getMessageCode and getMessage calls in execute resolve through
       * Bean.
       */
      public static class SimplifiedMessage extends Bean{

    		private String type = null;
        private Authenticate authenticate = null;    
        private List<Account> data = null;
        private String ticket = null;

        private Paging paging = null;

        /**
         * The no-argument constructor lets Gson create instances and lets execute build error
         * messages directly.
         */
        public SimplifiedMessage(){
          super();
        }    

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
