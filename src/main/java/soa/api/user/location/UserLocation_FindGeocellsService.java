/*
 * Calls the remote find-geocells operation with optional longitude, latitude, neighbours and depth
 * strings and reports the parsed reply to a callback listener. Callers fill a ParametersIn through
 * its fluent setters and call its execute, which obtains a Service from the factory. Service runs
 * a ConnectionRunnable on a single worker thread for AsyncCallbackListener instances, or on the
 * caller's thread otherwise. The runnable builds the request, reads the JSON reply into a
 * ParametersOut holding a SimplifiedMessage, and calls onSuccess, onWarning or onError. For
 * message code "1006" with a token present, it logs in again once according to the user type and
 * repeats the request.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public interface UserLocation_FindGeocellsService {

    /**
     * Static entry points: each call builds a new Service through the service factory rather than
     * reusing one.
     */
    static class NewInstance {
        /**
         * Creates a new Service and asks it for an empty ParametersIn; the cast holds because
         * Service names ParametersIn as the class to create.
         */
        public static ParametersIn getInputData() {
            return(ParametersIn)getInstance().getParemetersInInstance();
        }

        /**
         * Names Service as the class for the shared factory to build, then creates it, so the name
         * must be set before create is called.
         */
        public static IService getInstance() {
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }

        public static class Service implements IService {
            /**
             * Chooses the thread from the listener's type; the listener receives every outcome, so
             * nothing is returned to the caller.
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                try {
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
                    // For an AsyncCallbackListener this returns at once and the reply arrives
                    // later on the worker thread.
                    if(listener instanceof AsyncCallbackListener) {
                        // A one-thread pool per call; shutdown still lets the submitted task run
                        // to completion and then lets the thread end.
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.submit(runnable);
                        executor.shutdown();
                    }else {
                        runnable.execute();
                    }
                }catch(Exception ex) {
                    // Reached only if building or submitting the runnable fails, or if an
                    // exception escapes execute on the synchronous path; it reports the fixed code
                    // "-1".
                    listener.onError(new com.pelmerex.Error("-1","Connection error"));
                }
            }

            /**
             * The same factory pattern as getInstance: the implementation class name is set and
             * then create builds it.
             */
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
             * Holds one request's authentication, input and listener so the same work can run
             * either through run on a worker thread or directly through execute.
             */
            public class ConnectionRunnable implements Runnable {
                private GeoQAuthenticate auth = null;
                private IServiceParametersIn p_mapIn = null;
                private ICallbackListener listener = null;

                public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
                                          ICallbackListener listener) {
                    this.auth = auth;
                    this.p_mapIn = p_mapIn;
                    this.listener = listener;
                }

                /**
                 * Thread entry point; any exception escaping execute is discarded here, so on the
                 * async path the listener hears only what execute reports itself.
                 */
                public void run() {
                    try {
                        execute();
                    }catch(Exception ex) {
                    }
                }

                /**
                 * Performs the request, at most one login-and-retry, and dispatches to the
                 * listener. Every path that reaches a listener call first stores the
                 * SimplifiedMessage it used in res, so the ParametersOut passed to onWarning or
                 * onSuccess holds the parsed reply.
                 */
                public void execute() throws Exception {
                    //Create instance of out response
                    IServiceParametersOutFactory.ServiceParametersOutFactory fact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    fact.setImplementationClassName(ParametersOut.class.getName());
                    IServiceParametersOut res = fact.create();

                    InputStream source = null;

                    // The URL is the base URL, then "json/exec/", the API name and the operation
                    // path; a base "B/" and API "A" give
                    // "B/json/exec/A/soa.api.user.location.find-geocells". A null base URL becomes
                    // the text "null" through String.valueOf.
                    try {
                        //Create URL to execute the service
                        String url = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/soa.api.user.location.find-geocells").toString();

                        //Create parameters to send to service
                        ArrayList<NameValuePair> params  = new ArrayList<NameValuePair>();
                        // p_mapIn is cast to ParametersIn below; any other IServiceParametersIn
                        // implementation throws ClassCastException, which the outer catch reports
                        // as "-1" "Connection error".
                        String[] aParameterNames = p_mapIn.getParametersNames();
                        if(aParameterNames != null) {
                            // Each of the four values is sent only when non-null; since the
                            // getters return String, the class-name test passes for any set value,
                            // and parameter order is longitude, neighbours, depth, latitude.
                            if(((ParametersIn)p_mapIn).getLongitude() != null && ((ParametersIn)p_mapIn).getLongitude().getClass().getName().equals("java.lang.String")) {
                                params.add(new BasicNameValuePair("longitude", (String)((ParametersIn)p_mapIn).getLongitude().toString()));
                            }
                            if(((ParametersIn)p_mapIn).getNeighbours() != null && ((ParametersIn)p_mapIn).getNeighbours().getClass().getName().equals("java.lang.String")) {
                                params.add(new BasicNameValuePair("neighbours", (String)((ParametersIn)p_mapIn).getNeighbours().toString()));
                            }
                            if(((ParametersIn)p_mapIn).getDepth() != null && ((ParametersIn)p_mapIn).getDepth().getClass().getName().equals("java.lang.String")) {
                                params.add(new BasicNameValuePair("depth", (String)((ParametersIn)p_mapIn).getDepth().toString()));
                            }
                            if(((ParametersIn)p_mapIn).getLatitude() != null && ((ParametersIn)p_mapIn).getLatitude().getClass().getName().equals("java.lang.String")) {
                                params.add(new BasicNameValuePair("latitude", (String)((ParametersIn)p_mapIn).getLatitude().toString()));
                            }
                        }

                        //Create gson parser
                        com.google.gson.Gson gson  = new com.google.gson.Gson();

                        //Retrieve input stream
                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

                        //If inputstream is not null convert it to string
                        if(source != null) {
                            try {
                                // Gson returns null for empty input, so a later
                                // response.getResponse() throws NullPointerException and lands in
                                // the parse-failure branch below.
                                ParametersOut.SimplifiedMessage response = null;
                                //Parse and create an SimplifiedMessage object with it
                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);

                                ((ParametersOut)res).setMessage(response);
                                // The response text picks the listener method: "ERROR" leads to
                                // onError, "WARNING" to onWarning, "OK" to onSuccess, and any
                                // other value calls no listener.
                                if("ERROR".equals(response.getResponse())) {
                                    // The login-and-retry runs only for code "1006" and only when
                                    // a token was present; other error codes go straight to
                                    // onError.
                                    if("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
                                        //Log in again according to the user type, then retry the request
                                        switch(auth.getUserType()) {
                                            // The switch refreshes the login through the method
                                            // that matches the user type; an unmatched type skips
                                            // the login but the request is still repeated.
                                            case GeoQAuthenticate.APPLICATION_USER_AUTH: {
                                                auth.getLogin().loginAsApplication();
                                                break;
                                            }
                                            case GeoQAuthenticate.REGISTERED_USER_AUTH: {
                                                auth.getLogin().loginAsUser();
                                                break;
                                            }
                                            case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: {
                                                auth.getLogin().loginAsDevice();
                                                break;
                                            }
                                            case GeoQAuthenticate.ANONYMOUS_AUTH: {
                                                auth.getLogin().loginAsAnonymous();
                                                break;
                                            }
                                        }

                                        // The first stream is closed before source is replaced,
                                        // because the finally blocks below close only the stream
                                        // source refers to at that point.
                                        try {source.close();}catch(Exception ex) {}
                                        // The retry reads the token again after login and reuses
                                        // the same URL and parameters; it runs once, so a second
                                        // "1006" reply is passed to onError.
                                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                                        if(source != null) {
                                            try {
                                                //Parse and create an SimplifiedMessage object with it
                                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                                                ((ParametersOut)res).setMessage(response);

                                                //Check the response code in order to launch the corresponding listener (failure, warning or success)
                                                if("ERROR".equals(response.getResponse())) {
                                                    // The retried reply is dispatched the same way as
                                                    // the first, with no further retry.
                                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                                }else if("WARNING".equals(response.getResponse())) {
                                                    listener.onWarning(res);
                                                }else if("OK".equals(response.getResponse())) {
                                                    listener.onSuccess(res);
                                                }
                                            }catch(Exception ex) {
                                                //If there's a parsing exception inform then onError method
                                                ex.printStackTrace();
                                                // On a parse failure of the retried reply, res gets
                                                // a fresh SimplifiedMessage whose message is set to
                                                // "ERROR", and the error passed on carries that
                                                // message and whatever code the fresh object holds.
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                ((ParametersOut)res).setMessage(sm);
                                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                            }finally {
                                                // This stream is closed here and again by the outer
                                                // finally blocks; the empty catches absorb any
                                                // failure of the repeated close.
                                                if(source != null) {
                                                    try {source.close();}catch(Exception ex) {}
                                                }
                                            }
                                        }else {
                                            //Inputstream is null, inform onError method
                                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                            // The retry got no stream, so the error is built from
                                            // a fresh message marked "ERROR", as in the other
                                            // failure paths.
                                            sm.setMessage("ERROR");
                                            ((ParametersOut)res).setMessage(sm);
                                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                        }
                                    }else {
                                        //Response was not ok, inform onError method
                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                    }
                                }else {
                                    //Check the response code in order to launch the corresponding listener (failure, warning or success)
                                    if("WARNING".equals(response.getResponse())) {
                                        // Reached for any response other than "ERROR"; only
                                        // "WARNING" and "OK" produce a callback.
                                        listener.onWarning(res);
                                    }else if("OK".equals(response.getResponse())) {
                                        listener.onSuccess(res);
                                    }
                                }
                            }catch(Exception ex) {
                                //If there's a parsing exception inform then onError method
                                ex.printStackTrace();
                                // Covers invalid JSON, a null reply and exceptions thrown by the
                                // listener in the branches above, all reported through onError.
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                ((ParametersOut)res).setMessage(sm);
                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            }finally {
                                // Closes the first stream, or the retry stream if it replaced it;
                                // closing an already closed stream is tolerated.
                                if(source != null) {
                                    try {source.close();}catch(Exception ex) {}
                                }
                            }
                        }else {
                            //Inputstream is null, inform onError method
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            // No stream was returned for the first request, so no retry is tried.
                            sm.setMessage("ERROR");
                            ((ParametersOut)res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    }catch(Exception ex) {
                        //If there's another exception inform then onError method
                        listener.onError(new com.pelmerex.Error("-1","Connection error"));
                    } finally {
                        // Last close for any path, including exceptions thrown before parsing
                        // began.
                        if(source != null) {
                            try {source.close();}catch(Exception ex) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Request input: four optional strings plus execution options (async flag, cron schedule, time
     * zone) that execute passes unchanged to the stream request. Setters and with-methods return
     * this so calls can be chained.
     */
    static class ParametersIn implements com.pelmerex.services.IServiceParametersIn {
        private boolean isAsync = false;
        private String scheduled = null;
        private String timezone = null;
        private String i_longitude;
        private String i_neighbours;
        private String i_depth;
        private String i_latitude;

        /**
         * Maps each field name to its type name; it is filled once when the class loads and only
         * read afterwards.
         */
        private static HashMap<String, String> m_hmTypes;

        static {
            m_hmTypes = null;
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_longitude", "java.lang.String");
            m_hmTypes.put("i_neighbours", "java.lang.String");
            m_hmTypes.put("i_depth", "java.lang.String");
            m_hmTypes.put("i_latitude", "java.lang.String");
        }

        /**
         * Runs the request through a newly created Service, passing this object as its input.
         */
        public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
            NewInstance.getInstance().execute(auth, this, listener);
        }

        /**
         * Returns the type name for a field name, or null for a name that is not one of the four
         * fields.
         */
        public String getParameterType(String parameter) {
            String strRes = null;
            if(m_hmTypes != null) {
                strRes = m_hmTypes.get(parameter);
            }
            return strRes;
        }

        /**
         * The names and types arrays are parallel, so index i of each describes the same field; a
         * new array is returned on each call.
         */
        public String[] getParametersNames() {
            String[] aStrRes = { "i_longitude", "i_neighbours", "i_depth", "i_latitude" };
            return aStrRes;
        }

        /**
         * All four entries are "java.lang.String", matching the values in m_hmTypes.
         */
        public String[] getParametersTypes() {
            String[] aStrRes = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
            return aStrRes;
        }

        /**
         * Sets the flag returned by isAsync, which is sent with the request; it does not decide
         * the thread, which depends only on the listener type.
         */
        public ParametersIn withAsynchronousExecution() {
            this.isAsync = true;
            return this;
        }

        /**
         * The pattern is stored as given, and null leaves the request unscheduled, the default.
         */
        public ParametersIn withScheduleCron(String cronPattern) {
            this.scheduled = cronPattern;
            return this;
        }

        public ParametersIn withTimeZone(String timezone) {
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
         * Longitude as the caller gave it; no parsing or range check is done before it is sent.
         */
        public String getLongitude() {
            return i_longitude;
        }

        public ParametersIn setLongitude(String p_i_longitude) {
            this.i_longitude = p_i_longitude;
            return this;
        }

        public String getNeighbours() {
            return i_neighbours;
        }

        public ParametersIn setNeighbours(String p_i_neighbours) {
            this.i_neighbours = p_i_neighbours;
            return this;
        }

        public String getDepth() {
            return i_depth;
        }

        public ParametersIn setDepth(String p_i_depth) {
            this.i_depth = p_i_depth;
            return this;
        }

        public String getLatitude() {
            return i_latitude;
        }

        public ParametersIn setLatitude(String p_i_latitude) {
            this.i_latitude = p_i_latitude;
            return this;
        }
    }

    /**
     * Result holder; execute replaces its message after each parse, so after a retry it holds the
     * second reply.
     */
    static class ParametersOut implements com.pelmerex.services.IServiceParametersOut {
        private SimplifiedMessage message = null;

        public SimplifiedMessage getMessage() {
            return message;
        }

        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }

        /**
         * Gson fills these fields from the JSON keys of the same names; keys with no matching
         * field are ignored, and absent keys leave the field null.
         */
        public static class SimplifiedMessage extends soa.api.common.services.Bean {
            private String type = null;
            private soa.api.common.services.Authenticate authenticate = null;
            /**
             * The geocells found, as a list of GeohashCell; it stays null when the reply has no
             * data key.
             */
            private List<soa.api.geohish.GeohashCell> data = null;
            private String ticket = null;
            private soa.api.common.services.Paging paging = null;
            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public soa.api.common.services.Authenticate getAuthenticate() {
                return authenticate;
            }

            public void setAuthenticate(soa.api.common.services.Authenticate authenticate) {
                this.authenticate = authenticate;
            }

            public List<soa.api.geohish.GeohashCell> getData() {
                return data;
            }

            public void setData(List<soa.api.geohish.GeohashCell> data) {
                this.data = data;
            }

            public String getTicket() {
                return ticket;
            }

            public void setTicket(String ticket) {
                this.ticket = ticket;
            }

            public soa.api.common.services.Paging getPaging() {
                return paging;
            }

            public void setPaging(soa.api.common.services.Paging paging) {
                this.paging = paging;
            }
        }
    }

}
