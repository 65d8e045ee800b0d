/*
 * Defines the SQLite schema of content.db and how it changes between schema versions. onCreate
 * builds every table with "create table if not exists", so it only adds tables that are absent.
 * onUpgrade drops the tables whose layout changed after the stored version and then calls
 * onCreate, which recreates them empty while leaving the other tables and their rows in place.
 * vod_movie_category, vod_progress and vod_terms are never dropped, so they keep their rows across
 * upgrades.
 */
package lorrevel.megaplay.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContentDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. A changed table also
     * needs a new "oldVersion < N" drop block, because "create table if not exists" never alters a
     * table that is already there.
     */
    public static final int DATABASE_VERSION = 32;
    public static final String DATABASE_NAME = "content.db";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are cumulative: every block whose bound exceeds the stored version runs. From
        // version 29, for example, the < 30, < 31 and < 32 blocks drop epg, category and
        // vod_movie, and all earlier blocks are skipped.
        if (oldVersion < 2) {
            db.execSQL("drop table if exists stream");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 3) {
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 4) {
            db.execSQL("drop table if exists stream");
            // stream_category is dropped here but is not among the tables onCreate creates.
            db.execSQL("drop table if exists stream_category");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 5) {
            db.execSQL("drop table if exists stream");
        }
        if (oldVersion < 7) {
            db.execSQL("drop table if exists category");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 8) {
            db.execSQL("drop table if exists stream");
        }
        if (oldVersion < 12) {
            db.execSQL("drop table if exists category");
            db.execSQL("drop table if exists stream");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 13) {
            db.execSQL("drop table if exists epg");
            db.execSQL("drop table if exists stream");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 14) {
            db.execSQL("drop table if exists epg");
            db.execSQL("drop table if exists stream");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 15) {
            db.execSQL("drop table if exists stream");
        }
        if (oldVersion < 16) {
            db.execSQL("drop table if exists epg");
            db.execSQL("drop table if exists stream");
            db.execSQL("drop table if exists config");
        }
        if (oldVersion < 17) {
            db.execSQL("drop table if exists epg");
            db.execSQL("drop table if exists stream");
        }
        if (oldVersion < 18) {
            db.execSQL("drop table if exists stream");
        }
        if (oldVersion < 21) {
            db.execSQL("drop table if exists vod_movie");
        }
        if (oldVersion < 23) {
            db.execSQL("drop table if exists vod_favorite");
        }
        if (oldVersion < 26) {
            db.execSQL("drop table if exists vod_category");
        }
        if (oldVersion < 28) {
            db.execSQL("drop table if exists vod_movie");
        }
        if (oldVersion < 30) {
            db.execSQL("drop table if exists epg");
        }
        if (oldVersion < 31) {
            db.execSQL("drop table if exists category");
        }
        if (oldVersion < 32) {
            db.execSQL("drop table if exists vod_movie");
        }

        // Recreates the dropped tables empty; tables that survived are left alone by "if not
        // exists".
        onCreate(db);
    }

    /**
     * Here oldVersion is above 32, so none of the drop blocks pass, nothing is dropped, and
     * onCreate only adds tables that are missing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // downgrades rebuild the tables the same way as upgrades
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The key (type, position) allows one row per position within a type. The same id may
        // appear under several positions.
        db.execSQL("create table if not exists category " +
                "(type     varchar(20), " +
                " id       varchar(20), " +
                " name     varchar(100)," +
                " icon     varchar(500)," +
                " isEvent  int," +
                " position int," +
                "primary key (type, position))");

        // The key (id, categoryId) lets one stream appear in several categories, one row for each.
        // added and watched default to 0 when an insert leaves them out.
        db.execSQL("create table if not exists stream " +
                "(id       varchar(20), " +
                " num      varchar(20), " +
                " name     varchar(100)," +
                " icon     varchar(500)," +
                " resource varchar(500)," +
                " categoryId varchar(20), " +
                " source   varchar(20), " +
                " added     long default 0," +
                " watched   long default 0," +
                " locked    int," +
                " archived  int, " +
                "primary key (id, categoryId))");

        // Movie ids are unique only within a source; (id, source) is the identity that
        // vod_favorite, vod_progress, vod_terms and vod_movie_category also use.
        db.execSQL("create table if not exists vod_movie " +
                "(id       int, " +
                " name     varchar(100)," +
                " name_normal   varchar(100)," +
                " name_original varchar(100)," +
                " icon     varchar(500)," +
                " source   varchar(20), " +
                " type     varchar(20), " +
                " uhd      int, " +
                " added    long default 0," +
                " released int default 0," +
                " airedFirst int default 0," +
                " airedLast  int default 0, " +
                "primary key (id, source))");

        db.execSQL("create table if not exists vod_category " +
                "(id        int primary key," +
                " name      varchar(100)," +
                " iconMovie varchar(500)," +
                "iconSerie varchar(500))");

        // This links a movie, through its (id, source) pair, to a vod_category id. With no primary
        // key, the schema does not reject a duplicate link.
        db.execSQL("create table if not exists vod_movie_category " +
                "(vod_movie_id       int," +
                " vod_movie_source   varchar(20)," +
                " vod_category_id    int) ");

        db.execSQL("create table if not exists vod_favorite " +
                "(id       int, " +
                " source   varchar(20), " +
                " added    long default 0, " +
                "primary key (id, source))");

        // At most one programme is stored per channel id and start time.
        db.execSQL("create table if not exists epg " +
                "(id        varchar(40), " +
                " start     long, " +
                " stop      long, " +
                " title        varchar(100)," +
                " description  varchar(500), " +
                " primary key (id, start))");

        // With no key, the schema does not keep code unique.
        db.execSQL("create table if not exists config " +
                "(code varchar(50)," +
                "value varchar(100))");

        // One progress row per (id, source). seriesId and seasonId are stored beside the position
        // and duration.
        db.execSQL("create table if not exists vod_progress " +
                "(id       int, " +
                " source   varchar(20), " +
                " progress long, " +
                " duration long, " +
                " watched  long, " +
                " seriesId int, " +
                " seasonId int, " +
                " primary key (id, source))");

        db.execSQL("create table if not exists vod_terms " +
                "(id       int, " +
                " source   varchar(20), " +
                " primary key (id, source))");
    }

    /**
     * The null factory selects the default cursor factory. On open, the helper compares
     * DATABASE_VERSION with the stored version to choose between onCreate, onUpgrade and
     * onDowngrade.
     */
    public ContentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // intentionally empty
    public static void init() {
    }
}
