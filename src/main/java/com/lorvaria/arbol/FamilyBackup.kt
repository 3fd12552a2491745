/*
 * Builds and restores password-encrypted backups of one account's family tree: people,
 * relationships, identity links and the photographs people refer to, all serialized into a single
 * JSON object. create reads the current rows from the DAO and loads each referenced photo through
 * LocalVault. It embeds the photos as Base64 and seals the JSON with AES-GCM, using a key derived
 * from the password and a fresh salt. check and restore both go through read, which verifies the
 * header, decrypts, and rejects a backup whose format or account id differs. restore validates
 * every cross-reference first, stages re-encrypted photos, replaces all tables in one transaction,
 * and only then moves the photos into place.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

object FamilyBackup {
    /**
     * Written as the file prefix and also fed to the cipher as additional authenticated data, so
     * the header is covered by the GCM tag.
     */
    private val MAGIC = "AGF-BACKUP-01".toByteArray(Charsets.US_ASCII)
    /**
     * Not stored in the file, so changing it makes existing backups fail to decrypt.
     */
    private const val ITERATIONS = 220_000
    /**
     * Limits the plaintext JSON in create; read allows 512 extra bytes for the magic, salt, IV and
     * tag (13 + 16 + 12 + 16 = 57 bytes).
     */
    private const val MAX_BACKUP_BYTES = 90_000_000

    /**
     * Counts returned by create, check and restore; photographs counts distinct photo names, not
     * people with photos.
     */
    data class Summary(
        val people: Int,
        val relations: Int,
        val photographs: Int
    )

    suspend fun create(
        context: Context,
        uri: Uri,
        db: FamilyDatabase,
        accountId: String,
        password: String
    ): Summary {
        val dao = db.familyDao()
        /**
         * first() takes one snapshot of each observed flow, so later edits are not included in
         * this backup.
         */
        val people = dao.observePeople().first()
        val relations = dao.observeRelations().first()

        val identityLinks = dao.identityLinks()

        val photos = JSONObject()
        /**
         * A blank name means no photo, and distinct stores a photo shared by several people only
         * once. A missing file or a name failing safePhotoName aborts the whole backup.
         */
        people
            .map(Person::photo)
            .filter(String::isNotBlank)
            .distinct()
            .forEach { photo ->
                val bytes = rawPhoto(context, accountId, photo)
                    ?: throw IllegalArgumentException(
                        "Falta una fotografía del árbol ($photo). Revisa el archivo original."
                    )
                photos.put(photo, Base64.getEncoder().encodeToString(bytes))
            }

        /**
         * Keys here must match those read back by read, restore, person and relation.
         */
        val content = JSONObject().apply {
            put("format", 1)
            put("accountId", accountId)
            put("persons", JSONArray().apply { people.forEach { put(it.toJson()) } })
            put("relations", JSONArray().apply { relations.forEach { put(it.toJson()) } })
            put(
                "identityLinks",
                JSONArray().apply {
                    identityLinks.forEach { link ->
                        put(
                            JSONObject()
                                .put("sourceAuthor", link.sourceAuthor)
                                .put("sourcePersonId", link.sourcePersonId)
                                .put("localPersonId", link.localPersonId)
                        )
                    }
                }
            )
            put("photos", photos)
        }

        val plain = content.toString().toByteArray(Charsets.UTF_8)
        /**
         * The size is checked before encryption so read's limit can always accept a file this
         * method wrote.
         */
        require(plain.size <= MAX_BACKUP_BYTES) { "El respaldo supera el tamaño admitido por esta versión" }
        /**
         * A new salt and IV for every backup give each file its own derived key and nonce; both
         * are stored in clear after the magic.
         */
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        /**
         * key also enforces the minimum password length, so a short password fails here, after all
         * photos were loaded.
         */
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(MAGIC)
        val encrypted = cipher.doFinal(plain)
        /**
         * Mode "wt" truncates any existing content at the uri; a null stream becomes an error.
         */
        context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
            output.write(MAGIC)
            output.write(salt)
            output.write(iv)
            output.write(encrypted)
            output.flush()
        } ?: error("No se pudo abrir el archivo")
        /**
         * Wipes the UTF-8 plaintext buffer once the ciphertext has been written.
         */
        plain.fill(0)
        return Summary(people.size, relations.size, photos.length())
    }

    /**
     * Runs the full decrypt and account check of read but touches neither the database nor the
     * files.
     */
    fun check(
        context: Context,
        uri: Uri,
        password: String,
        accountId: String
    ): Summary {
        val content = read(context, uri, password, accountId)
        return Summary(
            content.getJSONArray("persons").length(),
            content.getJSONArray("relations").length(),
            content.getJSONObject("photos").length()
        )
    }

    /**
     * Nothing is changed on disk or in the database until every check below has passed.
     */
    suspend fun restore(
        context: Context,
        uri: Uri,
        db: FamilyDatabase,
        accountId: String,
        password: String
    ): Summary {
        val content = read(context, uri, password, accountId)
        val people = content.getJSONArray("persons").objects().map(::person)
        val relations = content.getJSONArray("relations").objects().map(::relation)
        // identityLinks is optional in the JSON; when it is absent, no links are restored.
        val identityLinks = content.optJSONArray("identityLinks")?.objects()?.map { item ->
            PersonIdentityLink(
                sourceAuthor = item.getString("sourceAuthor"),
                sourcePersonId = item.getString("sourcePersonId"),
                localPersonId = item.getString("localPersonId")
            )
        } ?: emptyList()
        // Rejects duplicate person ids and an empty person list, so a restore never leaves the
        // tree with no people.
        require(
            people.map { it.id }.distinct().size == people.size &&
                people.isNotEmpty()
        ) { "El respaldo contiene personas duplicadas o está vacío" }
        val ids = people.map(Person::id).toSet()
        // Every relationship must point at restored people on both ends, and relationship ids must
        // be unique.
        require(
            relations.all { it.fromPerson in ids && it.toPerson in ids } &&
                relations.map(FamilyRelationship::id).distinct().size == relations.size
        ) { "El respaldo tiene parentescos inválidos" }
        // A link must target a restored person and carry non-blank source fields. Two links with
        // the same sourceAuthor and sourcePersonId are rejected even if their localPersonId values
        // differ.
        require(
            identityLinks.all {
                it.localPersonId in ids &&
                    it.sourceAuthor.isNotBlank() &&
                    it.sourcePersonId.isNotBlank()
            } &&
                identityLinks.distinctBy { it.sourceAuthor to it.sourcePersonId }.size == identityLinks.size
        ) { "El respaldo contiene equivalencias de personas incorrectas" }

        val photos = content.getJSONObject("photos")
        // A non-blank photo reference must have a valid name and an entry in the photos object.
        // Entries nobody references are still restored.
        people.forEach { person ->
            require(
                person.photo.isBlank() ||
                    (person.photo.safePhotoName() && photos.has(person.photo))
            ) {
                "El respaldo contiene referencias a fotografías ausentes o inválidas"
            }
        }
        // Every key is validated before decoding, so no file name outside the pattern is created.
        // Malformed Base64 throws an IllegalArgumentException.
        val decodedPhotos = photos.keys().asSequence().map { name ->
            require(name.safePhotoName()) { "Nombre de fotografía inválido" }
            name to Base64.getDecoder().decode(photos.getString(name))
        }.toMap()
        // This is the same directory that rawPhoto reads from during create.
        val photoDirectory = File(context.filesDir, "private/$accountId/photos")
        photoDirectory.mkdirs()
        // Photos are first written next to their targets and only moved in place after the database commit
        val staged = decodedPhotos.map { (name, bytes) ->
            val target = File(photoDirectory, name)
            val next = File(photoDirectory, "$name.restore")
            // The photo is re-encrypted for the account before staging, matching the form rawPhoto
            // expects to read back.
            next.writeBytes(LocalVault.encryptForAccount(accountId, bytes))
            target to next
        }
        try {
            // Tables are cleared with links first, then relations, then people. If any save
            // throws, the transaction rolls back and the finally block removes the staged files,
            // leaving old photos untouched.
            db.withTransaction {
                val dao = db.familyDao()
                dao.clearIdentityLinksForRestore()
                dao.clearRelationsForRestore()
                dao.clearPeopleForRestore()
                people.forEach { dao.savePerson(it) }
                relations.forEach { dao.saveRelation(it) }
                identityLinks.forEach { dao.saveIdentityLink(it) }
            }
            // A rename that fails, for example because the target already exists, falls back to
            // copy-and-delete.
            staged.forEach { (target, next) ->
                if (!next.renameTo(target)) {
                    next.copyTo(target, overwrite = true)
                    next.delete()
                }
            }
        } finally {
            // Removes staged files left by a failed transaction or copy; after a successful rename
            // the file is gone and delete just returns false.
            staged.forEach { (_, next) -> next.delete() }
        }
        return Summary(people.size, relations.size, decodedPhotos.size)
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256. It is used by both create and read, so
     * both enforce the six-character minimum.
     */
    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        require(password.length >= 6) { "La contraseña debe tener al menos 6 caracteres" }
        val chars = password.toCharArray()
        val spec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        return try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            SecretKeySpec(bytes, "AES")
        } finally {
            // Clears the char copy and the spec's password even when derivation throws.
            chars.fill('\u0000')
            spec.clearPassword()
        }
    }

    private fun read(
        context: Context,
        uri: Uri,
        password: String,
        accountId: String
    ): JSONObject {
        // Reads in chunks and stops as soon as the total would pass MAX_BACKUP_BYTES + 512, so an
        // oversized file is never fully buffered.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > MAX_BACKUP_BYTES + 512) {
                    throw IllegalArgumentException("Archivo demasiado grande")
                }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: error("No se pudo leer el respaldo")
        // Layout: magic, 16-byte salt, 12-byte IV, then the AES-GCM ciphertext with its 16-byte tag
        require(bytes.size >= MAGIC.size + 16 + 12 + 16 && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            "Archivo no reconocido"
        }
        // With the 13-byte magic, the salt spans bytes 13 to 29 and the IV spans 29 to 41. The
        // ciphertext starts at 41.
        val salt = bytes.copyOfRange(MAGIC.size, MAGIC.size + 16)
        val iv = bytes.copyOfRange(MAGIC.size + 16, MAGIC.size + 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(MAGIC)
        val plain = try {
            // doFinal checks the tag over the magic and the ciphertext. A wrong password and an
            // altered byte both raise AEADBadTagException, reported with one message.
            cipher.doFinal(bytes, MAGIC.size + 28, bytes.size - MAGIC.size - 28)
        } catch (_: AEADBadTagException) {
            throw IllegalStateException("Contraseña incorrecta o respaldo dañado")
        }
        // The decrypted bytes and the raw file buffer are zeroed whether or not parsing succeeds.
        val content = try {
            JSONObject(String(plain, Charsets.UTF_8))
        } finally {
            plain.fill(0)
            bytes.fill(0)
        }
        // These checks run only after decryption because both values live inside the encrypted
        // JSON.
        require(content.getInt("format") == 1) { "Versión de respaldo incompatible" }
        require(content.getString("accountId") == accountId) {
            "Este respaldo pertenece a otra cuenta. No se pueden mezclar cuentas."
        }
        return content
    }

    /**
     * Returns null for a name that fails safePhotoName or a path that is not a regular file;
     * create turns that null into an error.
     */
    private fun rawPhoto(context: Context, accountId: String, photo: String): ByteArray? {
        if (!photo.safePhotoName()) return null
        val encrypted = File(context.filesDir, "private/$accountId/photos/$photo")
        return encrypted.takeIf(File::isFile)?.let { LocalVault.decryptForAccount(accountId, it.readBytes()) }
    }

    /**
     * For example, "abc_1.agphoto" matches, while "../x.agphoto" and "a.jpg" do not, because
     * slashes and dots are excluded before the suffix.
     */
    private fun String.safePhotoName(): Boolean = matches(Regex("[a-zA-Z0-9_-]+\\.agphoto"))

    /**
     * Field names must stay in step with person, which reads them back.
     */
    private fun Person.toJson() = JSONObject().apply {
        put("id", id)
        put("firstName", firstName)
        put("paternalSurname", paternalSurname)
        put("maternalSurname", maternalSurname)
        put("nickname", nickname)
        put("sex", sex)
        put("birth", birth)
        put("death", death)
        put("deceased", deceased)
        put("favorite", favorite)
        put("notifications", notifications)
        put("phone", phone)
        put("email", email)
        put("address", address)
        put("photo", photo)
        put("originalAuthor", originalAuthor)
        put("permission", permission)
        put("trashed", trashed)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
    }

    private fun FamilyRelationship.toJson() = JSONObject().apply {
        put("id", id)
        put("fromPerson", fromPerson)
        put("toPerson", toPerson)
        put("type", type)
        put("confirmed", confirmed)
        put("originalAuthor", originalAuthor)
        put("permission", permission)
        put("marriageDate", marriageDate)
        put("marriageReminder", marriageReminder)
        put("createdAt", createdAt)
    }

    /**
     * Only id, firstName and originalAuthor are required. Missing sex becomes "No Especificado",
     * missing permission becomes "OWN", missing timestamps become 0, and missing strings without a
     * default become "".
     */
    private fun person(json: JSONObject) = Person(
        id = json.getString("id"),
        firstName = json.getString("firstName"),
        paternalSurname = json.optString("paternalSurname"),
        maternalSurname = json.optString("maternalSurname"),
        nickname = json.optString("nickname", ""),
        sex = json.optString("sex", "No Especificado"),
        birth = json.optString("birth"),
        death = json.optString("death"),
        deceased = json.optBoolean("deceased"),
        favorite = json.optBoolean("favorite"),
        notifications = json.optBoolean("notifications"),
        phone = json.optString("phone"),
        email = json.optString("email"),
        address = json.optString("address"),
        photo = json.optString("photo"),
        originalAuthor = json.getString("originalAuthor"),
        permission = json.optString("permission", "OWN"),
        trashed = json.optBoolean("trashed"),
        createdAt = json.optLong("createdAt", 0),
        updatedAt = json.optLong("updatedAt", 0)
    )

    /**
     * A relationship without confirmed is restored as confirmed, and a missing marriageDate
     * becomes "".
     */
    private fun relation(json: JSONObject) = FamilyRelationship(
        id = json.getString("id"),
        fromPerson = json.getString("fromPerson"),
        toPerson = json.getString("toPerson"),
        type = json.getString("type"),
        confirmed = json.optBoolean("confirmed", true),
        originalAuthor = json.getString("originalAuthor"),
        permission = json.optString("permission", "OWN"),
        marriageDate = json.optString("marriageDate", ""),
        marriageReminder = json.optBoolean("marriageReminder", false),
        createdAt = json.optLong("createdAt", 0)
    )

    /**
     * Throws a JSONException if any element is not an object, which aborts the restore before any
     * change.
     */
    private fun JSONArray.objects(): List<JSONObject> = List(length()) { index -> getJSONObject(index) }
}
