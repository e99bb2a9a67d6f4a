/*
 * Room database for gifs, stars and faces, shared as one instance and upgraded step by step from
 * version 1 to 6. getInstance builds it once through buildDatabase, which registers every
 * migration so Room can chain them. The DAO accessors then give the per-table queries. Room checks
 * migrated tables against the entity classes, so column names, types and NOT NULL flags in this
 * SQL must match Gif, Star and Face.
 */
package com.elmerio.faceswap.videoeditor.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.elmerio.faceswap.videoeditor.util.StringListConverter

@Database(entities = [Gif::class, Star::class, Face::class], version = 6)
@TypeConverters(
    PersonsTypeConverter::class,
    StringListConverter::class
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun gifDao(): GifDao
    abstract fun starDao(): StarDao
    abstract fun faceDao(): FaceDao

    companion object {
        /**
         * Volatile so a thread that skips the lock in getInstance still sees a fully published
         * instance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Version 2 adds the Gif and Star tables; IF NOT EXISTS keeps this step from failing when
         * a table is already there.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `Gif` (`id` INTEGER NOT NULL, `video_id` TEXT NOT NULL, `path` TEXT NOT NULL, `webp_path` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `person_id` TEXT NOT NULL, PRIMARY KEY(`id`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS `Star` (`id` INTEGER NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            }
        }
        /**
         * Gif is rebuilt as Gif_new because persons replaces person_id. Each old person_id becomes
         * a one-entry list text with an empty preview_url: person_id abc gives
         * [{person_id:"abc",preview_url:""}]. The old table is then dropped and the copy renamed.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `Gif_new` (`id` INTEGER NOT NULL, `video_id` TEXT NOT NULL, `path` TEXT NOT NULL, `webp_path` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `persons` TEXT NOT NULL, PRIMARY KEY(`id`))");
                database.execSQL("INSERT INTO Gif_new (id, video_id, path, webp_path, width, height, persons) SELECT id, video_id, path, webp_path, width, height, '[{person_id:\"' || person_id || '\",preview_url:\"\"}]' as persons FROM Gif");
                database.execSQL("DROP TABLE Gif");
                database.execSQL("ALTER TABLE Gif_new RENAME TO Gif")
            }
        }
        /**
         * The empty-text default lets existing rows satisfy NOT NULL; the next step drops id2
         * again.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `Face` ADD `id2` TEXT NOT NULL DEFAULT ''");
            }
        }
        /**
         * Face is rebuilt without id2, and every existing face gets the versions list ["v1"].
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `Face_new` (`id` TEXT NOT NULL, `versions` TEXT NOT NULL, `sourceImageId` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `creationTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                database.execSQL("INSERT INTO Face_new (id, versions, sourceImageId, imageUrl, creationTime) SELECT id, '[\"v1\"]' as versions, sourceImageId, imageUrl, creationTime FROM Face");
                database.execSQL("DROP TABLE Face");
                database.execSQL("ALTER TABLE Face_new RENAME TO Face")
            }
        }
        /**
         * Existing faces start at 0, so they sort after any face with a later time in
         * watchAllByLastUsedTime.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Face ADD `lastUsedTime` INTEGER NOT NULL DEFAULT 0");
            }
        }

        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two databases.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: buildDatabase(context).also { instance = it }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // Stored under the name "database". When no registered path links the stored version
            // to 6, fallbackToDestructiveMigration lets Room drop and recreate the tables, losing
            // their rows.
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java, "database"
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
