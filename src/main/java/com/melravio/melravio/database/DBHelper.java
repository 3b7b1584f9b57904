package com.melravio.melravio.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melravio.melravio.app.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps one cached helper at a time.
 */
public class DBHelper extends SQLiteOpenHelper {

    private final Context appContext;
    private SQLiteDatabase myDatabase;
    private final String DB_PATH;
    private static DBHelper dbHelperInstance;
    // Set by onUpgrade: the asset copy is due once the helper's connection is closed.
    private boolean copyDue;

    private DBHelper(Context context, String db_name) {
        super(context, db_name, null, DATABASE_VERSION);
        this.appContext = context.getApplicationContext();
        DB_PATH=appContext.getDatabasePath(db_name).getParent()+"/";
    }

    /*********
     * getInstance
     * @return
     */
    public static DBHelper getInstance(Context context, String db_name){
        // Only the latest database name is cached; a different name replaces the held instance,
        // which is closed first.
        if(dbHelperInstance==null|| !dbHelperInstance.getDatabaseName().equals(db_name)){
            if(dbHelperInstance!=null){dbHelperInstance.close();}
            dbHelperInstance= new DBHelper(context, db_name);
        }
        return dbHelperInstance;
    }

    /**
     * Raising this triggers onUpgrade on existing installs, which overwrites the file with the
     * asset copy.
     */
    private static final int DATABASE_VERSION  = 4;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No code as the database already exists
    }

    /*
     * Creates the database if it does not exist yet and, for the global
     * database, copies it from the assets.
     * <exception> IOException
     *     :   It throws Exception if error occur while
     *     copying the database from assets
     *     to the databases folder where
     *     the Application looks for the database.
     * </exception>
     */
    public void createDataBase() throws IOException{
        // Checks only that the file exists, not that its contents are valid.
        if(!doesDBExist()){
            try {
                // Lets SQLiteOpenHelper create the databases folder and an empty file first, and
                // closes its connection; the global database is then copied over it. Other names
                // stay empty, because onCreate does nothing.
                getReadableDatabase();
                close();
                if(getDatabaseName().equals(MyApp.getGlobal_db_name())) {
                    copyDataBase();
                }
            } catch (IOException e) {
                // Copy failures surface as java.lang.Error, not as the declared IOException.
                throw new Error("Error copying database+"+e.toString());
            }
        } else {
            // Opening an older file runs onUpgrade; the copy it asks for replaces the file once
            // the helper's connection is closed.
            getReadableDatabase();
            if(copyDue){
                copyDue = false;
                close();
                copyDataBase();
            }
        }
    }

    /*
  <exception> SQLException
                              :   It throws exception if error occur
                              while opening the database.
                                               </exception>
*/
    public void openDataBase() throws SQLException{
        // Opens a separate read-write handle under DB_PATH, apart from the helper's own
        // connection.
        myDatabase = SQLiteDatabase.openDatabase(DB_PATH
                         + getDatabaseName(), null,
                 SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        // Closes both the handle from openDataBase and the helper's own connection.
        if(myDatabase != null){
            myDatabase.close();
        }
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change replaces the whole file, discarding local changes. The copy waits
        // for createDataBase: the file may not change under this open connection and its
        // transaction. Only names with an asset (the global database) go through createDataBase.
        copyDue = true;
    }

    /*
     * Returns true if the Database Exists else return false.
     */
    public boolean doesDBExist(){
        boolean exist = false;
        try{
            File dbFile = appContext.getDatabasePath(getDatabaseName());
            exist = dbFile.exists();
        }catch(SQLiteException e){}
        return exist;
    }

    /*
     * An internal method to copy the database
     * The database file is copied from the assets folder to the app's database folder
     */
    private void copyDataBase() throws IOException {
        String db_dir_name = "dbs";  // In which folder db files exists in assets directory
        // Source is assets/dbs/<database name>.
        InputStream myInput = appContext.getAssets().open(db_dir_name+"/"+getDatabaseName());
        File outPutFile=new File(DB_PATH);
        // mkdir creates only the last folder, not missing parents.
        if(!outPutFile.isDirectory()){outPutFile.mkdir();}
        outPutFile = new File(outPutFile,getDatabaseName());
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(outPutFile);
        } catch (Exception e) {
            throw e;
        }
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read reports end of stream.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
}
