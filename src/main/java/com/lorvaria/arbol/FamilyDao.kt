/*
 * Room access to people, relationships and identity links. Observed lists come back as Flows that
 * emit again when their tables change, and writes are suspend calls. Saves replace any row with
 * the same primary key. Trashing a person sets a flag in place, while removePersonForever deletes
 * the row. The three clear queries empty a table each before a restore.
 */
package com.lorvaria.arbol

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FamilyDao {
    @Query("SELECT * FROM people ORDER BY last_name, first_name")
    fun observePeople(): Flow<List<Person>>

    @Query("SELECT * FROM people WHERE id = :id LIMIT 1")
    suspend fun findPerson(id: String): Person?

    @Query("SELECT * FROM relations ORDER BY created_at")
    fun observeRelations(): Flow<List<FamilyRelationship>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun savePerson(person: Person)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveRelation(relation: FamilyRelationship)

    @Query("DELETE FROM relations WHERE id = :id") suspend fun removeRelation(id: String)
    /**
     * Removes every relationship where the person is at either end, as source or target.
     */
    @Query("DELETE FROM relations WHERE from_person = :id OR to_person = :id") suspend fun removeRelationsFor(id: String)
    @Query("UPDATE people SET trashed = :trashed, updated_at = :updatedAt WHERE id = :personId")
    suspend fun setLocalTrash(personId: String, trashed: Boolean, updatedAt: Long)
    @Query("DELETE FROM people WHERE id = :id") suspend fun removePersonForever(id: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveIdentityLink(link: PersonIdentityLink)
    @Query("SELECT * FROM person_identity_links")
    suspend fun identityLinks(): List<PersonIdentityLink>
    /**
     * Rows whose change would break a table constraint are left unchanged by OR IGNORE instead of
     * aborting the whole update.
     */
    @Query("UPDATE OR IGNORE person_identity_links SET old_id = :newId WHERE old_id = :oldId")
    suspend fun redirectIdentityLinks(oldId: String, newId: String)

    @Query("DELETE FROM people") suspend fun clearPeopleForRestore()
    @Query("DELETE FROM relations") suspend fun clearRelationsForRestore()
    @Query("DELETE FROM person_identity_links") suspend fun clearIdentityLinksForRestore()
}
