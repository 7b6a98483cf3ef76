// Stand-in for DBFlow's Kotlin extensions (DBFlow is not served by any reachable registry).
package com.raizlabs.android.dbflow.kotlinextensions

import com.raizlabs.android.dbflow.sql.language.Select
import kotlin.reflect.KClass

fun <T : Any> Select.from(table: KClass<T>) = from(table.java)
