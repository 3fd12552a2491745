/*
 * Compares a receiver with a donor field by field and builds the merged receiver. options() lists
 * every field where the donor's trimmed value is non-empty and differs from the receiver's.
 * combine() and usesDonorPhoto() call options() again, so all three follow the same rule. A field
 * the receiver leaves empty is taken from the donor without asking. A conflicting field is taken
 * only when its key is in the chosen set.
 */
package com.lorvaria.arbol

/** Conciliación campo por campo al unir un donador con un receptor existente. */
object PersonFieldMerge {
    const val PHOTO = "photo"

    /**
     * combine() checks chosen keys against this set, so it must name the same keys as fields and
     * field().
     */
    val keys = setOf(
        "firstName", "paternalSurname", "maternalSurname", "nickname", "sex",
        "birth", "death", "phone", "email", "address", PHOTO
    )

    private val fields = listOf(
        "firstName" to "Nombre",
        "paternalSurname" to "Apellido paterno",
        "maternalSurname" to "Apellido materno",
        "nickname" to "Apodo",
        "sex" to "Sexo",
        "birth" to "Fecha de nacimiento",
        "death" to "Fecha de fallecimiento",
        "phone" to "Teléfono",
        "email" to "Correo electrónico",
        "address" to "Domicilio",
        PHOTO to "Fotografía"
    )

    data class Option(
        val key: String,
        val label: String,
        val receiver: String,
        val donor: String,
        val conflict: Boolean
    )

    fun options(receiver: Person, donor: Person): List<Option> = fields.mapNotNull { (key, label) ->
        val current = field(receiver, key).trim()
        val incoming = field(donor, key).trim()
        if (incoming.isEmpty() || incoming == current) null else Option(
            key = key,
            label = label,
            receiver = if (key == PHOTO) if (current.isBlank()) "Sin fotografía" else "Foto actual" else current,
            donor = if (key == PHOTO) "Foto del donador" else incoming,
            conflict = current.isNotEmpty()
        )
    }

    /**
     * True when the donor offers a photo and either the receiver has none or the user chose the
     * donor's.
     */
    fun usesDonorPhoto(receiver: Person, donor: Person, chosen: Set<String>): Boolean = options(receiver, donor).any {
        it.key == PHOTO && (!it.conflict || it.key in chosen)
    }

    fun combine(receiver: Person, donor: Person, chosen: Set<String>): Person {
        require(chosen.all(keys::contains)) { "Campo de conciliación inválido" }
        val selected = options(receiver, donor)
            .filter { !it.conflict || it.key in chosen }
            .map { it.key }
            .toSet()

        fun use(key: String, current: String, incoming: String) = if (key in selected) incoming else current
        // copy() leaves id, author, permission, flags and timestamps untouched. The deceased flag
        // follows the donor only when the donor's death date is adopted.
        val merged = receiver.copy(
            firstName = use("firstName", receiver.firstName, donor.firstName),
            paternalSurname = use("paternalSurname", receiver.paternalSurname, donor.paternalSurname),
            maternalSurname = use("maternalSurname", receiver.maternalSurname, donor.maternalSurname),
            nickname = use("nickname", receiver.nickname, donor.nickname),
            sex = use("sex", receiver.sex, donor.sex),
            birth = use("birth", receiver.birth, donor.birth),
            death = use("death", receiver.death, donor.death),
            deceased = if ("death" in selected && donor.death.isNotBlank()) donor.deceased else receiver.deceased,
            phone = use("phone", receiver.phone, donor.phone),
            email = use("email", receiver.email, donor.email),
            address = use("address", receiver.address, donor.address),
            photo = use(PHOTO, receiver.photo, donor.photo)
        )
        // Data class equality means an unchanged merge returns the receiver as is, with its
        // updatedAt kept.
        return if (merged == receiver) receiver else merged.copy(updatedAt = System.currentTimeMillis())
    }

    /**
     * A sex of "No Especificado" reads as empty, so it is never offered and never counts as a
     * conflict.
     */
    private fun field(person: Person, key: String): String = when (key) {
        "firstName" -> person.firstName
        "paternalSurname" -> person.paternalSurname
        "maternalSurname" -> person.maternalSurname
        "nickname" -> person.nickname
        "sex" -> person.sex.takeUnless { it == "No Especificado" }.orEmpty()
        "birth" -> person.birth
        "death" -> person.death
        "phone" -> person.phone
        "email" -> person.email
        "address" -> person.address
        PHOTO -> person.photo
        else -> error("Campo de conciliación desconocido")
    }
}
