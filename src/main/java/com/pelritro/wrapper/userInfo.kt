/*
 * Keeps the app's local SQLite store, which holds one user-info row, a key-value table and a
 * first-in-first-out queue of server actions. Loading the object runs getDB. On first use getDB
 * creates the database and all four tables, and the object then compiles reusable statements
 * against them, so the order of the properties matters. Save methods make sure the single
 * user-info row exists, then update one column of it, and readUserInfo copies that row into
 * appStateMachine.
 */
package com.pelritro.wrapper

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

object userInfo {
    private var dbtemp: SQLiteDatabase? = null
    val db : SQLiteDatabase = getDB()

    /**
     * Compiled once and reused: each call rebinds the parameters, replacing the values from the
     * previous call.
     */
    val stmtSaveURLAction : SQLiteStatement = db.compileStatement("insert into SERVERACTIONS_TBL (ACTION_TYPE, ACTION_URL) values (?,?)")
    val stmtDeleteURLActionByNumber : SQLiteStatement = db.compileStatement("delete from SERVERACTIONS_TBL where ACTION_NUM = ?")
    val stmtWriteValueStatement : SQLiteStatement = db.compileStatement("insert into KEYVALUE_TBL values (?,?)")
    val stmtUpdateValueStatement: SQLiteStatement = db.compileStatement("update KEYVALUE_TBL set VAL = ? where KEYNAME = ?")

    fun getDB():SQLiteDatabase{
        if (dbtemp==null){
            createDB()
        }
        return dbtemp!!
    }

    fun createDB() : SQLiteDatabase?{
        val f = myApp!!.getDatabasePath("lucidw.db") ?: return null
        f.parentFile.mkdirs()
        System.err.println("DATABASE PATH = "+f.absolutePath)
        val d = SQLiteDatabase.openOrCreateDatabase(f, null)
        // This must come before doesTableExist, which calls getDB; while dbtemp is still null,
        // that call would run createDB again without end.
        dbtemp = d
        // All four tables are created together, so a missing USERINFO_TBL is taken to mean a fresh
        // database.
        if (!doesTableExist("USERINFO_TBL"))
        {
            d.execSQL("create table USERINFO_TBL (\nEMAIL TEXT,\nSERVERURL TEXT,\nDEPNAME TEXT,\nLOGINID TEXT,\nDEVID TEXT,\nAUTHKEY TEXT)")
            d.execSQL("create table KEYVALUE_TBL (\n KEYNAME TEXT PRIMARY KEY,\n VAL TEXT)")
            d.execSQL("create table SERVERACTIONS_TBL (\n     ACTION_NUM INTEGER PRIMARY KEY AUTOINCREMENT,\n     ACTION_TYPE TEXT,\n     ACTION_URL TEXT)")
            d.execSQL("create table LOCATION_TBL (\n TIMESTAPMP INTEGER,\n LAT REAL,\n LNG REAL)")
        }
        return d
    }

    fun doesTableExist(tableName: String):Boolean{
        // sqlite_master lists every table, so any row for the name means the table exists.
        val cursor = getDB().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
        if (cursor.moveToFirst())
        {
            cursor.close()
            return true
        }
        cursor.close()
        return false

    }

    fun readUserInfo(stateMachineObj:appStateMachine){
        val cursor = getDB().rawQuery("select EMAIL, SERVERURL, DEPNAME, LOGINID, DEVID, AUTHKEY from USERINFO_TBL", null)
        // Only the first row is read; with no row, the appStateMachine fields keep their earlier
        // values.
        if (cursor.moveToFirst()){
            appStateMachine.userEmail = cursor.getString(0)
            appStateMachine.serverURL = cursor.getString(1)
            appStateMachine.depName = cursor.getString(2)
            // LOGINID is written by saveUserName and read back here as userName.
            appStateMachine.userName = cursor.getString(3)
            appStateMachine.devId = cursor.getString(4)
            appStateMachine.authKey = cursor.getString(5)
        }
        cursor.close()
    }

    fun clearUserInfo(){
        getDB().execSQL("delete from USERINFO_TBL")
    }

    private fun ensureRowInUserInfoTbl(){
        val db = getDB()
        val cur = db.rawQuery("select count(*) from USERINFO_TBL",null)
        var cnt = 0
        if (cur.moveToFirst()){
            cnt = cur.getInt(0)
        }
        cur.close()
        // The save methods update without a where clause, so they change nothing on an empty
        // table; this blank row gives them one to change. Example: after clearUserInfo,
        // saveDevId("d1") inserts six empty strings, then sets DEVID, leaving ('', '', '', '',
        // 'd1', '').
        if (cnt <= 0){
            db.execSQL("insert into USERINFO_TBL values('','','','','','')")
        }
    }

    fun saveDevId(devId:String){
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set DEVID=?", arrayOf(devId))
    }

    fun saveAuthKey(authKey:String){
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set AUTHKEY=?", arrayOf(authKey))
    }

    fun saveUserEmail(email:String){
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set EMAIL=?", arrayOf(email))
    }

    fun saveServerURL(url:String){
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set SERVERURL=?", arrayOf(url))
    }

    fun saveUserName(uname:String){
        val db = getDB()
        ensureRowInUserInfoTbl()
        db.execSQL("update USERINFO_TBL set LOGINID=?", arrayOf(uname))
    }

    fun saveURLAction(actionType: String, sURL: String){
        stmtSaveURLAction.bindString(1,actionType)
        stmtSaveURLAction.bindString(2,sURL)
        stmtSaveURLAction.execute()
    }

    fun readFirstURLAction() : Triple<Int, String, String>?{
        // ACTION_NUM is AUTOINCREMENT, so it grows with each insert and the lowest number is the
        // oldest queued action; the method returns null when the queue is empty.
        val cursor = db.rawQuery("select ACTION_NUM, ACTION_TYPE, ACTION_URL from SERVERACTIONS_TBL order by ACTION_NUM limit 1",null)
        if (cursor.moveToFirst()){
            val res = Triple<Int, String, String>(cursor.getInt(0),cursor.getString(1), cursor.getString(2))
            cursor.close()
            return res
        }
        cursor.close()
        return null
    }

    fun deleteURLActionByNumber(actionNum: Int){
        stmtDeleteURLActionByNumber.bindLong(1,actionNum.toLong())
        stmtDeleteURLActionByNumber.execute()
    }

    fun readURLActionsCount() : Int{
        var res = 0
        val cursor = db.rawQuery("select count(*) from SERVERACTIONS_TBL",null)
        if (cursor.moveToFirst()){
            res = cursor.getInt(0)
        }
        cursor.close()
        return res
    }

    fun writeValue(key: String, value: String){
        // insert or update
        val v = readValue(key)
        if (v == null) {
            stmtWriteValueStatement.bindString(1,key)
            stmtWriteValueStatement.bindString(2,value)
            stmtWriteValueStatement.execute()
        }
        else {
            stmtUpdateValueStatement.bindString(1,value)
            stmtUpdateValueStatement.bindString(2,key)
            stmtUpdateValueStatement.execute()
        }
    }

    fun readValue(key: String) : String?{
        val cursor = db.rawQuery("select VAL from KEYVALUE_TBL where KEYNAME = ?",arrayOf(key))
        // At most one row matches because KEYNAME is unique; null means the key was never written.
        var v=  if (cursor.moveToFirst()) {
            cursor.getString(0)
        } else null
        cursor.close()
        return v
    }
}
