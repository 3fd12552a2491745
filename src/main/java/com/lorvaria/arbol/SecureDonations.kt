package com.lorvaria.arbol

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.room.withTransaction
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Identities (.agid) and branch files (.agrama) exchanged between accounts.
 *
 * Each account has one EC P-256 key pair in the Android Keystore (created on first use): it signs
 * the branches the account sends and opens the branches sent to it.
 *
 * A branch file is: MAGIC, a 2-byte header length, a JSON header (recipient account, ephemeral
 * public key, IV), then AES-GCM ciphertext with the magic and header as associated data. The key
 * is HKDF-SHA256 over ECDH(ephemeral, recipient). The plaintext is a 4-byte payload length, the
 * payload JSON (sender identity, recipient, permission, people, relations, photos) and the
 * sender's SHA256withECDSA signature of the payload.
 */
object SecureDonations {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val IDENTITY_TYPE = "AGF-IDENTIDAD"
    private val MAGIC = "AGF-RAMA-01".toByteArray(Charsets.US_ASCII)
    private const val MAX_IDENTITY_BYTES = 65_536
    private const val MAX_BRANCH_BYTES = 90_000_000
    private const val DAMAGED = "La rama está dañada o fue alterada"

    /** A received identity: whom a branch is encrypted to. publicKey is Base64 X.509. */
    data class Contact(val accountId: String, val name: String, val publicKey: String)

    /**
     * A created branch: shared as fileName with bytes, or, for an account on this phone, also left
     * in its local inbox as localFile.
     */
    class Branch(val fileName: String, val bytes: ByteArray, val localFile: File?)

    /**
     * What a branch carries, as the receive screen shows it. people and relations keep the sender's
     * ids; fieldOptions is received id -> suggested local id -> field choices. newPeople counts the
     * people the import adds (in a preview: with no match chosen).
     */
    data class ImportSummary(
        val sender: Contact,
        val full: Boolean,
        val people: List<Person>,
        val relations: List<FamilyRelationship>,
        val suggestions: List<IdentityMatcher.Suggestion>,
        val fieldOptions: Map<String, Map<String, List<PersonFieldMerge.Option>>>,
        val newPeople: Int
    )

    /** Where branches for an account on this phone wait until they are integrated. */
    fun inbox(context: Context, account: String) = File(context.filesDir, "private/$account/inbox")

    fun identityFile(account: String, accountName: String): ByteArray = JSONObject()
        .put("type", IDENTITY_TYPE)
        .put("format", 1)
        .put("accountId", account)
        .put("name", accountName)
        .put("publicKey", encode(identityKeys(account).public.encoded))
        .toString().toByteArray(Charsets.UTF_8)

    fun readIdentity(bytes: ByteArray): Contact = try {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        require(json.getString("type") == IDENTITY_TYPE && json.getInt("format") == 1)
        Contact(json.getString("accountId"), json.getString("name"), json.getString("publicKey"))
            .also { publicKey(it.publicKey) }
    } catch (_: Exception) {
        throw IllegalArgumentException("El archivo no es una identificación válida")
    }

    /** SHA-256 of account id and key, first 16 bytes as 8 groups of 4 hex digits. */
    fun fingerprint(contact: Contact): String = MessageDigest.getInstance("SHA-256")
        .digest("${contact.accountId}\n${contact.publicKey}".toByteArray(Charsets.UTF_8))
        .take(16).chunked(2) { pair -> pair.joinToString("") { "%02X".format(it) } }
        .joinToString(" ")

    fun identityFromUri(context: Context, uri: Uri): Contact = readIdentity(read(context, uri, MAX_IDENTITY_BYTES))

    /** "identity", "donation" or "unknown". */
    fun detectType(context: Context, uri: Uri): String {
        val head = try { read(context, uri, MAX_IDENTITY_BYTES, partial = true) } catch (_: Exception) { return "unknown" }
        return when {
            head.size > MAGIC.size && head.copyOf(MAGIC.size).contentEquals(MAGIC) -> "donation"
            runCatching { readIdentity(head) }.isSuccess -> "identity"
            else -> "unknown"
        }
    }

