/*
 * Runs one cm session: it authenticates the user, opens the pusher connection, and owns the
 * offers, schedule, setup, avatar and optional Twilio parts. initialise creates the parts and
 * starts a chain in which each step runs from the previous server reply. requestToken fetches a
 * token for the version, checkAuth validates it and returns a pusher key, and startPusher
 * connects. Every state change is pushed to offers and broadcast locally as EVENT_UPDATE. The
 * server callbacks first check that application.cm is still this object, so a replaced or stopped
 * session drops late replies; destroy tears all the parts down.
 */
package com.ralvalor.newsinslow.cm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.perform.TwilioService;
import com.ralvalor.newsinslow.cm.profile.Setup;
import com.ralvalor.newsinslow.cm.schedule.Schedule;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cm{
    public enum Version{
        /**
         * Each version carries the app path that requestToken uses to fetch its token; getUrl also
         * picks the server by version.
         */
        Intermediate("token/main"),
        Advanced("token/advanced");

        final String url;
        Version(String url){
            this.url=url;
        }
    }

    public enum State{
        /**
         * desc is the readable label returned by getDesc.
         */
        RequestingToken("Requesting Token..."),
        CheckingAuth("Authenticating..."),
        ConnectingPusher("Connecting..."),
        Connected("Online"),
        Disconnected("Disconnected"),
        Error("Unable to connect");

        final String desc;
        State(String d){desc=d;}
        public String getDesc(){return desc;}
    }

    /**
     * Body of the token reply; requestToken passes token on to checkAuth and copies source into
     * the source field.
     */
    static class JsonToken{
        @JsonAttribute
        String token;
        @JsonAttribute
        transient String source;
        JsonToken(String t){token=t;}
    }

    //Application
    private static final String TAG="com.ralvalor.newsinslow.cm.Cm";
    private final NisApplication application;

    //CM components
    public final Version version;

    Offers offers;
    Schedule schedule;
    Setup setup;
    /**
     * Null until the first setState, which initialise triggers through requestToken.
     */
    public State connectionState=null;
    PusherSocket pusher;
    Avatar avatar;

    /**
     * Created lazily by getTwilio and released by destroyTwilio or destroy.
     */
    private TwilioService twilio=null;
    public static final String EVENT_UPDATE="cm-update-event";

    //Other fields
    private String token;
    private String source;
    private int offerTimeout;

    Cm(NisApplication application){
        this.application=application;
        // Copies the application's version at construction, so cmVersion must already be set;
        // startCm sets it before starting the service.
        version=application.cmVersion;
    }

    void initialise(){
        // offers must exist before requestToken runs, because its first setState writes to offers.
        offers=new Offers(this);
        schedule=new Schedule(this);
        setup=new Setup(this);
        avatar=new Avatar(this);
        requestToken();
    }

    /**
     * Each part is stopped and nulled only if present, so a second destroy, or one before
     * initialise, does nothing more.
     */
    void destroy(){
        if(offers!=null){
            offers.destroy();
            offers=null;
        }

        if(schedule!=null){
            schedule.destroy();
            schedule=null;
        }

        if(setup!=null){
            setup.destroy();
            setup=null;
        }

        if(pusher!=null){
            pusher.stop();
            pusher=null;
        }

        if(avatar!=null){
            avatar.destroy();
            avatar=null;
        }

        destroyTwilio();
    }

    public TwilioService getTwilio() {
        if(twilio==null)
            twilio=new TwilioService(this);
        return twilio;
    }

    public void destroyTwilio() {
        if(twilio!=null) {
            twilio.destroy();
            twilio=null;
        }
    }

    public NisApplication getApplication(){
        return application;
    }

    public int getOfferCount(){
        // Reports 0 after destroy instead of failing.
        return offers==null ? 0 : offers.getOfferCount();
    }

    public HttpTaskDesc createRequest(String key){
        HttpTaskDesc task=new HttpTaskDesc(application.constants.getCm(key));
        task.setToken(token);
        return task;
    }

    /**
     * Guests get __guest__. Otherwise a username found in the token's middle dot-separated part
     * wins; for example, from a.b.c only b is decoded. The stored username is the fallback.
     */
    public String getUsername(){
        if(!application.user.isLoggedIn())
            return "__guest__";

        //Get the username from the token
        if(token!=null) {
            // The payload may be URL-safe Base64 ('-' and '_' for '+' and '/'): read both alphabets
            String payload = token.replaceAll("^.+?\\.|\\..+$", "").replace('-', '+').replace('_', '/');
            byte[] data = Base64.decode(payload, Base64.DEFAULT);
            // The non-greedy match stops at the first following double quote, so the name is taken
            // up to that quote.
            Matcher matcher = Pattern.compile("\"username\":\"(.*?)\"").matcher(new String(data));
            if (matcher.find())
                return matcher.group(1);
        }

        return application.user.getUsername();
    }

    public Offers getOffers(){
        return offers;
    }

    public Offer getActiveOffer(){
        return offers!=null ? offers.getActiveOffer() : null;
    }

    public Schedule getSchedule(){
        // Returns null while the schedule has no session, so callers get it only when hasSession
        // is true.
        return schedule.hasSession()?schedule:null;
    }

    public Setup getSetup(){
        return setup;
    }

    public String getUrl(String path){
        String intermediateUrl=application.constants.getIntServer(path);
        String advancedUrl=application.constants.getAdvServer(path);
        // Both addresses are computed, and the one matching version is returned; Advanced gets the
        // advanced server.
        return version==Version.Intermediate?intermediateUrl:advancedUrl;
    }

    public Avatar getAvatar(){
        return avatar;
    }

    public PusherSocket getPusher(){return pusher;}

    String getToken(){
        return token;
    }

    String getSource(){
        return source;
    }

    int getOfferTimeout(){
        return offerTimeout;
    }

    void setOfferTimeout(int timeout){
        offerTimeout=timeout;
    }

    void setState(State newState){
        if(iAmGoner())
            return;

        //Update offers connection state
        if(newState!=State.Connected){
            offers.lostConnection=new Date();
            offers.notifyHandshake(false);
        } else {
            offers.update(false);
        }

        //Update the total state
        connectionState=newState;
        sendUpdate();
    }

    void onPusherInit(){
        if(iAmGoner())
            return;

        offers.initialise();
        schedule.init();
        setup.init();
    }

    void onError(String msg){
        // Same test as iAmGoner. msg is not used, so every error maps to State.Error.
        if(application.cm!=this)
            return;

        setState(State.Error);
    }

    private boolean iAmGoner(){
        return application.cm!=this;
    }

    private void sendUpdate(){
        if(iAmGoner())
            return;

        // LocalBroadcastManager delivers the intent only to receivers inside this app process.
        LocalBroadcastManager.getInstance(application)
                .sendBroadcast(new Intent(EVENT_UPDATE));
    }

    private void requestToken(){
        setState(State.RequestingToken);

        // The token path depends on version. Credentials are added only in Normal mode; other
        // modes send the bare request.
        HttpTaskDesc task=new HttpTaskDesc(application.constants.getApp(version.url));

        //Add user credentials in normal mode
        if(application.getMode()==NisApplication.Mode.Normal){
            task.addParameter("username",application.user.getUsername());
            task.addParameter("password",application.user.getPassword());
        }

        Server.addTask(task,new ServerCallbackGson() {
            @Override
            public void run() {
                if(iAmGoner())
                    return;

                // A missing or unparseable reply ends in State.Error through onError.
                JsonToken json=getGson(JsonToken.class);
                if(json!=null){
                    checkAuth(json.token);
                    source=json.source;
                } else {
                    onError("Invalid Token");
                }
            }
        });
    }

    private void checkAuth(final String userToken){
        setState(State.CheckingAuth);

        HttpTaskDesc task=new HttpTaskDesc(application.constants.getCm("checkAuth"));
        task.setToken(userToken);

        Server.addTask(task,new ServerCallbackGson() {
            @Override
            public void run() {
                if(iAmGoner())
                    return;

                String pusherKey=getGson(String.class,"pusherKey");
                if(pusherKey!=null){
                    // The token is stored only once the server returns a pusher key for it, so
                    // getToken and createRequest never see a rejected token.
                    token=userToken;
                    startPusher(pusherKey);
                } else {
                    onError("Could not authenticate the token");
                }
            }
        });
    }

    private void startPusher(String key){
        setState(State.ConnectingPusher);
        // The socket is stored before init, so getPusher and destroy can reach it while it
        // connects.
        pusher=new PusherSocket(this,key);

        pusher.init();
    }
}
