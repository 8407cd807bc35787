/*
 * Sends a GET request to the service path ending in soa.api.user.location.active-profile and
 * reports the parsed JSON reply to a callback listener. ParametersIn collects longitude, latitude
 * and execution options, and its execute passes itself to a factory-built Service. The Service
 * wraps the work in a ConnectionRunnable and runs it on a one-thread executor when the listener is
 * an AsyncCallbackListener, or inline otherwise. The runnable builds the URL from the
 * authentication object and turns each coordinate that is set into a name-value pair. It reads the
 * reply with Gson into ParametersOut and calls onSuccess, onWarning or onError according to the
 * reply's response field. An error reply with code 1006, when a token is present, triggers a fresh
 * login by user type and one retry.
 */
package soa.api.user.location;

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

public interface UserLocation_ActiveProfileService {

    static class NewInstance {
        public static ParametersIn getInputData() {
            // The cast holds because getInstance configures the factory to build Service, whose
            // getParemetersInInstance in turn asks for ParametersIn.
            return (ParametersIn)getInstance().getParemetersInInstance();
        }

        public static IService getInstance() {
            // The implementation class name is set just before create so the returned IService is
            // this file's Service.
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }

        public static class Service implements IService
        {
            /**
             * The listener's type picks the threading, so the same runnable serves both paths and
             * both end in a listener callback.
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                try {
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
                    if (listener instanceof AsyncCallbackListener) {
                        // A new single-thread pool is made per call; shutdown right after submit
                        // still lets the submitted task run to completion and then lets the thread
                        // end.
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.submit(runnable);
                        executor.shutdown();
                    } else
                        runnable.execute();
                } catch (Exception e) {
                    // This catch sees failures from building or submitting the runnable and, on
                    // the inline path, anything escaping execute; on the async path errors stay
                    // inside the worker thread.
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }

            public IServiceParametersIn getParemetersInInstance() {
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());
                return srvFact.create();
            }

            public IServiceParametersOut getParemetersOutInstance() {
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());
                return srvFact.create();
            }

            /**
             * Holds the three arguments of the service call so the work can run later on another
             * thread.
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

                /**
                 * Delegates to execute so both paths share one body; execute already reports its
                 * own failures to the listener, so this catch only receives what escapes that
                 * handling.
                 */
                public void run() {
                    try {
                        execute();
                    } catch (Exception localException) {
                    }
                }

