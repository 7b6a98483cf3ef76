// Stand-in for DBFlow's query builder (DBFlow is not served by any reachable registry): select,
// from, where, order by and the two query calls, as SQL whose values are bound as parameters.
package com.raizlabs.android.dbflow.sql.language

import com.raizlabs.android.dbflow.config.FlowManager

object SQLite {
    fun select() = Select()
}

class Select {
    fun <T> from(table: Class<T>) = From(table)
}

class Property<T>(private val name: String) {
    fun eq(value: T) = Operator("$name = ?", value.toString())

    fun like(pattern: String) = Operator("$name LIKE ?", pattern)

    internal fun orderBy(ascending: Boolean) = name + if (ascending) " ASC" else " DESC"
}

class Operator(internal val sql: String, internal val value: String)

open class Where<T>(private val table: Class<T>, private val conditions: List<Operator>) {
    private var order: String? = null

    /**
     * A later call replaces the earlier order, whereas DBFlow adds each orderBy to its ORDER BY
     * list.
     */
    fun orderBy(property: Property<*>, ascending: Boolean): Where<T> {
        order = property.orderBy(ascending)
        return this
    }

    fun queryList(): MutableList<T> {
        val selection = if (conditions.isEmpty()) null else conditions.joinToString(" AND ") { it.sql }
        val cursor = FlowManager.getWritableDatabaseForTable(table).query(table.simpleName, null, selection,
                conditions.map { it.value }.toTypedArray(), null, null, order)
        cursor.use {
            val models = ArrayList<T>()
            while (it.moveToNext()) models.add(FlowManager.read(table, it))
            return models
        }
    }

    fun querySingle(): T? = queryList().firstOrNull()
}

class From<T>(private val table: Class<T>) : Where<T>(table, emptyList()) {
    fun where(vararg conditions: Operator) = Where(table, conditions.toList())
}
