/*
 * Reads and updates the app's SQLite data through one shared DBManager, covering a global database
 * (locations, countries, monuments, tours) and the database of the current monument (Tours, Site,
 * Cards, credits, FoodCourt, RestRooms, PhotoLocation). Every public query or update method first
 * calls manageDatabase with a database name taken from MyApp, which swaps the DBHelper when the
 * name differs, then openDatabase to put fresh handles into the shared read_db and write_db
 * fields. Overlapping calls therefore share, and can replace, the same helper and handles. Rows
 * are turned into data objects by cursor-mapping helpers, and each of these helpers closes its
 * cursor. Every current-monument method closes both handles and the helper before returning. Among
 * the global-database readers, only getAllMonuments does so; the others close just their cursor.
 */
package com.melravio.melravio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Cards;
import com.melravio.melravio.data.Credit;
import com.melravio.melravio.data.FoodCourt;
import com.melravio.melravio.data.Locations_G;
import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.data.PhotoLocation;
import com.melravio.melravio.data.RestRoom;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_G;
import com.melravio.melravio.data.Tour_M;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DBManager {

    /**
     * Lazily created shared instance. The Context captured when it is first built is kept from
     * then on, and later getInstance arguments are ignored.
     */
    private static DBManager dbManagerInstace;
    /**
     * Helper for whichever database manageDatabase was last asked for. It is replaced whenever a
     * method names a different database.
     */
    DBHelper dbHelper;
    /**
     * Set by openDatabase on every call and closed by closeDatabase. It points at the database
     * that the most recent call opened.
     */
    SQLiteDatabase read_db;
    /**
     * Public, so outside code can reach it, but it is overwritten by each call's openDatabase and
     * closed by the methods that call closeDatabase.
     */
    public SQLiteDatabase write_db;
    Context context;


    private String[] all_mon_columns= {
            MonumentColumns.id,
            MonumentColumns.code,
            MonumentColumns.description,
            MonumentColumns.image_name,
            MonumentColumns.latitude,
            MonumentColumns.longitude,
            MonumentColumns.live,
            MonumentColumns.name,
            MonumentColumns.location_id};

    /**
     * Only reachable through getInstance, which always passes an application context rather than
     * an Activity.
     */
    private DBManager(Context context){
        this.context =context;
    }

    /**
     * Makes dbHelper point at db_name. The current helper is reused only when its database name
     * equals db_name; otherwise DBHelper.getInstance supplies one for the new name. This keeps
     * switching between the global and monument databases cheap when the same one is asked for
     * twice in a row.
     */
    private void manageDatabase(String db_name){
        if(dbHelper == null || !dbHelper.getDatabaseName().equals(db_name))
            dbHelper = DBHelper.getInstance(context.getApplicationContext(),db_name);

        try {
           // Only the global database goes through createDataBase; monument databases are opened
           // directly.
           if(db_name.equals(MyApp.getGlobal_db_name()))
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            // The IOException is turned into an unchecked Error, so callers have no checked
            // exception to handle, and a failure here aborts the calling method.
            throw new Error("Unable to create database");
        }
        try {
            // Any SQLException is passed straight up unchanged to the public method's caller.
            dbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
    }

    /**
     * Requires manageDatabase to have run first, since both handles come from the current
     * dbHelper.
     */
    private void openDatabase(){
        read_db = dbHelper.getReadableDatabase();
        write_db = dbHelper.getWritableDatabase();
    }

    /**
     * Closes both handles fetched by openDatabase. It is called only after every cursor on them
     * has been closed.
     */
    private void closeDatabase(){
        read_db.close();
        write_db.close();
    }

    /**
     * Takes its context from MyApp.get_cur_cntxt(), so MyApp must already hold a current context
     * the first time this runs.
     */
    public static DBManager getInstance(){
        if(dbManagerInstace ==null){
            dbManagerInstace = new DBManager(MyApp.get_cur_cntxt().getApplicationContext());
        }
        return dbManagerInstace;
    }

    /**
     * If the instance already exists, the passed context is not used.
     */
    public static DBManager getInstance(Context context){
        if(dbManagerInstace ==null){
            dbManagerInstace = new DBManager(context.getApplicationContext());
        }
        return dbManagerInstace;
    }

    /**
     * Returns live locations with their country names, sorted by Locations_G's own ordering once
     * distances have been filled in from the user's position. If MyApp has no user location, the
     * list keeps the query's row order and distances are left unset.
     */
    public ArrayList<Locations_G> getLocations(){
        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();
        // Selects every location column plus countryname from the joined table. cursorToLocation
        // reads that extra column by its name.
        String colms[]={Tables.locations+".*", country_columns.name};
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // An inner join, so a location whose countryid has no matching countries row is left out
        // of the result.
        queryBuilder.setTables(Tables.locations + " INNER JOIN "+Tables.country +" ON "+Tables.locations+"."+location_columns.country_id+" = "+Tables.country+"."+country_columns.id);

        // Only rows whose live column equals 1 are kept. cursorToLocationList closes the cursor,
        // while the database handles stay open.
        ArrayList<Locations_G> locationsGs= cursorToLocationList(queryBuilder.query(read_db,colms,Tables.locations+"."+ location_columns.live+ " = 1",null,null,null,null));
        Location userLocation = MyApp.getInstance().get_User_Location();
        if(userLocation!=null){
            for (int i=0;i<locationsGs.size();i++){
                Locations_G locations_g=locationsGs.get(i);
                // An empty provider string is used; only the latitude and longitude are needed for
                // distanceTo.
                Location location= new Location("");
                location.setLatitude(locations_g.getLatitude());
                location.setLongitude(locations_g.getLongitude());
                // distanceTo returns metres as a float, and the int cast drops the fraction. For
                // example, 1234.9 m is stored as 1234.
                locations_g.setDistace((int)userLocation.distanceTo(location));
            }
            // Sorting happens only after every distance has been set, so any comparison that uses
            // distance sees complete values.
            Collections.sort(locationsGs);
        }
        return locationsGs;
    }


    /**
     * Maps every row to a Locations_G and then closes the cursor, so the cursor must not be used
     * afterwards. An empty cursor yields an empty list.
     */
    private ArrayList<Locations_G> cursorToLocationList(Cursor cursor){
        ArrayList<Locations_G> list = new ArrayList<>();
        if(cursor.getCount()!=0){
            // moveToFirst in the loop start positions the cursor at row 0 before the first read.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Locations_G g =   cursorToLocation(cursor);
                list.add(g);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Same as cursorToLocationList, but builds a Monument_G for each row; the cursor is closed on
     * return.
     */
    private ArrayList<Monument_G> cursorToMonumentList(Cursor cursor){
        ArrayList<Monument_G> list = new ArrayList<>();
        if(cursor.getCount()!=0){
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Monument_G g =   cursorToMonument(cursor);
                list.add(g);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Reads the current cursor row by column name, so the column order of the query does not
     * matter. live is true for any positive value.
     */
    private Locations_G cursorToLocation(Cursor cursor){
        Locations_G o = new Locations_G();
        o.setId(cursor.getInt(cursor.getColumnIndex(location_columns.id)));
        o.setName(cursor.getString(cursor.getColumnIndex(location_columns.name)));
        o.setLive((cursor.getInt(cursor.getColumnIndex(location_columns.live)) > 0));
        o.setLatitude(cursor.getDouble(cursor.getColumnIndex(location_columns.latitude)));
        o.setLongitude(cursor.getDouble(cursor.getColumnIndex(location_columns.longitude)));
        // countryname exists only in the joined query of getLocations. When the column is absent
        // (for example in get_location_by_Id), getColumnIndex returns -1 and the country name
        // stays unset.
        int temp = cursor.getColumnIndex("countryname");
        if(temp!=-1){
            o.setCountry_name(cursor.getString(temp));
        }
        o.setCountry_id(cursor.getInt(cursor.getColumnIndex(location_columns.country_id)));
        return o;
    }

    /**
     * Reads the current row by column name. A live value greater than 0 becomes true.
     */
    private Monument_G cursorToMonument(Cursor cursor){
        Monument_G o=new Monument_G();
        o.setId(cursor.getInt(cursor.getColumnIndex(MonumentColumns.id)));
        o.setName(cursor.getString(cursor.getColumnIndex(MonumentColumns.name)));
        o.setLive((cursor.getInt(cursor.getColumnIndex(MonumentColumns.live)) > 0));
        o.setLatitude(cursor.getDouble(cursor.getColumnIndex(MonumentColumns.latitude)));
        o.setLongitude(cursor.getDouble(cursor.getColumnIndex(MonumentColumns.longitude)));
        // image_name is optional in the cursor. When the column is missing, the image name is left
        // unset instead of failing.
        int temp = cursor.getColumnIndex(MonumentColumns.image_name);
        if(temp>-1){
            o.setImage_name(cursor.getString(temp));
        }
        o.setCode(cursor.getString(cursor.getColumnIndex(MonumentColumns.code)));
        o.setDescription(cursor.getString(cursor.getColumnIndex(MonumentColumns.description)));
        o.setLocation_id(cursor.getInt(cursor.getColumnIndex(MonumentColumns.location_id)));
        return o;
    }

    /**
     * Monuments whose location column equals id. The id is written directly into the selection
     * text, and the cursor is closed by cursorToMonumentList while the database stays open.
     */
    public ArrayList<Monument_G> getAllMonumenOfLocation(int id){
        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();
        return cursorToMonumentList(read_db.query(Tables.MONUMENTS, null, MonumentColumns.location_id + " = "+id,
                null, null, null, null));
    }

    /**
     * Tours of one monument from the global tours table, ordered by ascending Tour_Order so the
     * list follows the stored display order.
     */
    public ArrayList<Tour_G> getTourListOfMonument(int m_id) {

        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();
        return cursorToTourGList(read_db.query(Tables.Tours_G, null, TourGColumns.mon_id + " = "+m_id,
                null, null, null, TourGColumns.tour_Order+" ASC"));
    }

    /**
     * Maps every row with cursorToTourG and closes the cursor. No rows gives an empty list.
     */
    private ArrayList<Tour_G> cursorToTourGList(Cursor cursor) {
        ArrayList<Tour_G> list = new ArrayList<>();
        if(cursor.getCount()!=0){
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Tour_G g =   cursorToTourG(cursor);
                list.add(g);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Reads by column name. sku_android_usd is read as a double, while the duration fields are
     * kept as text.
     */
    private Tour_G cursorToTourG(Cursor cursor) {
        Tour_G o = new Tour_G();
        o.setId(cursor.getInt(cursor.getColumnIndex(TourGColumns.id)));
        o.setName(cursor.getString(cursor.getColumnIndex(TourGColumns.name)));
        o.setDescription(cursor.getString(cursor.getColumnIndex(TourGColumns.description)));
        o.setAudio_duration(cursor.getString(cursor.getColumnIndex(TourGColumns.audio_duration)));
        o.setIncluded_tours(cursor.getString(cursor.getColumnIndex(TourGColumns.included_tours)));
        o.setMon_id(cursor.getInt(cursor.getColumnIndex(TourGColumns.mon_id)));
        o.setSku_android(cursor.getString(cursor.getColumnIndex(TourGColumns.sku_android)));
        o.setSku_android_usd(cursor.getDouble(cursor.getColumnIndex(TourGColumns.sku_android_usd)));
        o.setTour_duration(cursor.getString(cursor.getColumnIndex(TourGColumns.tour_duration)));
        o.setTour_id_in_mon(cursor.getInt(cursor.getColumnIndex(TourGColumns.tour_id_in_mon)));
        o.setTour_order(cursor.getInt(cursor.getColumnIndex(TourGColumns.tour_Order)));
        return o;
    }

    /**
     * Sets Tour_IsPurchased to 1 for the tour whose Tour_id equals tour_id, in the current
     * monument's database. The id is passed as a bound argument. No matching row means nothing
     * changes.
     */
    public void updatePurchase(String tour_id ) {
        manageDatabase(MyApp.get_Current_Monument_db_name());
        openDatabase();

        ContentValues cv=new ContentValues();
        // The flag is stored as the text "1", which matches the string form that cursorToTour
        // reads back.
        cv.put(TourMColumns.Tour_IsPurchased, "1");
        write_db.update(Tables.Tours_G, cv, TourMColumns.Tour_id+" = ?", new String[]{String.valueOf(tour_id)});

        closeDatabase();
        dbHelper.close();
    }

    /**
     * Lists every tour of the current monument database by ascending Tour_Order. SQLite table
     * names are case-insensitive, so Tables.Tours_G ("tours") and Tables.Tours_M ("Tours") name
     * the same table here.
     */
    public ArrayList<Tour_M> getAllTours() {
        manageDatabase(MyApp.get_Current_Monument_db_name());

        openDatabase();
        ArrayList<Tour_M> toursList = new ArrayList<>();

        String selectQuery = "SELECT * FROM "+ Tables.Tours_G + " ORDER BY " + TourMColumns.Tour_Order + " ASC";

        Cursor cursor = read_db.rawQuery(selectQuery, null);
        cursor.getCount();
        // moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
               toursList.add(cursorToTour(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return toursList;
    }

    /**
     * Maps a row of the monument's Tours table by column name. Site, card and description fields
     * stay as the raw stored strings, and Show_Map becomes true for any positive value.
     */
    private Tour_M cursorToTour(Cursor cursor) {
        Tour_M tour=new Tour_M();
        tour.setTour_id(cursor.getInt(cursor.getColumnIndex(TourMColumns.Tour_id)));
        tour.setTour_Name(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Name)));
        tour.setTour_ShortName(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_ShortName)));
        tour.setTour_sites(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_sites)));
        tour.setTour_IsPurchased(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_IsPurchased)));
        tour.setMonument_id(cursor.getInt(cursor.getColumnIndex(TourMColumns.Tour_Monument_id)));
        tour.setTour_Order(cursor.getInt(cursor.getColumnIndex(TourMColumns.Tour_Order)));
        tour.setTour_Cards(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Cards)));
        tour.setIntroduction_SiteId(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Introduction_SiteId)));
        tour.setWrappingUp_SiteId(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_WrappingUp_SiteId)));
        tour.setTour_Image(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Image)));
        tour.setTour_Desc1(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Desc1)));
        tour.setTour_Desc2(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Desc2)));
        tour.setTour_Desc3(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Desc3)));
        tour.setTour_Desc4(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Desc4)));
        tour.setTour_Desc5(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Desc5)));
        tour.setTour_Cost(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Cost)));
        tour.setTour_Included(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Included)));
        tour.setTour_Show_Map(cursor.getInt(cursor.getColumnIndex(TourMColumns.Tour_Show_map)) > 0);
        tour.setTour_Start_Button(cursor.getString(cursor.getColumnIndex(TourMColumns.Tour_Start_button)));
        return tour;
    }

    /**
     * Returns every credits row of the current monument database, in the order the query gives
     * them.
     */
    public ArrayList<Credit> getAllCredits() {
        manageDatabase(MyApp.get_Current_Monument_db_name());
        openDatabase();
        ArrayList<Credit> CreditList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + Tables.TABLE_CREDITS;

        Cursor cursor = read_db.rawQuery(selectQuery, null);

        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                Credit credit = new Credit();
                // Columns are read by position 0, 1 and 2, so this depends on the credits table
                // keeping image, attribution and uncertainty as its first three columns.
                credit.setImage(cursor.getString(0));
                credit.setAttribution(cursor.getString(1));
                credit.setAttributionuncertainty(cursor.getString(2));
                // Adding credit to list
                CreditList.add(credit);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return CreditList;
    }

    /**
     * Every monument in the global database, with no live filter, mapped through cursorToMonument.
     * Unlike the other global readers, it closes the handles and the helper.
     */
    public List<Monument_G> getAllMonuments() {
        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();
        List<Monument_G> placesList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + Tables.MONUMENTS;

        Cursor cursor = read_db.rawQuery(selectQuery, null);

        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                // Adding places to list
                placesList.add(cursorToMonument(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return placesList;
    }

    /**
     * Fetches the Site rows named in SiteIds, a comma-and-space separated id list, and returns
     * them in the order the ids appear in that list. When isNotIntroSite is false, only the first
     * row is kept, and its id is taken from a different column.
     */
    public ArrayList<Site> getAllSitesOfAMonument(String SiteIds, boolean isNotIntroSite) {

        manageDatabase(MyApp.get_Current_Monument_db_name());
        openDatabase();

        // Builds the trimmed id list that the comparator below uses to find each site's position.
        String[] ids_in_array = SiteIds.split(",");
        ArrayList<String> ids = new ArrayList<>();
        for (int i=0;i<ids_in_array.length;i++){
            ids.add(ids_in_array[i].trim());
        }

        ArrayList<Site> placesList = new ArrayList<>();
        // Turns the list into quoted SQL literals. For example, "S1, S2" becomes "'S1','S2'". Only
        // a comma followed by exactly one space is split.
        SiteIds ="'"+ SiteIds.replaceAll(", ", "','")+"'";
        String selectQuery = "SELECT * FROM " + Tables.site + " WHERE Site_Id IN ("+SiteIds+")";

        Cursor cursor=read_db.rawQuery(selectQuery, null);

        // The two branches differ in which column supplies the site id and in how many rows are
        // read.
        if(isNotIntroSite) {
            // Loop through all rows and add to list
            if (cursor.moveToFirst()) {
                do {
                    Site site = new Site();
                    site.setMonumentId(cursor.getString(0));
                    site.setSiteName(cursor.getString(1));
                    site.setSiteImage(cursor.getString(2));
                    site.setSiteLatitude(cursor.getString(3));
                    site.setSiteLongitude(cursor.getString(4));
                    // The site id is read by position 10 here, and by position 12 in the other
                    // branch, so both depend on the Site table's column layout.
                    site.setSiteId(cursor.getString(10));
                    // Adding places to list
                    placesList.add(site);

                } while (cursor.moveToNext());
            }
        }
        else {
            // Intro site: only the first row is read
            if (cursor.moveToFirst()) {
                // After the first row, moveToNext moves to position 1, and the check 1 < 1 fails,
                // so the loop stops after one iteration.
                do {
                    Site site = new Site();
                    site.setMonumentId(cursor.getString(0));
                    site.setSiteName(cursor.getString(1));
                    site.setSiteImage(cursor.getString(2));
                    site.setSiteLatitude(cursor.getString(3));
                    site.setSiteLongitude(cursor.getString(4));
                    site.setSiteId(cursor.getString(12));

                    placesList.add(site);
                } while (cursor.moveToNext()&&(cursor.getPosition()<1));
            }

        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        // Put the sites in the order of the given id list; ids without a row leave no gap
        ArrayList<Site> returnSitList = new ArrayList<Site>(placesList);
        Collections.sort(returnSitList, new Comparator<Site>() {
            @Override
            public int compare(Site a, Site b) {
                // Orders sites by where their trimmed id sits in ids. For example, ids 7, 3, 5
                // with rows arriving as 5, 7, 3 give 7, 3, 5. A site id not found in the list gets
                // index -1 and sorts to the front.
                return ids.indexOf(a.getSiteId().trim()) - ids.indexOf(b.getSiteId().trim());
            }
        });
        return returnSitList;
    }

    /**
     * Runs the same IN query and the same row mapping as getAllSitesOfAMonument, but returns the
     * rows in query order without sorting them by the given ids.
     */
    public ArrayList<Site> getIntroWrapSitesOfAMonument(String SiteIds, boolean isNotIntroSite) {

        manageDatabase(MyApp.get_Current_Monument_db_name());
        openDatabase();

        ArrayList<Site> placesList = new ArrayList<>();
        // "A, B" becomes "'A','B'"; ids must be separated by a comma and one space to be split.
        SiteIds ="'"+ SiteIds.replaceAll(", ", "','")+"'";
        String selectQuery = "SELECT * FROM " + Tables.site + " WHERE Site_Id IN ("+SiteIds+")";

        Cursor cursor=read_db.rawQuery(selectQuery, null);

        if (isNotIntroSite) {
            // Loop through all rows and add to list
            if (cursor.moveToFirst()) {
                do {
                    Site site = new Site();
                    site.setMonumentId(cursor.getString(0));
                    site.setSiteName(cursor.getString(1));
                    site.setSiteImage(cursor.getString(2));
                    site.setSiteLatitude(cursor.getString(3));
                    site.setSiteLongitude(cursor.getString(4));
                    site.setSiteId(cursor.getString(10));
                    // Adding places to list
                    placesList.add(site);

                } while (cursor.moveToNext());
            }
        } else {
            // Intro site: only the first row is read
            if (cursor.moveToFirst()) {
                // In this branch the loop ends after the first row: once moveToNext reaches
                // position 1, the position test fails.
                do {
                    Site site = new Site();
                    site.setMonumentId(cursor.getString(0));
                    site.setSiteName(cursor.getString(1));
                    site.setSiteImage(cursor.getString(2));
                    site.setSiteLatitude(cursor.getString(3));
                    site.setSiteLongitude(cursor.getString(4));
                    site.setSiteId(cursor.getString(12));
                    placesList.add(site);
                } while (cursor.moveToNext() && (cursor.getPosition() < 1));
            }
        }



        cursor.close();
        closeDatabase();
        dbHelper.close();
        return placesList;
    }

    /**
     * Fetches the Cards rows whose Card_Id appears in CardIds, given as a comma-and-space list, in
     * query order.
     */
    public ArrayList<Cards> getAllCardsOfASite(String CardIds) {

        manageDatabase(MyApp.get_Current_Monument_db_name());
        openDatabase();

        ArrayList<Cards> cardList = new ArrayList<>();
        CardIds ="'"+ CardIds.replaceAll(", ", "','")+"'";
        String selectQuery = "SELECT * FROM " + Tables.card + " WHERE Card_Id IN ("+CardIds+")";

        Cursor cursor=read_db.rawQuery(selectQuery, null);

        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                Cards cards = new Cards();
                // Positions 0 to 7 are read by index, so this relies on the Cards table column
                // order. Only the linked tour id is looked up by name.
                cards.setCardTitle(cursor.getString(0));
                cards.setCardImage(cursor.getString(1));
                cards.setCardTextRead(cursor.getString(2));
                cards.setCardTextListen(cursor.getString(3));
                cards.setCardAudioFile(cursor.getString(4));
                cards.setSiteId(cursor.getString(5));
                cards.setCardShortDescription(cursor.getString(6));
                cards.setCard_Id(cursor.getString(7));
                // A NULL linked tour id becomes an empty string, so callers always get a non-null
                // value.
                if(cursor.isNull(cursor.getColumnIndex(CardsColumns.Card_Linked_Tour_Id))){
                    cards.setCard_linked_tour_id("");
                }else{
                    cards.setCard_linked_tour_id(cursor.getString(cursor.getColumnIndex(CardsColumns.Card_Linked_Tour_Id)));
                }
                // Adding card to list
                cardList.add(cards);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return cardList;
    }

    /**
     * Looks up one monument by id in the global database. Returns null when no row matches, and
     * the first row if several do.
     */
    public Monument_G getMonument(int id) {
        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();
        SQLiteDatabase db = read_db;
        Cursor cursor = db.query(
                Tables.MONUMENTS,
                null,
                MonumentColumns.id + " = "+id,
                null,
                null,
                null,
                null);
        // The finally block closes the cursor on both return paths, after the row has been copied
        // into a Monument_G. The database handles stay open.
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                return cursorToMonument(cursor);
            }
            else
                return null;
        } finally {
            cursor.close();
        }
    }


    /**
     * Looks up one location by id, without the country join, so the returned object carries no
     * country name. Returns null when there is no match.
     */
    public Locations_G get_location_by_Id(int id){
        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();
        SQLiteDatabase db = read_db;
        Cursor cursor = db.query(
                Tables.locations,
                null,
                location_columns.id + " = "+id,
                null,
                null,
                null,
                null);
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                return cursorToLocation(cursor);
            }
            else
                return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Table names used in the queries. Entries serve both the global database and the per-monument
     * databases.
     */
    public interface Tables {
        String locations ="locations";
        String MONUMENTS="monuments";
        String Tours_G ="tours";
        /**
         * Differs from Tours_G only in letter case, which SQLite does not distinguish in table
         * names.
         */
        String Tours_M ="Tours";
        String TABLE_CREDITS="credits";
        String site="Site";
        String card="Cards";
        String foodcort="FoodCourt";
        String TABLE_RESTROOMS="RestRooms";
        String TABLE_PHOTOLOCATIONS = "PhotoLocation";
        String country="countries";
    }

    /**
     * Names the three credits columns, although getAllCredits reads them by position.
     */
    public interface CreditColumns {

        String Image = "Image";
        String Attribution = "Attribution";
        String Attributionuncertainty = "Attributionuncertainty";
    }

    /**
     * Column names of the global monuments table. location_id holds the location id that
     * getAllMonumenOfLocation filters on.
     */
    public interface MonumentColumns {
        String id="id";
        String image_name="image_name";
        String code="monumentcode";
        String description="monumentdescription";
        String live="live";
        String name="monumentname";
        String location_id = "location";
        String latitude="latitude";
        String longitude="longitude";
    }

    /**
     * Columns of the global locations table. country_id is the join key against
     * country_columns.id.
     */
    public interface location_columns{
        String id ="id";
        String country_id="countryid";
        String live="live";
        String name="locationname";
        String latitude="latitude";
        String longitude="longitude";
    }
    /**
     * Columns of the countries table. name is also the extra column that cursorToLocation looks
     * for.
     */
    public interface country_columns{
        String id ="id";
        String live="live";
        String name="countryname";
        String code="countrycode";
        String language_code="languagecode";
    }

    /**
     * Columns of the global tours table. tour_id_in_mon ("tourid") is what getAallTourIds
     * collects, and tour_Order sets the ordering in getTourListOfMonument.
     */
    public interface TourGColumns {
        String id="id";
        String name="tourname";
        String description="tourdescription";
        String tour_id_in_mon="tourid";
        String mon_id="monumentid";
        String tour_duration="tourduration";
        String audio_duration="touraudio";
        String included_tours="includedtours";
        String tour_Order= "Tour_Order";
        String sku_android="sku_android";
        String sku_android_usd="sku_android_usd";
    }

    /**
     * Columns of a monument database's Tours table. Several keys map to names without the Tour_
     * prefix, for example Tour_Monument_id maps to "Monument_id".
     */
    public interface TourMColumns{
        String Tour_id = "Tour_id";
        String Tour_Name = "Tour_Name";
        String Tour_ShortName = "Tour_ShortName";
        String Tour_sites = "Tour_sites";
        String Tour_IsPurchased = "Tour_IsPurchased";
        String Tour_Monument_id = "Monument_id";
        String Tour_Order = "Tour_Order";
        String Tour_Cards = "Tour_Cards";
        String Tour_Introduction_SiteId = "Introduction_SiteId";
        String Tour_WrappingUp_SiteId = "WrappingUp_SiteId";
        String Tour_Image = "Tour_Image";
        String Tour_Desc1 = "Tour_Desc1";
        String Tour_Desc2 = "Tour_Desc2";
        String Tour_Desc3 = "Tour_Desc3";
        String Tour_Desc4 = "Tour_Desc4";
        String Tour_Desc5 = "Tour_Desc5";
        String Tour_Cost = "Tour_Cost";
        String Tour_Included = "Tour_Included";
        String Tour_Start_button = "Start_Button";
        String Tour_Show_map = "Show_Map";
    }

    /**
     * Site table column names. The site queries write Site_Id literally instead of using this
     * constant.
     */
    public interface SiteColumns {
        String Site_Id = "Site_Id";
        String Site_Name = "Site_Name";
        String Site_Image = "Site_Image";
        String Site_Latitude = "Site_Latitude";
        String Site_Longitude = "Site_Longitude";
        String MonumentId = "Monument_Id";
        String Site_order = "Site_order";
    }

    /**
     * Cards column names. Only Card_Linked_Tour_Id is used by name; the other card fields are read
     * by position.
     */
    public interface CardsColumns {

        String Card_Id = "Card_Id";
        String Card_Title = "Card_Title";
        String Card_Image = "Card_Image";
        String Card_Text_Read = "Card_Text_Read";
        String Card_Text_Listen = "Card_Text_Listen";
        String Card_Audio_File = "Card_Audio_File";
        String SiteId = "Site_Id";
        String CardShortDSescription = "Card_Short_Desc";
        String Card_Linked_Tour_Id = "Linked_Tour_Id";
    }

    public interface FoodCourtColumns {
        String FoodCourt_Id = "FoodCourt_Id";
        String FoodCourt_Latitude = "FoodCourt_Latitude";
        String FoodCourt_Longitude = "FoodCourt_Longitude";
    }

    public interface RestRoomColumns {
        String RestRoom_Id = "RestRoom_Id";
        String RestRoom_Latitude = "RestRoom_Latitude";
        String RestRoom_Longitude = "RestRoom_Longitude";
    }

    public interface PhotoLocationColumns {
        String PhotoLocation_Id = "PhotoLocation_Id";
        String PhotoLocation_Latitude = "PhotoLocation_Latitude";
        String PhotoLocation_Longitude = "PhotoLocation_Longitude";
    }


    /**
     * All food courts of the current monument, sorted by ascending FoodCourt_Id. The first three
     * columns are read by position as id, latitude and longitude strings.
     */
    public ArrayList<FoodCourt> getAllFoodCourts() {
        manageDatabase(MyApp.get_Current_Monument_db_name());
        openDatabase();

        ArrayList<FoodCourt> foodCourtList = new ArrayList<>();
        String selectQuery = "SELECT * FROM "+ Tables.foodcort + " ORDER BY " + FoodCourtColumns.FoodCourt_Id + " ASC";

        Cursor cursor = read_db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                FoodCourt foodCourt = new FoodCourt();
                foodCourt.setFoodCourtId(cursor.getString(0));
                foodCourt.setFoodCourtLatitude(cursor.getString(1));
                foodCourt.setFoodCourtLongitude(cursor.getString(2));
                foodCourtList.add(foodCourt);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return foodCourtList;
    }

    /**
     * All restrooms of the current monument, sorted by ascending RestRoom_Id. Positions 0 to 2 are
     * read as id, latitude and longitude.
     */
    public ArrayList<RestRoom> getAllRestRooms() {
        manageDatabase(MyApp.get_Current_Monument_db_name());

        openDatabase();

        ArrayList<RestRoom> restRoomsList = new ArrayList<>();
        String selectQuery = "SELECT * FROM "+ Tables.TABLE_RESTROOMS + " ORDER BY " + RestRoomColumns.RestRoom_Id + " ASC";

        Cursor cursor = read_db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                RestRoom restRoom = new RestRoom();
                restRoom.setRestRoomId(cursor.getString(0));
                restRoom.setRestRoomLatitude(cursor.getString(1));
                restRoom.setRestRoomLongitude(cursor.getString(2));
                restRoomsList.add(restRoom);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return restRoomsList;
    }

    /**
     * All photo locations of the current monument, sorted by ascending PhotoLocation_Id. Positions
     * 0 to 2 are read as id, latitude and longitude.
     */
    public ArrayList<PhotoLocation> getAllPhotoLocations() {
        manageDatabase(MyApp.get_Current_Monument_db_name());

        openDatabase();

        ArrayList<PhotoLocation> photoLocationsList = new ArrayList<>();
        String selectQuery = "SELECT * FROM "+ Tables.TABLE_PHOTOLOCATIONS + " ORDER BY " + PhotoLocationColumns.PhotoLocation_Id + " ASC";

        Cursor cursor = read_db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                PhotoLocation photoLocation = new PhotoLocation();
                photoLocation.setPhotoLocationId(cursor.getString(0));
                photoLocation.setPhotoLocationLatitude(cursor.getString(1));
                photoLocation.setPhotoLocationLongitude(cursor.getString(2));
                photoLocationsList.add(photoLocation);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        dbHelper.close();
        return photoLocationsList;
    }


    /**
     * Marks each listed tour as purchased, running one UPDATE per id with the id bound as an
     * argument. An empty list leaves the table unchanged but still opens and closes the database.
     */
    public void updateTours(ArrayList<String> tourIdsList) {
        manageDatabase(MyApp.get_Current_Monument_db_name());

        openDatabase();
        for (int i = 0; i < tourIdsList.size(); i++) {
            String selectQuery = "UPDATE "+Tables.Tours_G+" SET "+TourMColumns.Tour_IsPurchased+"= '1' WHERE "+TourMColumns.Tour_id+"=?";
            Cursor Tour_Cursor_M = write_db.rawQuery(selectQuery, new String[]{String.valueOf(tourIdsList.get(i))});
            // rawQuery only runs its statement when the cursor is first stepped, so moveToFirst is
            // what actually performs the UPDATE. Without it, no row would change.
            Tour_Cursor_M.moveToFirst();
            Tour_Cursor_M.close();
        }
        closeDatabase();
        dbHelper.close();
    }

    /**
     * Looks up one tour by Tour_id in the monument database. If no row matches, a blank Tour_M is
     * returned instead of null. If several rows match, the last one read wins.
     */
    public Tour_M getTourById(int id) {
        manageDatabase(MyApp.get_Current_Monument_db_name());

        openDatabase();

        Tour_M tour=new Tour_M();

        Cursor cursor=read_db.query(Tables.Tours_M, null, TourMColumns.Tour_id + " = "+id, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                tour = cursorToTour(cursor);
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        dbHelper.close();

        return tour;
    }

    /**
     * Ids of every monument in the global database, in query order. The array is sized from
     * getCount, so an empty table gives a zero-length array and the loop never runs.
     */
    public int[] getAllMonumentIds() {

        manageDatabase(MyApp.getGlobal_db_name());

        openDatabase();

        SQLiteDatabase db = read_db;
        String[] colms ={MonumentColumns.id};
        Cursor cursor = db.query(
                Tables.MONUMENTS,
                colms,
                null,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        int id[]= new int[cursor.getCount()];
        // i and the cursor advance together, so i never exceeds getCount() - 1 while rows remain.
        for (int i=0;!cursor.isAfterLast();i++){
            id[i] = cursor.getInt(cursor.getColumnIndex(MonumentColumns.id));
            cursor.moveToNext();
        }
        cursor.close();
        return id;
    }

    /**
     * The tourid value of every row in the global tours table, one entry per row, so duplicate ids
     * are kept. An empty table gives a zero-length array.
     */
    public int[] getAallTourIds() {
        manageDatabase(MyApp.getGlobal_db_name());
        openDatabase();

        SQLiteDatabase db = read_db;
        String[] colms ={TourGColumns.tour_id_in_mon};
        Cursor cursor = db.query(
                Tables.Tours_G,
                colms,
                null,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        int id[]= new int[cursor.getCount()];
        for (int i=0;!cursor.isAfterLast();i++){
            id[i] = cursor.getInt(cursor.getColumnIndex(TourGColumns.tour_id_in_mon));
            cursor.moveToNext();

        }
        cursor.close();
        return id ;
    }

}
