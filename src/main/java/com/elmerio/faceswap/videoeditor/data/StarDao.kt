/*
 * Room queries for starring gifs: a Star row keyed by a gif id marks that gif. The join queries
 * return matching Gif rows, newest star first, and re-emit when the tables change.
 */
package com.elmerio.faceswap.videoeditor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Observable

@Dao
interface StarDao {

    @Query("SELECT * FROM Star")
    fun watchStars(): Observable<List<Star>>

    /**
     * Whether any gif is starred; Room cannot read the query's rows as one Boolean.
     */
    fun watchAny(): Observable<Boolean> = watchStars().map { it.isNotEmpty() }

    @Query("SELECT * FROM Gif INNER JOIN Star USING (id) ORDER BY time DESC")
    fun watchAll(): Observable<List<Gif>>

    /**
     * id is the key of both tables, so this holds at most one gif; it is empty without both rows.
     */
    @Query("SELECT * FROM Gif INNER JOIN Star USING (id) WHERE id = :id ORDER BY time DESC")
    fun watch(id: Long): Observable<List<Gif>>

    /**
     * REPLACE on an existing id updates its time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(star: Star): Completable

    @Query("DELETE FROM Star WHERE id = :id")
    fun delete(id: Long): Completable

    @Query("DELETE FROM Star")
    fun deleteAll(): Completable
}