    /**
     * Signs the branch with the account's key and encrypts it to contact. shareContact: the file
     * goes to the contact's phone through the share sheet; otherwise the contact's account is on
     * this phone and the file is also left in its inbox. full travels as the received permission.
     */
    suspend fun create(
        context: Context,
        db: FamilyDatabase,
        account: String,
        contact: Contact?,
        people: List<Person>,
        relations: List<FamilyRelationship>,
        full: Boolean,
        shareContact: Boolean
    ): Branch {
        requireNotNull(contact) { "Primero agrega y confirma la identificación del destinatario" }
        require(people.isNotEmpty()) { "La rama no tiene personas para enviar" }
        val keys = identityKeys(account)
        val name = AccountStore(context).all().firstOrNull { it.id == account }?.name.orEmpty()
        // Photos travel decrypted inside the encrypted file, keyed by person id.
        val photos = JSONObject()
        people.filter { it.photo.isNotBlank() }.forEach { person ->
            val stored = File(context.filesDir, "private/$account/photos/${person.photo}")
            require(stored.isFile) { "Falta la fotografía de ${person.fullName}" }
            photos.put(person.id, encode(LocalVault.decryptForAccount(account, stored.readBytes())))
        }
        val payload = JSONObject()
            .put("format", 1)
            .put("sender", JSONObject().put("accountId", account).put("name", name).put("publicKey", encode(keys.public.encoded)))
            .put("recipient", contact.accountId)
            .put("full", full)
            .put("persons", JSONArray(people.map { it.toJson() }))
            .put("relations", JSONArray(relations.map { it.toJson() }))
            .put("photos", photos)
            .toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(payload); sign() }
        val plain = ByteBuffer.allocate(4 + payload.size + signature.size).putInt(payload.size).put(payload).put(signature).array()

