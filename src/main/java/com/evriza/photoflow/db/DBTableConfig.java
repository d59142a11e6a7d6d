/*
 * Database file name and schema version for the SQLite open helper.
 */
package com.evriza.photoflow.db;

public class DBTableConfig {
    public final static String DATABASE_NAME="sketch_bsq3.db";
    public static int TABLE_VERSION=2;
}