                public void execute()throws Exception
                {
            // res is the object handed to onWarning and onSuccess; it carries whichever
            // SimplifiedMessage was set last, parsed or synthetic.
            IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
            factOut.setImplementationClassName(UserLocation_ActiveProfileService.ParametersOut.class.getName());
                    IServiceParametersOut res = factOut.create();
                    InputStream source = null;
                    try
                    {
                        // With base B and api A the result is B + "json/exec/" + A +
                        // "/soa.api.user.location.active-profile"; String.valueOf turns a null
                        // base into the text "null".
                        String url = 
                        new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi())
                        .append("/soa.api.user.location.active-profile").toString();
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        
                        // ParametersIn always returns a two-element array here, so for it this
                        // block always runs.
                        String[] aParameterNames = p_mapIn.getParametersNames();
                        if (aParameterNames != null) {
                            // The getter's type is String, so the class-name test passes whenever
                            // the value is non-null; for example longitude "2.35" with latitude
                            // null yields only the pair longitude=2.35. The pair names drop the
                            // "i_" prefix used in getParametersNames.
                            if ((((UserLocation_ActiveProfileService.ParametersIn)p_mapIn).getLongitude() != null) && (((UserLocation_ActiveProfileService.ParametersIn)p_mapIn).getLongitude().getClass().getName().equals("java.lang.String")))
                            {
                                params.add(new BasicNameValuePair("longitude", ((UserLocation_ActiveProfileService.ParametersIn)p_mapIn).getLongitude().toString()));
                            }

                            if ((((UserLocation_ActiveProfileService.ParametersIn)p_mapIn).getLatitude() != null) && (((UserLocation_ActiveProfileService.ParametersIn)p_mapIn).getLatitude().getClass().getName().equals("java.lang.String")))
                            {
                                params.add(new BasicNameValuePair("latitude", ((UserLocation_ActiveProfileService.ParametersIn)p_mapIn).getLatitude().toString()));
                            }

                        }

                        Gson gson = new Gson();
                        // A null stream falls to the final else branch, which reports a synthetic
                        // error rather than parsing.
                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), 
                                p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                        if (source != null) {
                            try {
                                // The whole stream is read into a string before parsing; if Gson
                                // yields null or throws, the dereference below fails and the catch
                                // further down reports a synthetic error.
                                UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage.class);
                                ((UserLocation_ActiveProfileService.ParametersOut)res).setMessage(response);
                                // getResponse, getMessageCode and getMessage come from Bean, not
                                // from SimplifiedMessage; a response other than ERROR, WARNING or
                                // OK leads to no callback at all.
                                if ("ERROR".equals(response.getResponse()))
                                {
                                    // Without a token, or with any other code, the error goes
                                    // straight to the listener in the else branch below.
                                    if (("1006".equals(response.getMessageCode())) && (auth.getToken() != null)) {
                                        // Log in again with the current user type and retry the request once
                                        switch (auth.getUserType())
                                        {
                                        // A user type matching none of these cases skips the login
                                        // but the request is still retried.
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

                                        // The first stream is closed here because source is
                                        // reassigned next, and the finally blocks only close the
                                        // latest stream.
                                        try { source.close(); } catch (Exception e) { }
                                        // getToken is read again after the login, so the retry
                                        // carries whatever token the login left on auth.
                                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), 
                                                p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                                        // A null stream on the retry is reported as an error.
                                        if (source != null)
                                            try {
                                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source), UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage.class);
                                                ((UserLocation_ActiveProfileService.ParametersOut)res).setMessage(response);
                                                // Dispatch repeats the first pass, but a second 1006
                                                // error goes straight to onError, so at most one
                                                // retry happens.
                                                if ("ERROR".equals(response.getResponse()))
                                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                                else if ("WARNING".equals(response.getResponse()))
                                                    listener.onWarning(res);
                                                else if ("OK".equals(response.getResponse()))
                                                    listener.onSuccess(res);
                                            } catch (Exception e) {
                                                // The synthetic message sets only its text to
                                                // "ERROR"; its message code is not set here, so
                                                // onError receives whatever code SimplifiedMessage
                                                // holds by default.
                                                e.printStackTrace();
                                                UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage sm = new UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                ((UserLocation_ActiveProfileService.ParametersOut)res).setMessage(sm);
                                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                            } finally {
                                                // Closes the retry stream once its reply has been
                                                // handled, whether parsing succeeded or failed.
                                                if (source != null)
                                                    try { source.close(); } catch (Exception e) {
                                                    }
                                            }
                                        else {
                                            // A null stream on the retry is handled like a null
                                            // first stream.
                                            UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage sm = new UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage();
                                            sm.setMessage("ERROR");
                                            ((UserLocation_ActiveProfileService.ParametersOut)res).setMessage(sm);
                                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                        }
                                    }
                                    else
                                    {
                                        // Reached for any error code other than 1006, or for 1006
                                        // when no token is held.
                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                    }
                                } else if ("WARNING".equals(response.getResponse()))
                                    listener.onWarning(res);
                                else if ("OK".equals(response.getResponse()))
                                    listener.onSuccess(res); 
                            } catch (Exception e)
                            {
                                // Any failure while reading or parsing the first reply, including
                                // a null parse result, is turned into a synthetic ERROR message.
                                e.printStackTrace();
                                UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage sm = new UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                ((UserLocation_ActiveProfileService.ParametersOut)res).setMessage(sm);
                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            } finally {
                                if (source != null)
                                    try { source.close(); } catch (Exception e) {  }
                            }
                        }
                        else {
                            // The first request produced no stream, so no reply exists to parse.
                            UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage sm = new UserLocation_ActiveProfileService.ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((UserLocation_ActiveProfileService.ParametersOut)res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    }
                    catch (Exception e) {
                        // Catches failures outside the inner handling, such as URL building or
                        // retrieveGetStream throwing, and reports the fixed code "-1".
                        listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                    } finally {
                        // Final close of whichever stream source last referred to.
                        if (source != null)
                            try { source.close(); } catch (Exception e) { }
                    }
                }
            }
        }
    }

    /**
     * Built through NewInstance.getInputData and filled with fluent setters, for example
     * getInputData().setLongitude("2.35").setLatitude("48.85").execute(auth, listener).
     */
    static class ParametersIn implements IServiceParametersIn {
        /**
         * Shared by all instances and filled once by the static block below; keys are the
         * "i_"-prefixed parameter names.
         */
        private static HashMap<String, String> m_hmTypes = null;

        private boolean isAsync = false;

        private String scheduled = null;

        private String timezone = null;
        private String i_longitude = null;
        private String i_latitude = null;

        /**
         * Each call obtains a new Service from the factory and passes this object as the input
         * parameters.
         */
        public void execute(GeoQAuthenticate auth, ICallbackListener listener)
        {
            NewInstance.getInstance().execute(auth, this, listener);
        }

        /**
         * Returns null for any name not in the type map, for example "longitude" without the
         * prefix.
         */
        public String getParameterType(String p_strParameterName) {
            String strRes = null;
            if (m_hmTypes != null) strRes = m_hmTypes.get(p_strParameterName);

            return strRes;
        }

        public String[] getParametersNames() {
            String[] aStrRes = { "i_longitude", "i_latitude" };

            return aStrRes;
        }

        /**
         * Types are listed in the same order as getParametersNames.
         */
        public String[] getParametersTypes() {
            String[] aStrRes = { "java.lang.String", "java.lang.String" };

            return aStrRes;
        }

        /**
         * This flag is only forwarded to retrieveGetStream; whether work runs on a separate thread
         * depends on the listener's type instead.
         */
        public ParametersIn withAsynchronousExecution() {
            this.isAsync = true;
            return this;
        }

        /**
         * The cron pattern and the time zone below are forwarded unchanged with the request.
         */
        public ParametersIn withScheduleCron(String cronPattern) {
            this.scheduled = cronPattern;
            return this;
        }

        public ParametersIn withTimeZone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public boolean isAsync() {
            return this.isAsync;
        }

        public String getScheduled() {
            return this.scheduled;
        }

        public String getTimeZone() {
            return this.timezone;
        }

        public String getLongitude() {
            return this.i_longitude;
        }

        /**
         * Setters return this so calls can be chained; a null coordinate is simply left out of the
         * request.
         */
        public ParametersIn setLongitude(String p_i_longitude) {
            this.i_longitude = p_i_longitude; return this;
        }

        public String getLatitude() {
            return this.i_latitude;
        }

        public ParametersIn setLatitude(String p_i_latitude) {
            this.i_latitude = p_i_latitude; return this;
        }

        static {
            // Runs once when the class is loaded, before any getParameterType call can read the
            // map.
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_longitude", "java.lang.String");
            m_hmTypes.put("i_latitude", "java.lang.String");
            }
    }

    /**
     * Holds the reply of one execution; execute sets its message before any listener callback.
     */
    static class ParametersOut implements IServiceParametersOut {
        /**
         * Stays null until execute parses a reply or builds a synthetic error message.
         */
        private SimplifiedMessage message = null;

        public SimplifiedMessage getMessage() {
            return this.message;
        }

        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }

        /**
         * Gson fills these fields by JSON name, together with the response, message code and
         * message fields inherited from Bean that drive the dispatch.
         */
        public static class SimplifiedMessage extends Bean
        {
            private String type = null;

            private Authenticate authenticate = null;

            /**
             * The main payload of a successful reply.
             */
            private Location data = null;

            private String ticket = null;

            private Paging paging = null;

            public String getType()
            {
                return this.type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public Authenticate getAuthenticate() {
                return this.authenticate;
            }

            public void setAuthenticate(Authenticate authenticate) {
                this.authenticate = authenticate;
            }

            public Location getData() {
                return this.data;
            }

            public void setData(Location data) {
                this.data = data;
            }

            public String getTicket() {
                return this.ticket;
            }

            public void setTicket(String ticket) {
                this.ticket = ticket;
            }

            public Paging getPaging() {
                return this.paging;
            }

            public void setPaging(Paging paging) {
                this.paging = paging;
            }
        }
    }
}
