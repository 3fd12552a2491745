/*
 * Room database over the three entity tables at schema version 4.
 */
package com.lorvaria.arbol

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Person::class, FamilyRelationship::class, PersonIdentityLink::class],
    version = 4,
    exportSchema = false
)
abstract class FamilyDatabase : RoomDatabase() { abstract fun familyDao(): FamilyDao }
