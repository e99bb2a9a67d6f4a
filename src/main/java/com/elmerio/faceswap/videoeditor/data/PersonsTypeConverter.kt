/*
 * Turns a Person list into JSON text for Room and back, using Gson with a TypeToken so the element
 * type survives generic erasure.
 */
package com.elmerio.faceswap.videoeditor.data

import androidx.room.TypeConverter
import com.elmerio.faceswap.videoeditor.reface.Person
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PersonsTypeConverter {

    private val gson = Gson()
    private val listType = object : TypeToken<List<Person>>() {}.type

    @TypeConverter
    fun listToString(persons: List<Person>): String {
        return gson.toJson(persons)
    }

    @TypeConverter
    fun stringToList(data: String?): List<Person> {
        // Null or empty text reads as an empty list.
        if (data == null || data == "") {
            return emptyList()
        }
        return gson.fromJson(data, listType)
    }
}
