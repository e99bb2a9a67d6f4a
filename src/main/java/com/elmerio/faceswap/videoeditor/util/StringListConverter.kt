/*
 * Room type converter that stores a nullable string list as Gson JSON text in one column and
 * parses it back.
 */
package com.elmerio.faceswap.videoeditor.util

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class StringListConverter {
    private val gson = Gson()
    /**
     * The TypeToken keeps the List<String> element type, which erasure would otherwise lose for
     * Gson.
     */
    private val type: Type = object : TypeToken<List<String>>() {}.type

    @TypeConverter
    fun listToJson(value: List<String>?) = gson.toJson(value)

    @TypeConverter
    fun jsonToList(value: String) = gson.fromJson<List<String>>(value, type)
}
