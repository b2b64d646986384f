/*
 * Keeps the account credentials in the credentials SharedPreferences and the server's last login
 * reply in memory. The constructor loads the saved username and password, and tryLogin trims them
 * and sends them to the login endpoint. The parsed Login reply then drives isLoggedIn, the level
 * and group checks, and countExpiredDays. save writes the current credentials, and logout erases
 * them along with the login. Until tryLogin succeeds, every query that needs a login returns false
 * or -1.
 */
package com.ralvalor.newsinslow.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.interfaces.OnUserLoginListener;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class User {
    //Shared Preferences Keys
    private static final String SHARED_PREF="credentials";
    private static final String PREF_USERNAME="username";
    private static final String PREF_PASSWORD="password";

    //Subscription levels
    public static final String MAIN="main";
    public static final String GE="ge";
    public static final String ADVANCED="advanced";
    public static final String ADVANCED_PLUS="advanced+";
    public static final String SILVER="silver";
    public static final String AUDIO="audio";

    //Class fields
    private final SharedPreferences sp;
    private String username;
    private String password;
    /**
     * Null until a successful tryLogin, and null again after a rejected one or after logout;
     * isLoggedIn is only a null test on it.
     */
    private Login login;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username=username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password=password;
    }

    User(Context context){
        sp=context.getSharedPreferences(SHARED_PREF,0);
        username=sp.getString(PREF_USERNAME,"");
        password=sp.getString(PREF_PASSWORD,"");
    }

    /**
     * apply queues the write asynchronously, so it may not be on disk when this returns.
     */
    public void save(){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_USERNAME, getUsername());
        editor.putString(PREF_PASSWORD,getPassword());
        editor.apply();
    }

    public void tryLogin(Context context,
                         final OnUserLoginListener listener){
        NisApplication app=(NisApplication) context.getApplicationContext();

        // The trimmed values are kept in the fields, so a later save stores them without
        // surrounding spaces.
        username=username.trim();
        password=password.trim();

        // With either field empty no request is made and only onUserFinished is called; neither
        // onUserLoggedIn nor an error callback follows.
        if(username.length()==0 || password.length()==0){
            listener.onUserFinished();
            return;
        }

        HttpTaskDesc task=new HttpTaskDesc(app.constants.getApp("login"));
        task.addParameter("username",username);
        task.addParameter("password",password);

        Server.addTask(task, new ServerCallbackGson() {
            @Override
            public void run() {
                // A missing response or an unparseable body counts as a connection error, which is
                // separate from a rejected login.
                if(response==null || getGson(Login.class)==null) {
                    listener.onUserConnectionError();
                } else {
                    // The reply is accepted if the account is intermediate or advanced, or if
                    // reason is 0. Otherwise reason and message go to onUserError and login is
                    // cleared, so isLoggedIn stays false.
                    login=getGson(Login.class);

                    //Check for errors
                    if(login.intermediate ||
                            (login.advanced!=null && login.advanced) ||
                            login.reason==0) {
                        //Checking user language
                        if(login.language!=null)
                            Languages.setLanguage(login.language);
                        listener.onUserLoggedIn();
                    } else{
                        listener.onUserError(login.reason, login.message);
                        login=null;
                    }
                }
                // Runs after every outcome of the request: success, rejection or connection error.
                listener.onUserFinished();
            }
        });
    }

    public void logout(){
        //Update the shared preferences
        SharedPreferences.Editor editor=sp.edit();
        editor.remove(PREF_USERNAME);
        editor.remove(PREF_PASSWORD);
        editor.apply();

        //Detach the user
        login=null;
        username="";
        password="";
    }

    public boolean isIntermediate(){
        if(!isLoggedIn()) return false;
        return login.intermediate;
    }

    public boolean isAdvanced(){
        if(!isLoggedIn()) return false;
        return login.advanced!=null && login.advanced;
    }

    public boolean isLoggedIn(){
        return login!=null;
    }

    public boolean isCmServiceAccount(){
        return hasGroup("cm-service");
    }

    public boolean isCmNativeSpeaker(){return hasGroup("native-speaker");}

    public boolean hasLevel(String level){
        // True only when some subscription of the level covers the current date; -1 (no login or
        // unknown level) and any other count give false.
        return countExpiredDays(level,new Date())==0;
    }

    /**
     * Returns -1 with no login or no entry for the level, and 0 as soon as one subscription covers
     * date. Otherwise, when finding is set, it returns the smallest whole number of days since a
     * subscription ended, measured from now rather than from date. For example, ends 10 and 3 days
     * ago give 3. Without finding, an uncovered level returns the -666000 starting value.
     */
    public int countExpiredDays(String level, Date date, boolean finding){
        if(!isLoggedIn() || login.subscriptions.get(level)==null)
            return -1;

        long timestamp=new Date().getTime()/1000;
        int expiredDays=-666000;
        for(Login.Subscription subscription:login.subscriptions.get(level)){
            if(subscription.checkDate(date))
                return 0;

            if(finding) {
                // Integer division by 86400 seconds truncates, so an end 36 hours ago counts as 1
                // day, and an end in the future gives zero or a negative count.
                long expiredTime=(timestamp - subscription.end)/(60 * 60 * 24);
                if(expiredDays==-666000||expiredTime<expiredDays) {
                    expiredDays=(int) expiredTime;
                }
            }
        }

        return expiredDays;
    }

    public int countExpiredDays(String level, Date date) {
        return countExpiredDays(level,date,true);
    }

    /**
     * Exact, case-sensitive match against the groups list of the last accepted login; false when
     * not logged in.
     */
    private boolean hasGroup(String u){
        return isLoggedIn() && login.groups.contains(u);
    }

    //Subclasses
    private static class Login{
        /**
         * Rejection code from the server; tryLogin treats 0 as accepted and passes any other
         * value, with message, to onUserError.
         */
        @JsonAttribute
        Integer reason;
        @JsonAttribute
        String message;
        @JsonAttribute
        String language;
        @JsonAttribute
        ArrayList<String> groups;
        @JsonAttribute
        Boolean advanced;

        //Normal subscription
        @SerializedName("user")
        @JsonAttribute
        Boolean intermediate;
        /**
         * Maps a level name to its periods; a level may have several, and countExpiredDays checks
         * each one.
         */
        @JsonAttribute
        HashMap<String,Subscription[]> subscriptions;

        private static class Subscription{
            @JsonAttribute
            long begin;
            @JsonAttribute
            long end;

            /**
             * Covers a grace window from 7 days before begin to 1 day after end, both exclusive
             * and in Unix seconds. With begin 1,000,000 the window opens after 395,200; with end
             * 2,000,000 it closes before 2,086,400.
             */
            boolean checkDate(Date date){
                long timestamp=date.getTime()/1000;
                return timestamp>(begin -(60*60*24*7)) &&
                        timestamp<(end +(60*60*24));
            }
        }
    }
}
