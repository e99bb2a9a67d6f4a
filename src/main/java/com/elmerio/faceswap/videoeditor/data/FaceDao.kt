/*
 * Room queries for the Face table. One-shot reads come back as Maybe or Single, live lists as
 * Observable that Room re-emits when the table changes, and writes as Completable that run when
 * subscribed.
 */
package com.elmerio.faceswap.videoeditor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

@Dao
interface FaceDao {


    /**
     * Completes without a value when no face has this id.
     */
    @Query("SELECT * FROM Face WHERE id = :faceId")
    fun load(faceId: String): Maybe<Face>

    @Query("SELECT * FROM Face ORDER BY creationTime DESC")
    fun watchAll(): Observable<List<Face>>

    @Query("SELECT * FROM Face ORDER BY lastUsedTime DESC")
    fun watchAllByLastUsedTime(): Observable<List<Face>>

    /**
     * REPLACE overwrites the whole row for an existing id, lastUsedTime included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(face: Face): Completable

    @Query(
        "UPDATE Face " +
                "SET " +
                "   lastUsedTime = :time " +
                "WHERE id = :faceId"
    )
    fun updateLastUsedTime(faceId: String, time: Long): Completable

    @Query("DELETE FROM Face")
    fun deleteAll(): Completable

    @Query("DELETE FROM Face WHERE id = :faceId")
    fun delete(faceId: String): Completable

    @Query("SELECT * FROM Face")
    fun loadAll(): Single<List<Face>>
}
