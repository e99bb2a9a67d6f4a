/*
 * Room queries for the Gif table. save with REPLACE overwrites a gif whose id is already stored,
 * and loadAll returns rows ordered by id.
 */
package com.elmerio.faceswap.videoeditor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface GifDao {

    @Query("SELECT * FROM Gif ORDER BY id")
    fun loadAll(): Single<List<Gif>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(gif: Gif): Completable

    @Query("DELETE FROM Gif")
    fun deleteAll(): Completable
}
