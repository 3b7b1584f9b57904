/*
 * Keeps the app's persistent state in one private SharedPreferences file: the signed-in user's
 * profile, tokens and cookie, one-shot UI and rating prompts, reading settings, and purchase,
 * download and update-time flags for each monument and tour pair. Each setter opens an editor,
 * writes one key and commits it synchronously before returning. Each getter returns a fixed
 * default when the key is absent. Per-tour keys are built by appending the monument id, an
 * underscore and the tour id to a prefix. Two checks look at files on the device instead, and
 * deleteAllPurchase walks every id pair that DBManager reports.
 */
package com.melravio.melravio.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.database.DBManager;

import java.io.File;

public class Preferences {
    /**
     * Opened once in the constructor; every getter and setter reads and writes this same file.
     */
    SharedPreferences preferences;
    Context ctx;

    public Preferences(Context prefscontext) {
        this.ctx = prefscontext;
        // The file name comes from PreferenceNames.name. MODE_PRIVATE limits the file to this app.
        preferences = ctx.getSharedPreferences(
                PreferenceNames.name, prefscontext.MODE_PRIVATE);
    }

    /**
     * Stores the raw string as given; isFirstTourFree only tests it for the exact value
     * "not_used".
     */
    public void setFirstTourFree(String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.firstFreeK, value);
        editor.commit();}

    /**
     * The default is an empty string, so this returns false until a caller stores "not_used".
     */
    public boolean isFirstTourFree(){return preferences.getString(PreferenceNames.firstFreeK,"").equals("not_used");}

    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.accessTokenK, accessToken);
        editor.commit();
    }

    public String getAccessToken() {
        // Returns an empty string when no token has been saved, so callers cannot tell a missing
        // token from an empty one.
        return preferences.getString(PreferenceNames.accessTokenK, "");
    }

    public void setProviderService(String provider) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.providerServiceK, provider);
        editor.commit();
    }

    public String getProviderService() {
        return preferences.getString(PreferenceNames.providerServiceK, "");
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.userIdK, userId);
        editor.commit();
    }

    public String getUserId() {
        return preferences.getString(PreferenceNames.userIdK, "");
    }

    public String getUserFirstName() {
        return preferences.getString(PreferenceNames.userFirstNameK, "");
    }

    public void setUserFirstName(String firstName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.userFirstNameK, firstName);
        editor.commit();
    }

    /**
     * Reads the key under PreferenceNames.userLastNameK; setUserLatName writes the same key.
     */
    public String getUserLatName() {
        return preferences.getString(PreferenceNames.userLastNameK, "");
    }

    public void setUserLatName(String lastName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.userLastNameK, lastName);
        editor.commit();
    }

    public String getUserEmail() {
        return preferences.getString(PreferenceNames.userEmailK, "");
    }

    public void setUserEmail(String email) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.userEmailK, email);
        editor.commit();
    }

    public String getPhotoPath() {
        return preferences.getString(PreferenceNames.userPhotoPathK, "");
    }

    public void setPhotoPath(String path) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.userPhotoPathK, path);
        editor.commit();
    }

    public String getPhotoUrl() {
        return preferences.getString(PreferenceNames.userPhotoUrlK, "");
    }

    public void setPhotoUrl(String photoUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.userPhotoUrlK, photoUrl);
        editor.commit();
    }


    //global sqlite database version.
    public int get_global_db_version() {
        // Returns 4 until update_global_db_version has stored a value.
        return preferences.getInt(PreferenceNames.global_db_ver_key, 4);
    }

    public void update_global_db_version(int version) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PreferenceNames.global_db_ver_key, version);
        editor.commit();

    }


    public boolean is_mon_db_downloaded(String mon_code){
        // Looks in the app's database folder, obtained from MyApp's current context rather than
        // ctx, for a file named after the code; for example, code "agra" checks
        // "agra_android.sqlite". No preference is read.
        File dbFile = MyApp.get_cur_cntxt().getDatabasePath(mon_code+"_android.sqlite");
        return (dbFile.exists());
    }



    public String getUpdate_time(int mon_id,int tour_id) {
        // The key is the prefix followed by the monument id, "_" and the tour id; for example, (7,
        // 3) gives "update_time_key7_3". The underscore keeps (1, 23) and (12, 3) apart.
        return preferences.getString(PreferenceNames.update_time_key + mon_id+"_"+tour_id,"");
    }

    public void setUpdate_time(int mon_id,int tour_id,String time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.update_time_key+mon_id+"_"+tour_id,time);
        editor.commit();
    }

    public boolean isMonument_img_copied() {
        // Stays false until set_Monument_img_copied runs, and no method here clears it.
        return preferences.getBoolean(PreferenceNames.monument_images,false);
    }


    public void set_Monument_img_copied() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.monument_images, true);
        editor.commit();

    }

    public boolean is_global_img_copied() {
        return preferences.getBoolean(PreferenceNames.global_images,false);
    }

    public void set_global_img_copied() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean( PreferenceNames.global_images,true);
        editor.commit();

    }

    // maps

    public boolean showHelpMap() {
        // Defaults to true, so the map help shows until setShowHelpMap stores false; no method
        // here sets it back to true.
        return preferences.getBoolean(PreferenceNames.showHelpMap_key, true);
    }

    public void setShowHelpMap() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.showHelpMap_key,false);
        editor.commit();
    }


    public boolean isTourPurchased(int mon_id, int tour_id){
        // Uses the same key scheme as the update time; for example, monument 2 and tour 5 gives
        // "tour_purchsed_key2_5".
        return preferences.getBoolean(PreferenceNames.tour_purchsed_key+mon_id+"_"+tour_id,false);
    }
    public void set_Tour_Purchased(int mon_id, int tour_id) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.tour_purchsed_key+mon_id+"_"+tour_id,true);
        editor.commit();
    }
    public void reSet_Tour_Purchased(int mon_id, int tour_id){
        SharedPreferences.Editor editor = preferences.edit();
        // Writes false instead of removing the key; isTourPurchased returns false either way.
        editor.putBoolean(PreferenceNames.tour_purchsed_key+mon_id+"_"+tour_id,false);
        editor.commit();
    }

    public boolean isTourDownloaded(int mon_id, int tour_id){
        return preferences.getBoolean(PreferenceNames.tour_download_key+mon_id+"_"+tour_id,false);
    }
    /**
     * The tour_id argument is not part of any key written here.
     */
    public void setTourDownloaded(int mon_id, int tour_id) {

        SharedPreferences.Editor editor = preferences.edit();

        // Marks tours 3, 4 and 5 of the monument as downloaded in one commit; for example, mon_id
        // 2 writes "tour_download_key2_3", "_4" and "_5". isTourDownloaded stays false for any
        // other tour id.
        editor.putBoolean(PreferenceNames.tour_download_key+mon_id+"_3",true);
        editor.putBoolean(PreferenceNames.tour_download_key+mon_id+"_4",true);
        editor.putBoolean(PreferenceNames.tour_download_key+mon_id+"_5",true);

        editor.commit();
        
    }
    // rating stuff
    public boolean should_Req_ForRating() {
        // Defaults to true, so a rating request stays due until set_should_ReqForRating stores
        // false.
        return preferences.getBoolean(PreferenceNames.requestRatingKey, true);
    }

    public void set_should_ReqForRating() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.requestRatingKey, false);
        editor.commit();
    }


    public boolean is_Reminder_Set_ForRating() {
        // Defaults to false and is only ever set to true here.
        return preferences.getBoolean(PreferenceNames.reminderSetForRatingKey, false);
    }

    public void setIsReminderforRating() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.reminderSetForRatingKey, true);
        editor.commit();
    }

    public int getCountOfReadMore() {
        return preferences.getInt(PreferenceNames.countOfReadMore_key, 0);
    }

    public void increaseCountOfReadMore() {
        SharedPreferences.Editor editor = preferences.edit();

        // Reads the current count and writes it back plus one; the first call moves it from 0 (the
        // default) to 1.
        editor.putInt(PreferenceNames.countOfReadMore_key, (getCountOfReadMore() + 1));
        editor.commit();
    }



    public void saveFilesPathIndevice(String filePath){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.filesPath, filePath);
        editor.commit();

    }

    public String getFilesPathInDevice(){
        return preferences.getString(PreferenceNames.filesPath,"");
    }

    public void clearFilePath(){
        SharedPreferences.Editor editor = preferences.edit();
        // Writes an empty string instead of removing the key, so getFilesPathInDevice returns ""
        // whether the path was cleared or never saved.
        editor.putString(PreferenceNames.filesPath, "");
        editor.commit();
    }

    public String isFirstTimeUser() {
        // The value is stored as the text "true" or "false" (see updateUser), and the default is
        // "true", so callers must compare strings.
        return preferences.getString(PreferenceNames.isFirstTimeUser,"true");
    }

    public void updateUser(boolean isFirstTimeUser) {
        SharedPreferences.Editor editor = preferences.edit();
        // Concatenating with "" turns the boolean into the text "true" or "false".
        editor.putString(PreferenceNames.isFirstTimeUser,""+isFirstTimeUser);
        editor.commit();
    }

    // reading settings
    public String getSelectedFontSize(){
        // Defaults to "medium"; any string a caller passes to the setter is stored without checks.
        return preferences.getString(PreferenceNames.selectedFontSize,"medium");
    }

    public void setSelectedFontSize(String selectedFontSize){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.selectedFontSize,selectedFontSize);
        editor.commit();
    }

    public String getSelectedTheme(){
        // Defaults to "light".
        return preferences.getString(PreferenceNames.selectedTheme,"light");
    }

    public void setSelectedTheme(String selectedTheme){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.selectedTheme,selectedTheme);
        editor.commit();
    }

    public String getDownloadingstatus(){
        // Also defaults to "light", the same default as the theme.
        return preferences.getString(PreferenceNames.downloadingstatus,"light");
    }

    public void setDownloadingstatus(String downloadingstatus){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.downloadingstatus,downloadingstatus);
        editor.commit();
    }

    // Dummy Screens
    public String getDummyHomeScreen(){
        // The default is the same text as the key, "showdummyHomeScreen"; the two dummy screen
        // getters below follow the same pattern.
        return preferences.getString(PreferenceNames.dummyHomeScreen, "showdummyHomeScreen");
    }

    public void setDummyHomeScreen(String dummyHomeScreen){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.dummyHomeScreen,dummyHomeScreen);
        editor.commit();
    }

    public String getDummyTourScreen(){
        return preferences.getString(PreferenceNames.dummyTourScreen, "showdummyTourScreen");
    }

    public void setDummyTourScreen(String dummyTourScreen){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.dummyTourScreen,dummyTourScreen);
        editor.commit();
    }

    public String getDummySiteScreen(){
        return preferences.getString(PreferenceNames.dummySiteScreen, "showdummySiteScreen");
    }

    public void setDummySiteScreen(String dummySiteScreen){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.dummySiteScreen,dummySiteScreen);
        editor.commit();
    }
    //To check if map tiles of any specified city is already downloaded or not.
    public Boolean is_city_MapTiles_Downloaded(String map_name){
        // Builds the path by appending MyApp's map folder path to the app-specific external files
        // directory. mkdirs creates that folder as a side effect before the check.
        File dir = new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_monument_map_dirPath());
        dir.mkdirs();
        File f = new File(dir,map_name);
        // True only if a file or folder with exactly map_name exists in that directory.
        return f.exists();
    }

    //when tiles are downloaded completely popup to download remaining tiles appears only once

    public boolean showRemainingTilesPopUp() {
        // Defaults to true; setshowRemainingTilesPopUp stores false so the popup is offered only
        // once.
        return preferences.getBoolean( PreferenceNames.showRemainingTilesPopUp, true);
    }

    public void setshowRemainingTilesPopUp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.showRemainingTilesPopUp,false);
        editor.commit();
    }

    public Boolean isAppOpenedFirstTime(){
        // Returns a boxed Boolean that defaults to true until setAppOpenedFirstTime stores false.
        return preferences.getBoolean(PreferenceNames.appOpened_key, true);
    }
    public void setAppOpenedFirstTime() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.appOpened_key,false);
        editor.commit();
    }

    public Boolean is_tour_OpenedFirstTime(){
        // Works like the app-opened flag, but under its own key for the first tour opening.
        return preferences.getBoolean(PreferenceNames.tourOpenedFirstTime, true);
    }
    public void set_tour_OpenedFirstTime() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceNames.tourOpenedFirstTime,false);
        editor.commit();
    }


    public void deleteAllPurchase() {
        String text = "Delete purchase monId TourId\n";
        // Both arrays come from DBManager's singleton. The loop pairs every monument id with every
        // tour id, whether or not the pair exists.
        int[] mIds = DBManager.getInstance().getAllMonumentIds();
        int[] tIds = DBManager.getInstance().getAallTourIds();

        for(int i=0;i<mIds.length;i++){
            for(int j=0;j<tIds.length;j++){
                // Each call commits on its own, so m monuments and t tours give m times t
                // synchronous writes. Pairs never purchased get an explicit false entry.
                reSet_Tour_Purchased(mIds[i],tIds[j]);
                // Adds one line per pair; for example, 2 monuments and 3 tours give 6 lines under
                // the heading.
                text += mIds[i]+"    "+tIds[j]+"\n";
            }
        }
        // Shows the whole list of reset pairs in one toast.
        MyApp.showToast(text,false);
    }

    /**
     * Holds the key strings and the file name. Interface fields are implicitly public static
     * final, so they are compile-time constants.
     */
    interface PreferenceNames {
        /**
         * The SharedPreferences file name; changing it would make every stored value appear
         * absent.
         */
        String name = "com.melravio.tajmahal";

        //local database version


        String global_db_ver_key = "global_db_ver_key";
        String update_time_key = "update_time_key";
        String monument_images = "monument_images";
        String global_images = "global_images";


        String showHelpMap_key = "showHelpMap_key";
        String tour_purchsed_key = "tour_purchsed_key";
        String tour_download_key = "tour_download_key";

        String requestRatingKey = "requestRatingKey";
        String reminderSetForRatingKey = "reminderSetForRatingKey";
        String countOfReadMore_key = "countOfReadMore_key";

        String accessTokenK = "accessTokenK";
        String providerServiceK = "providerServiceK";
        String userIdK = "userIdK";
        String userFirstNameK = "userFirstNameK";
        String userLastNameK = "userLastNameK";
        String userEmailK = "userEmailK";
        String userPhotoPathK = "userPhotoPathK";
        String userPhotoUrlK = "userPhotoUrlK";
        String filesPath = "filesPath";
        /**
         * This key's text is "true", the same as its getter's default value; the next six keys
         * likewise equal the defaults their getters use.
         */
        String isFirstTimeUser = "true";
        String selectedFontSize="medium";
        String selectedTheme ="light";
        String downloadingstatus ="0";
        String dummyHomeScreen = "showdummyHomeScreen";
        String dummyTourScreen = "showdummyTourScreen";
        String dummySiteScreen = "showdummySiteScreen";

        String showRemainingTilesPopUp = "showRemainingTilesPopUp";
        String firstFreeK = "firstFreeK";
        /**
         * Contains spaces, which SharedPreferences accepts as part of a key.
         */
        String appOpened_key = "App Opened first time";
        String tourOpenedFirstTime ="tourOpenedFirstTime";

        String cookie = "cookie";
        /**
         * Stored under the exact text shown; changing it would make any token already saved
         * unreadable.
         */
        String deviceToken = "deviceTioken";

    }
    /**
     * Replaces any stored cookie in a single synchronous commit; getCookie returns "" until one is
     * set.
     */
    public void setCookie(String cookie) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.cookie, cookie);
        editor.commit();
    }

    public String getCookie() {
        return preferences.getString(PreferenceNames.cookie, "");
    }

    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferenceNames.deviceToken, deviceToken);
        editor.commit();
    }

    public String getDeviceToken() {
        // Returns "" until setDeviceToken has stored a value.
        return preferences.getString(PreferenceNames.deviceToken, "");
    }
}
