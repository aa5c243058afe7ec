// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by Maven Central): a small
// in-memory document store with the members this app calls. Documents live per process; writes reach every
// snapshot listener at once (on the writing thread); every Task completes on the main looper a server's round trip
// (30 ms) after the call, as the real client answers asynchronously.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    internal val docs = ConcurrentHashMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)
    fun document(path: String) = DocumentReference(this, path)

    internal fun write(path: String, data: Map<String, Any?>?) {
        synchronized(docs) { if (data == null) docs.remove(path) else docs[path] = data }
        listeners.forEach { it() }
    }

    internal fun listen(onChange: () -> Unit): ListenerRegistration {
        // Calls onChange at once on the registering thread, unlike Firestore, which delivers the
        // first snapshot asynchronously on the listener's executor, the main thread by default.
        listeners.add(onChange); onChange()
        return ListenerRegistration { listeners.remove(onChange) }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance() = shared
    }
}

/** A task that completes with [result] (or fails with [error]) on the main looper, a server's round trip later. */
private fun <T> answer(result: T, error: Exception? = null): Task<T> = TaskCompletionSource<T>().also { source ->
    Handler(Looper.getMainLooper()).postDelayed({ if (error == null) source.setResult(result) else source.setException(error) }, 30)
}.task

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND, UNAVAILABLE, PERMISSION_DENIED }
}

fun interface ListenerRegistration { fun remove() }
fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

/** Values for set/update: the store applies them to the field's present value. */
sealed class FieldValue {
    internal abstract fun apply(old: Any?): Any?
    private class Increment(val by: Long) : FieldValue() { override fun apply(old: Any?) = ((old as? Number)?.toLong() ?: 0L) + by }
    private class Delete : FieldValue() { override fun apply(old: Any?) = null }
    companion object {
        @JvmStatic fun increment(by: Long): FieldValue = Increment(by)
        @JvmStatic fun delete(): FieldValue = Delete()
    }
}

object SetOptions { @JvmStatic fun merge() = this }

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id get() = reference.id
    fun exists() = data != null
    fun get(field: String) = data?.get(field)
    /**
     * A field of another type gives null from these getters, unlike Firestore, which throws a
     * RuntimeException.
     */
    fun getString(field: String) = get(field) as? String
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
    fun getBoolean(field: String) = get(field) as? Boolean
    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference.path == reference.path && other.data == data
    override fun hashCode() = reference.path.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty get() = documents.isEmpty()
    fun size() = documents.size
    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.size
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')
    val parent get() = CollectionReference(firestore, path.substringBeforeLast('/'))
    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    private fun snapshot() = DocumentSnapshot(this, firestore.docs[path])
    fun get(): Task<DocumentSnapshot> = answer(snapshot())

    fun set(data: Map<String, Any?>): Task<Void?> = write(emptyMap(), data)
    /**
     * Merge is shallow here, so a map value replaces the stored map whole, while Firestore merges
     * into nested map fields.
     */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = write(firestore.docs[path] ?: emptyMap(), data)
    fun update(data: Map<String, Any?>): Task<Void?> {
        val old = firestore.docs[path] ?: return answer(null,
            FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
        return write(old, data)
    }
    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))
    fun delete(): Task<Void?> { firestore.write(path, null); return answer(null) }

    private fun write(old: Map<String, Any?>, data: Map<String, Any?>): Task<Void?> {
        val merged = LinkedHashMap(old)
        for ((k, v) in data) {
            val value = if (v is FieldValue) v.apply(old[k]) else v
            // FieldValue.delete() is accepted in a plain set() as well, where Firestore throws
            // IllegalArgumentException; here it just leaves the field out.
            if (value == null && v is FieldValue) merged.remove(k) else merged[k] = value
        }
        firestore.write(path, merged)
        return answer(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        var last: DocumentSnapshot? = null
        return firestore.listen { val s = snapshot(); if (s != last) { last = s; listener.onEvent(s, null) } }
    }
}

open class Query internal constructor(
    val firestore: FirebaseFirestore, internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null, private val max: Int = Int.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun filtered(f: (Map<String, Any?>) -> Boolean) = Query(firestore, collectionPath, filters + f, order, max)
    fun whereEqualTo(field: String, value: Any?) = filtered { it[field] == value }
    fun whereArrayContains(field: String, value: Any) = filtered { (it[field] as? List<*>)?.contains(value) == true }
    fun whereIn(field: String, values: List<Any?>) = filtered { it[field] in values }
    /**
     * compare puts null first, so documents lacking the field match here; Firestore leaves them
     * out of inequality filters.
     */
    fun whereLessThan(field: String, value: Any) = filtered { compare(it[field], value) < 0 }
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(firestore, collectionPath, filters, field to direction, max)
    fun limit(n: Long) = Query(firestore, collectionPath, filters, order, n.toInt())

    private fun snapshot(): QuerySnapshot {
        var found = firestore.docs.entries.filter { (p, d) ->
            p.substringBeforeLast('/') == collectionPath && filters.all { it(d) }
        }
        // Documents lacking the field sort first here, while Firestore's orderBy drops them from
        // the result.
        order?.let { (field, dir) ->
            found = found.sortedWith { a, b -> compare(a.value[field], b.value[field]) }
            if (dir == Direction.DESCENDING) found = found.reversed()
        }
        return QuerySnapshot(found.take(max).map { DocumentSnapshot(DocumentReference(firestore, it.key), it.value) })
    }

    fun get(): Task<QuerySnapshot> = answer(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: QuerySnapshot? = null
        return firestore.listen { val s = snapshot(); if (s != last) { last = s; listener.onEvent(s, null) } }
    }

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun compare(a: Any?, b: Any?): Int = when {
            a == null -> if (b == null) 0 else -1
            b == null -> 1
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            else -> (a as Comparable<Any>).compareTo(b)
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')
    fun document(id: String) = DocumentReference(firestore, "$path/$id")
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))
    fun add(data: Map<String, Any?>): Task<DocumentReference> = document().let { ref -> ref.set(data); answer(ref) }
}
