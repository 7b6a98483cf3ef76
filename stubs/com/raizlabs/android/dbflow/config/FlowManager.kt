// Stand-in for DBFlow (not served by any reachable registry): the calls this app makes, done over
// android.database.sqlite. A model class is a table named after the class, its fields are the
// columns and "id" is the autoincrement key, set on insert.
package com.raizlabs.android.dbflow.config

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

object FlowManager {
    private lateinit var helper: SQLiteOpenHelper
    private val createdTables = HashSet<Class<*>>()
    private val columnsByTable = HashMap<Class<*>, List<Field>>()

    fun init(context: Context) {
        if (::helper.isInitialized) helper.close()
        // This open helper creates nothing, and each table is made on first use in
        // getWritableDatabaseForTable. DBFlow's helper, by contrast, creates all known tables when
        // the database is created.
        helper = object : SQLiteOpenHelper(context, "fakecall.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {}
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        createdTables.clear()
    }

    fun <T> getWritableDatabaseForTable(table: Class<T>): SQLiteDatabase {
        val db = helper.writableDatabase
        if (createdTables.add(table)) {
            val columns = columns(table).filter { it.name != "id" }.joinToString("") { ", ${it.name}" }
            db.execSQL("CREATE TABLE IF NOT EXISTS ${table.simpleName} (id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
        }
        return db
    }

    fun <T> getModelAdapter(modelClass: Class<T>) = ModelAdapter(modelClass)

    internal fun columns(table: Class<*>): List<Field> = columnsByTable.getOrPut(table) {
        generateSequence<Class<*>>(table) { it.superclass }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }
                .toList()
    }

    /**
     * Only Long, Boolean and Date fields are converted here, and every other field is set from the
     * column's string. DBFlow converts each column to its field's type.
     */
    internal fun <T> read(table: Class<T>, cursor: Cursor): T {
        val model = table.getDeclaredConstructor().newInstance()
        for (field in columns(table)) {
            val index = cursor.getColumnIndex(field.name)
            if (index < 0 || cursor.isNull(index)) continue
            field.set(model, when (field.type) {
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getLong(index) != 0L
                Date::class.java -> Date(cursor.getLong(index))
                else -> cursor.getString(index)
            })
        }
        return model
    }
}

class ModelAdapter<T>(private val table: Class<T>) {
    private val idField = FlowManager.columns(table).first { it.name == "id" }

    fun insert(model: T, db: SQLiteDatabase) {
        val values = ContentValues()
        for (field in FlowManager.columns(table).filter { it.name != "id" }) {
            when (val value = field.get(model)) {
                null -> values.putNull(field.name)
                is Date -> values.put(field.name, value.time)
                is Boolean -> values.put(field.name, value)
                is Long -> values.put(field.name, value)
                else -> values.put(field.name, value.toString())
            }
        }
        idField.set(model, db.insertOrThrow(table.simpleName, null, values))
    }

    fun delete(model: T, db: SQLiteDatabase) {
        db.delete(table.simpleName, "id = ?", arrayOf(idField.get(model).toString()))
    }
}