        val ephemeral = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val header = JSONObject()
            .put("recipient", contact.accountId)
            .put("ephemeral", encode(ephemeral.public.encoded))
            .put("iv", encode(iv))
            .toString().toByteArray(Charsets.UTF_8)
        val prefix = MAGIC + ByteBuffer.allocate(2).putShort(header.size.toShort()).array() + header
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey(ephemeral.private, publicKey(contact.publicKey), ephemeral.public.encoded), GCMParameterSpec(128, iv))
        cipher.updateAAD(prefix)
        val bytes = prefix + cipher.doFinal(plain)
        plain.fill(0)

        val fileName = "rama_${account.take(8)}_${System.currentTimeMillis()}.agrama"
        val localFile = if (shareContact) null else File(inbox(context, contact.accountId).apply { mkdirs() }, fileName).apply { writeBytes(bytes) }
        return Branch(fileName, bytes, localFile)
    }

    /**
     * Opens a branch meant for account. Without selections it only reads (the summary); with them
     * (received id -> local id of the same person) it writes the branch through importDonations.
     * photos: whether the received photos are offered and kept.
     */
    suspend fun import(
        context: Context,
        db: FamilyDatabase,
        account: String,
        uri: Uri,
        photos: Boolean = true,
        selections: Map<String, String>? = null,
        fieldSelections: Map<String, Set<String>> = emptyMap()
    ): ImportSummary {
        val content = open(account, read(context, uri, MAX_BRANCH_BYTES))
        val sender = content.getJSONObject("sender").let {
            Contact(it.getString("accountId"), it.getString("name"), it.getString("publicKey"))
        }
        val full = content.getBoolean("full")
        val permission = if (full) PermissionRules.FULL else PermissionRules.STANDARD
        val sentPhotos = content.getJSONObject("photos")
        // The photo field only marks that a photo came; importDonations sets the staged name.
        val incoming = content.getJSONArray("persons").objects().map { person(it, sender.accountId, permission) }
            .map { it.copy(photo = if (photos && sentPhotos.has(it.id)) it.id else "") }
        val incomingRelations = content.getJSONArray("relations").objects().map { relation(it, sender.accountId, permission) }
        val ids = incoming.map(Person::id).toSet()
        require(ids.size == incoming.size && incomingRelations.all { it.fromPerson in ids && it.toPerson in ids }) {
            "La rama tiene fichas o parentescos inválidos"
        }

        val dao = db.familyDao()
        val local = dao.observePeople().first()
        val localRelations = dao.observeRelations().first()
        val localById = local.associateBy(Person::id)
        // Received records are saved under the sender's ids; they may only replace the sender's own earlier copies.
        require(
            incoming.none { localById[it.id].let { p -> p != null && p.originalAuthor != sender.accountId } } &&
                incomingRelations.none { r -> localRelations.any { it.id == r.id && it.originalAuthor != sender.accountId } }
        ) { "La rama intenta reemplazar fichas que no son del remitente" }

        // People already tied to a local record by an earlier import or union.
        val linked = dao.identityLinks().filter { it.sourceAuthor == sender.accountId && it.localPersonId in localById }
            .associate { it.sourcePersonId to it.localPersonId }
        val suggestions = IdentityMatcher.suggestIncoming(incoming, local, account, linked.keys)
        val incomingById = incoming.associateBy(Person::id)
        val fieldOptions = suggestions.associate { suggestion ->
            suggestion.receivedId to suggestion.candidates.associate {
                it.localId to PersonFieldMerge.options(localById.getValue(it.localId), incomingById.getValue(suggestion.receivedId))
            }
        }

        val matches = selections.orEmpty()
        require(matches.keys.all(ids::contains) && matches.values.toSet().size == matches.size) { "Selección de coincidencias inválida" }
        val idMap = incoming.associate { it.id to (matches[it.id] ?: linked[it.id] ?: it.id) }
        val newPeople = incoming.filter { idMap[it.id] == it.id }
        // Linked records are completed only while they are still the account's own and not in the trash.
        val mergePairs = incoming.filter { idMap[it.id] != it.id }.mapNotNull { person ->
            localById[idMap.getValue(person.id)]
                ?.takeIf { person.id in matches || (it.originalAuthor == account && it.permission == "OWN" && !it.trashed) }
                ?.let { person to it }
        }
        val newRel = incomingRelations
            .map { it.copy(fromPerson = idMap.getValue(it.fromPerson), toPerson = idMap.getValue(it.toPerson)) }
            .filter { r ->
                r.fromPerson != r.toPerson &&
                    localRelations.none { it.id != r.id && it.fromPerson == r.fromPerson && it.toPerson == r.toPerson && it.type == r.type }
            }
        val summary = ImportSummary(
            sender, full, incoming, incomingRelations, suggestions, fieldOptions,
            newPeople.count { it.id !in localById }
        )
        if (selections == null) return summary

        val photoDirectory = File(context.filesDir, "private/$account/photos").apply { mkdirs() }
        val stagedNames = (newPeople + mergePairs.map { it.first }).filter { it.photo.isNotBlank() }.associate {
            val name = "${UUID.randomUUID()}_${System.nanoTime()}.agphoto"
            File(photoDirectory, name).writeBytes(LocalVault.encryptForAccount(account, decode(sentPhotos.getString(it.id))))
            it.id to name
        }
        try {
            db.withTransaction {
                importDonations(dao, matches, newPeople, mergePairs, newRel, sender.accountId, account, stagedNames, idMap, fieldSelections)
            }
        } catch (e: Exception) {
            stagedNames.values.forEach { File(photoDirectory, it).delete() }
            throw e
        }
        // Staged photos that no merge took are removed.
        val used = dao.observePeople().first().map(Person::photo).toSet()
        stagedNames.values.filterNot(used::contains).forEach { File(photoDirectory, it).delete() }
        return summary
    }

    /** Decrypts with the account's key and checks the sender's signature. */
    private fun open(account: String, bytes: ByteArray): JSONObject {
        require(bytes.size > MAGIC.size + 2 && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)) { "El archivo no es una rama" }
        val headerSize = ByteBuffer.wrap(bytes, MAGIC.size, 2).short.toInt() and 0xFFFF
        val prefixSize = MAGIC.size + 2 + headerSize
        val header = try {
            JSONObject(String(bytes, MAGIC.size + 2, headerSize, Charsets.UTF_8))
        } catch (_: Exception) {
            throw IllegalArgumentException(DAMAGED)
        }
        require(header.optString("recipient") == account) { "Esta rama fue preparada para otra cuenta" }
        val plain = try {
            val ephemeral = header.getString("ephemeral")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                sessionKey(identityKeys(account).private, publicKey(ephemeral), decode(ephemeral)),
                GCMParameterSpec(128, decode(header.getString("iv")))
            )
            cipher.updateAAD(bytes, 0, prefixSize)
            cipher.doFinal(bytes, prefixSize, bytes.size - prefixSize)
        } catch (_: Exception) {
            throw IllegalArgumentException(DAMAGED)
        }
        val payloadSize = if (plain.size > 4) ByteBuffer.wrap(plain).int else 0
        require(payloadSize in 1 until plain.size - 4) { DAMAGED }
        val payload = plain.copyOfRange(4, 4 + payloadSize)
        val content = try { JSONObject(String(payload, Charsets.UTF_8)) } catch (_: Exception) { throw IllegalArgumentException(DAMAGED) }
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey(content.getJSONObject("sender").getString("publicKey")))
                update(payload)
                verify(plain.copyOfRange(4 + payloadSize, plain.size))
            }
        }.getOrDefault(false)
        require(verified) { "La firma del remitente no es válida" }
        require(content.getInt("format") == 1) { "Versión de rama incompatible" }
        require(content.getString("recipient") == account) { "Esta rama fue preparada para otra cuenta" }
        return content
    }

    /** The account's identity key pair, created on first use. */
    @Synchronized
    private fun identityKeys(account: String): KeyPair {
        val alias = "arbol_identity_$account"
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val key = store.getKey(alias, null) as PrivateKey?
        if (key != null) return KeyPair(store.getCertificate(alias).publicKey, key)
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY or KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        return generator.generateKeyPair()
    }

    /** HKDF-SHA256 (one block) over the ECDH secret, salted with the ephemeral public key. */
    private fun sessionKey(own: PrivateKey, other: PublicKey, salt: ByteArray): SecretKeySpec {
        val secret = KeyAgreement.getInstance("ECDH").run { init(own); doPhase(other, true); generateSecret() }
        val prk = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(salt, "HmacSHA256")); doFinal(secret) }
        val okm = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(prk, "HmacSHA256")); update(MAGIC); doFinal(byteArrayOf(1)) }
        return SecretKeySpec(okm, "AES")
    }

    private fun publicKey(encoded: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(encoded)))

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

    /** Reads at most limit bytes; a longer file fails unless partial, which keeps its start. */
    private fun read(context: Context, uri: Uri, limit: Int, partial: Boolean = false): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (output.size() <= limit) {
                val read = input.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
                if (read < 0) break
                output.write(buffer, 0, read)
            }
            require(partial || output.size() <= limit) { "Archivo demasiado grande" }
            output.toByteArray().let { if (it.size > limit) it.copyOf(limit) else it }
        } ?: error("No se pudo abrir el archivo")

    private fun Person.toJson() = JSONObject()
        .put("id", id)
        .put("firstName", firstName)
        .put("paternalSurname", paternalSurname)
        .put("maternalSurname", maternalSurname)
        .put("nickname", nickname)
        .put("sex", sex)
        .put("birth", birth)
        .put("death", death)
        .put("deceased", deceased)
        .put("phone", phone)
        .put("email", email)
        .put("address", address)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)

    private fun FamilyRelationship.toJson() = JSONObject()
        .put("id", id)
        .put("fromPerson", fromPerson)
        .put("toPerson", toPerson)
        .put("type", type)
        .put("confirmed", confirmed)
        .put("marriageDate", marriageDate)
        .put("marriageReminder", marriageReminder)
        .put("createdAt", createdAt)

    /** Received records belong to the sender and carry the permission the branch was sent with. */
    private fun person(json: JSONObject, sender: String, permission: String) = Person(
        id = json.getString("id"),
        firstName = json.getString("firstName"),
        paternalSurname = json.optString("paternalSurname"),
        maternalSurname = json.optString("maternalSurname"),
        nickname = json.optString("nickname"),
        sex = json.optString("sex", "No Especificado"),
        birth = json.optString("birth"),
        death = json.optString("death"),
        deceased = json.optBoolean("deceased"),
        phone = json.optString("phone"),
        email = json.optString("email"),
        address = json.optString("address"),
        originalAuthor = sender,
        permission = permission,
        createdAt = json.optLong("createdAt", 0),
        updatedAt = json.optLong("updatedAt", 0)
    )

    private fun relation(json: JSONObject, sender: String, permission: String) = FamilyRelationship(
        id = json.getString("id"),
        fromPerson = json.getString("fromPerson"),
        toPerson = json.getString("toPerson"),
        type = json.getString("type"),
        confirmed = json.optBoolean("confirmed", true),
        originalAuthor = sender,
        permission = permission,
        marriageDate = json.optString("marriageDate"),
        marriageReminder = json.optBoolean("marriageReminder"),
        createdAt = json.optLong("createdAt", 0)
    )

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
}
